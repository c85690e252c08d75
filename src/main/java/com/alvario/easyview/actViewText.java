package com.alvario.easyview;

import app.viewer.option.PointerButton;


import app.viewer.option.ViewMode;
import app.viewer.option.TouchAction2;
import app.viewer.option.AlphaLevel;
import app.viewer.option.BackgroundLayout;
import pen.gesture.PenGestureListener;
import pen.gesture.PenRemoteController;
import app.settings.SettingsPager;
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
import app.config.AppUtils;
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
import app.viewer.option.ActionCommand;
import app.cachesize.ThumbCache;
import app.doc.Book;
import app.doc.ReaderSession;
import app.config.StorageHelper;
import app.reader.settings.SaveMode;
import app.reader.settings.TimerInterval;
import app.viewer.FileBrowser;
import app.viewer.SyncManager;
import app.viewer.SystemBarUtils;
import android.view.MotionEvent;
import app.viewer.option.SpacingMode;
import app.settings.ViewerSettingsPanel;
import app.files.FileExtensions;
import app.files.FileUtils;
import app.image.BitmapConfigs;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import app.text.DataBuffer;
import app.text.KeyedList;
import app.text2.TextDecoder;
import app.text2.TextEncoding;
import app.ftp.CacheManager;
import archive.ArchiveExtractor;
import app.reader.settings.ContentType;
import app.reader.settings.ContextMenuAction;
import app.reader.settings.LogFilter;
import app.viewer.MessageDispatcher;
import app.settings.ViewAlphaHelper;
import app.doc.PageInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;
import com.alvario.easyview.dialog.GravityDialog;
import com.alvario.easyview.dialog.SwitchSettingsDialog;
import com.alvario.easyview.ezview.ZoomPanel;
import java.util.Locale;
import app.reader.settings.TabCloseMode;
import speech.TtsManager;
import speech.SpeechState;
import app.viewer.ConnectCounter;
import app.viewer.option.DisplayCondition;
import app.viewer.option.GestureSetting;
import app.settings.ListPanel;
import android.view.KeyEvent;
import androidx.appcompat.app.AlertDialog;
import com.alvario.easyview.dialog.FontSizeDialog;
import com.alvario.easyview.dialog.ThemeDialog4;
import com.alvario.easyview.recyclerview.CellInfo;
import com.alvario.easyview.recyclerview.HorizontalListView;
import java.util.TimerTask;
import app.viewer.ThemeUtils;
import app.viewer.ViewerHelper;
import app.reader.settings.ButtonId;
import app.reader.settings.MediaKeyAction;
import app.reader.settings.ShortcutAction;
import app.viewer.option.PageDirection;
import app.viewer.option.ViewStyle;
import pen.gesture.PenGestureAction;
import android.os.Message;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.FileInfoDialog;
import com.alvario.ezlib.text.EzSimpleTextView;
import format.FileTypes;
import java.util.concurrent.TimeUnit;
import app.config.ToastHelper;
import app.viewer.ViewerUtils;
import app.viewer.option.PauseMark;
import android.os.Looper;
import com.alvario.easyview.dialog.TextInputDialog;
import com.alvario.easyview.dialog.TextSizeDialog;
import download.ThreadUtil;
import app.config.ColorUtils;
import app.viewer.TabRefreshHelper;
import app.reader.settings.ProgressPercent;
import android.widget.ProgressBar;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.TextEntryDialog;
import app.viewer.PassCodeManager;
import app.reader.settings.ResumeMode;
import app.viewer.option.SplitMode;
import com.alvario.easyview.dialog.TabbedSettingsDialog;
import com.alvario.easyview.dialog.TabsDialog;
import com.alvario.easyview.dialog.TextDialog;
import com.alvario.easyview.dialog.UpdateDialog;
import app.viewer.option.FontFamily;
import app.viewer.option.ReaderCallback;
import app.viewer.option.TapZone;
import app.viewer.option.TouchGesture;
import app.viewer.option.TtsAction;
import app.image.BitmapUtils;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import com.alvario.easyview.dialog.ConfirmDialog;
import app.config.ContextUtils;
import app.config.InputSource;
import textutil.TextUtils2;
import app.bluetooth.CallEventListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import androidx.appcompat.widget.AppCompatSeekBar;
import work.TaskRunner;
import app.viewer.FileListCache;
import app.reader.settings.MenuId;
import app.reader.settings.NotchMode;
import types.OpenCallback;
import app.viewer.AppController;
import core.PlaybackService;
import core.ViewerSession;
import com.alvario.easyview.dialog.AboutDialog2;
import com.alvario.easyview.dialog.ImageViewerDialog;
import com.alvario.easyview.ezview.BaseEzView;
import com.alvario.easyview.ezview.StatusView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import core.FileProcessor;
import app.text2.KssmScorer;
import app.viewer.option.ScrollUnit;
import com.alvario.easyview.dialog.SwitchOptionDialog;
import com.alvario.easyview.dialog.ContentListDialog;
import com.alvario.easyview.dialog.FontSettingsDialog;
import scroll.AutoScrollSettings;
import locale.ContextHolder;
import app.viewer.option.Command;
import app.viewer.option.ViewState;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import com.alvario.easyview.dialog.BaseListDialog;
import com.alvario.easyview.dialog.BookmarkTab;
import com.alvario.easyview.dialog.InputDialog3;
import com.alvario.easyview.dialog.LineSettingDialog;
import com.alvario.easyview.dialog.SpeechSettingsDialog;
import com.alvario.easyview.dialog.TextEditDialog;
import app.config.TouchEdges;
import app.reader.settings.InputGesture;
import tts.text.TextSplitMode;
import app.viewer.BookPreloader;
import app.viewer.FontInit;
import app.viewer.PagePrefetcher;
import app.viewer.PendingMessageHolder;
import app.config.ConnectionProfile;
import app.config.Protocol;
import app.ftp.OneDriveService;
import app.viewer.option.ExitPageMode;
import android.content.pm.PackageManager;
import com.alvario.easyview.dialog.CheckDialog;
import com.alvario.easyview.dialog.ListEditDialog;
import com.alvario.easyview.dialog.EditItemDialog;
import com.alvario.easyview.dialog.HistoryDialog;
import com.alvario.easyview.dialog.ToggleDialog;
import android.app.Activity;
import com.alvario.easyview.dialog.ActionDialog2;
import com.alvario.easyview.dialog.BaseBottomSheet;
import com.alvario.easyview.dialog.BottomSheetDialog;
import com.alvario.easyview.dialog.TitleListDialog;
import com.alvario.easyview.dialog.ViewOptionDialog;
import app.viewer.BusyCounter;
import core.FolderManager;
import app.settings.SettingsPanel;
import speech.SpeechListener;
import app.viewer.option.VerticalAlign;
import decoder.SvgDecoder;


/*
 * Text reading screen.
 */
public class actViewText extends BaseActivity {
    public static int openCount = 0;
    public static long lastActionTime = 0;
    public static boolean autoStartEnabled = true;
    private static ttsService.TtsCallback ttsCallback;
    private static String defaultText = "";
    public static long lastActionTime2;
    private ViewGroup contentGroup;
    private final ViewMode viewType = ViewMode.TEXT;
    private final PageType viewMode = PageType.TEXT;
	private boolean autoScroll;
    private boolean keepScreenOn2;
    private List shownViews;
    private BannerAdManager fileInfo;
    private boolean adInitPending = false;
    private IntentLauncher ttsSettingsLauncher;
    private IntentLauncher passCodeLauncher;
    private TtsController ttsController;
    private int defaultFontSize;
    private int lineCount;
    private boolean autoScroll2;
    private int fontSize;
    private ResultPanel resultPanel;
    private NavigationHistory dialogLauncher;
    private int colorIndex;
    private TextBuffer bookPosition;
    private List bookmarks2;
    private AttributeMap bookInfo2;

	private String fileName;
    private int initialPosition;
    private OneShotFlags bookmarkStore2;
    private PausableTaskQueue searchTaskQueue;
    private PausableTaskQueue pageLoadQueue;
    private PausableTaskQueue autoScrollTimer2;
    private BookmarkManager bookmarkHelper;
	protected boolean autoPageEnabled = false;
    private ToolbarPanel bookInfo;
    private int toolbarMode;
    private PowerManager.WakeLock screenWakeLock;
    private PowerManager.WakeLock pageWakeLock;
    private ViewGroup rootLayout;
    private int dragOffset = 0;
    private String filePath;
	private boolean busy = false;
    private boolean isPaused = false;
    private TEzViewText textView;
    private BroadcastReceiver screenReceiver;

	private int backgroundColor = 0;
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
    private SettingsPager.Listener pageSettingsListener;
    private ViewerSettingsPanel2.SettingsListener viewerSettingsListener;
    private BackgroundPanel.ChangeListener backgroundListener;
    private DocumentLoader.LoaderCallback loaderCallback;
	private EffectsPanel.AbstractChangeListener effectsListener;
    private ReaderSettingsPanel.Listener readerSettingsListener;
    private FileListView bookmarkStore;
    private FileListView.Callback fileListCallback;
	private boolean skipEnabled = false;
    private ViewGroup bottomBar;
	private boolean autoFlip = false;
    private TouchAction2 animationType;
    private int titleIndex;

	private CallStateMonitor callStateWatch = null;
    private String currentPath;
    private ImageView backImageView;
    private BluetoothMediaKeys.MediaKeyCallback bookmarkCallback;

	private PdfViewDialog dialog = null;
    private PowerManager.WakeLock wakeLock;
    private boolean screenLocked;
    private PreviewPanel pagePreviewPanel;
    private KeyBindings keyBindings;
    private SkipState keySkipState;
    private long keyDownTime;
	private boolean isBusy = false;
    private Timer timer;
    private boolean autoFlip2;
    private int lastKeyCode;
    private boolean keyHandled;

    public actViewText() {
        autoScroll = true;
        keepScreenOn2 = true;
        shownViews = new ArrayList<>();
        // The activity is passed to these helpers before Android attaches its base context. Their
        // constructors must not use it as a Context yet.
        fileInfo = new BannerAdManager(this);
        ttsSettingsLauncher = new IntentLauncher(this);
        passCodeLauncher = new IntentLauncher(this);
        // viewMode has a field initializer, so Java assigns it before the constructor body runs.
        // TtsController and KeyBindings therefore receive PageType.TEXT, not null.
        m_Voice = ttsController = new TtsController(viewMode, createDefaultHandler(this));
        defaultFontSize = 0;
        lineCount = 700;
        autoScroll2 = true;
        fontSize = 0;
        resultPanel = new ResultPanel(this);
        dialogLauncher = new NavigationHistory();
        colorIndex = 0;
        bookPosition = null;
        bookmarks2 = null;
        bookInfo2 = null;
        fileName = "";
        initialPosition = -1;
        windowFlags = bookmarkStore2 = new OneShotFlags();
        searchTaskQueue = new PausableTaskQueue();
        pageLoadQueue = new PausableTaskQueue();
        autoScrollTimer2 = new PausableTaskQueue();
        bookmarkManager = bookmarkHelper = new BookmarkManager();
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
        backgroundColor2 = "#FF000000";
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
        pageSettingsListener = null;
        viewerSettingsListener = null;
        backgroundListener = null;
        loaderCallback = null;
        effectsListener = null;
        readerSettingsListener = null;
        bookmarkStore = null;
        fileListCallback = null;
        skipEnabled = false;
        bottomBar = null;
        autoFlip = false;
        animationType = TouchAction2.NONE;
        titleIndex = 1;
        callStateWatch = null;
        currentPath = "";
        backImageView = null;
        bookmarkCallback = null;
        dialog = null;
        wakeLock = null;
        screenLocked = false;
        pagePreviewPanel = null;
        keyBindings = new KeyBindings(viewMode);
        keySkipState = SkipState.NONE;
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

    /** A link tapped in the text opens the link dialog. */
    private void handleLink(String link) {
        openLinkDialog(link);
    }

    /** Full screen hides the status bar over the reader; off shows it again. */
    private void setFullScreen(boolean enabled) {
        if (enabled) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** The page preview line hides once read-aloud has ended. */
    private void hidePreviewStatus() {
        AppUtils.hideView(findPreviewStatus());
    }

    /** The bottom (ad) bar shows only while ads are allowed. */
    private void updateBottomBar() {
        setBottomBarVisible(MyApp.controller.isAdsAllowed());
    }

    /** Tells a user who has not paid that the feature is for paying users. */
    private void showPurchaseNotice() {
        MessageDispatcher.showMessage(getBaseContext(), LogFilter.SYSTEM, R.string.textview4_purchase_notice, false);
    }

    private void toggleOption2(TEzViewText view) {
        toggleTouchReverse(view);
    }

    /** After the text processing settings changed, the view takes them and the page is drawn again. */
    static void refreshTextOptions(actViewText act) {
        if (textViewOf(act) == null) return;
        textViewOf(act).refreshOptions();
        redrawTextLayoutOf(act);
    }

    /** Touch paging on the text follows the setting and the view's state. */
    static void setTouchEnabled(actViewText act, boolean enabled) {
        MyApp.app.setTouchEnabled(enabled);
    }

    /** With the flag set, TTS speech is paused if it is playing. */
    private void applyViewState(boolean flag) {
        if (flag) pauseTtsIfPlayingOf(this);
    }

    /** Editing the file opens the edit dialog with the selected text. */
    static void handleButtonClick(actViewText act, View view) {
        if (textViewOf(act) == null) return;
        act.showEditDialog(view, textViewOf(act).getSelectedText(false, false), 0, 0);
    }

    private void handleViewAction(View view) {
        handleViewClick(view);
    }

    static void handleViewClick2(actViewText act, View view) {
        act.handleViewClick(view);
    }

    /** Read-aloud moves by the given number of rows (backwards when negative). */
    private void seekTts(int rows) {
        moveRowsWithTts(rows);
    }

    /** After a panel closed, the navigation buttons follow the loading state again. */
    static void updateNavigationButtonsOf(actViewText act, boolean loading) {
        act.updateNavigationButtons();
    }

    /** Hands the opened entry of the auto-open back to the reader. */
    static final class AutoCallback implements CacheManager.OpenCallback {
        final actViewText activity;

        AutoCallback(actViewText activity) {
            this.activity = activity;
        }
    }

    /**
     * Returns false only when there is no text view. An exception from the scroll is swallowed,
     * and the call still reports true.
     */
    private boolean scrollLines(boolean forward, int lines, boolean animate) {
        try {
            if (getTextView() == null) {
                return false;
            }
            // A zero or negative count still moves one line, and direction comes only from
            // forward. For example, forward=false with lines=0 gives an offset of -1.
            if (lines < 1) {
                lines = 1;
            }
            int offset = !forward ? -lines : lines;
            getTextView().scrollRows(offset, false);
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
        return AppUtils.isVisible(findViewById(2131297405));
    }

    private void applySkip() {
        if (getTextView() == null) {
            return;
        }
        try {
            getTextView().setSkip(skipEnabled);
        } catch (Exception ex) {}
    }

    /**
     * Copies the size into settings, persists it, then notifies DisplayStatus, so listeners see
     * the saved value. Any exception, including a missing text view, silently skips the remaining
     * steps.
     */
    private void saveFontSize() {
        try {
            MyApp.settings.setFontSize(getTextView().getFontSize());
            MyApp.settings.save(getBaseContext());
            DisplayStatus.showRatio(this);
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
    private void ensureOpenCount() {
        if (openCount <= 0) {
            openCount = 1;
        }
        ActivityTracker.onPausedHook(this);
    }

    // Finds the anchor whose id matches the fragment of anchorUri and returns the plain text of the note after it.
    private String extractNoteText(TextBuffer buffer, String baseName, String anchorUri) {
        try {
            AppUtils.getFileName(baseName).toLowerCase();
            String anchor = AppUtils.getFileName(anchorUri);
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
                int tagStart = buffer.indexOfStringFrom(pos, "<a ", true);
                if (tagStart < 0) {
                    return "";
                }
                pos = buffer.indexOfStringFrom(pos, "</a>", true);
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
                if (getTextView().isHtmlMode() ? !equals : !equals) {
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
        return AppUtils.isVisible(getSliderView());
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
                    restartPlayback();
                    return true;
                }
                if (action.equalsIgnoreCase("TTS_PAUSE")) {
                    togglePauseTts();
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
                    postMessage(MessageCode.WM_TOUCH_APP_EXIT);
                    return true;
                }
                // Page turns during TTS go through message codes rather than direct calls.
                if (action.equalsIgnoreCase("TTS_PAGE_PREV")) {
                    postMessage(MessageCode.WM_VIEW_PAGE_PREV_TTS);
                    return true;
                }
                if (action.equalsIgnoreCase("TTS_PAGE_NEXT")) {
                    postMessage(MessageCode.WM_VIEW_PAGE_NEXT_TTS);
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
            MyApp.settings.setLineSpacing(getTextView().getLineSpace());
            MyApp.settings.save(getBaseContext());
            DisplayStatus.showLevel(this);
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
            if (getTextView() == null) {
                return false;
            }
            getTextView().goPage(forward, animate);
        } catch (Exception ex) {}
        return true;
    }

    /**
     * Returns whether TTS is still running, read before the finally block runs. An exception
     * returns false.
     */
    private boolean endTtsSession() {
        try {
            getTextView().clearTtsMark();
            refreshTtsButton();
            return ttsController.isRunning;
        } catch (Exception ex) {
            return false;
        } finally {
            TtsController.setFinishingFlag(ttsController, false);
            TtsController.setLoopingFlag(ttsController, false);
            try {
                refreshTtsButton();
                if (!MyApp.settings.isPreviewLocked()) {
                    hidePreviewStatus();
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
                        textViewOf(actViewText.this).setBackImageMode(bglayout);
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
                        textViewOf(actViewText.this).releaseBackImage();
                        textViewOf(actViewText.this).setBackImageAlpha(MyApp.settings.getBackImageAlpha().percent());
                        textViewOf(actViewText.this).setBackImageBW(MyApp.settings.isImageBackBw());
                        textViewOf(actViewText.this).setBackImageRes(resourceId);
                        // Clearing the file leaves the chosen resource as the only image source.
                        textViewOf(actViewText.this).setBackImageFile("");
                        textViewOf(actViewText.this).loadBackImage();
                        refreshPageState(actViewText.this);
                    } catch (Exception ex) {
                    } finally {
                        textViewOf(actViewText.this).redraw();
                        refreshPageView(actViewText.this);
                    }
                }

                @Override
                public void onBackImageAlphaChanged(AlphaLevel alphalevels) {
                    try {
                        onResumeUi(actViewText.this);
                        textViewOf(actViewText.this).setBackImageAlpha(alphalevels.percent());
                    } catch (Exception ex) {
                    } finally {
                        refreshPageView(actViewText.this);
                    }
                }

                @Override
                public void onBackImageFileSelected(String bgImagePath) {
                    try {
                        onResumeUi(actViewText.this);
                        textViewOf(actViewText.this).releaseBackImage();
                        textViewOf(actViewText.this).setBackImageAlpha(MyApp.settings.getBackImageAlpha().percent());
                        textViewOf(actViewText.this).setBackImageBW(MyApp.settings.isImageBackBw());
                        // The saved resource id is kept alongside the new file path.
                        textViewOf(actViewText.this).setBackImageRes(MyApp.settings.getBackImageRes());
                        textViewOf(actViewText.this).setBackImageFile(bgImagePath);
                        textViewOf(actViewText.this).loadBackImage();
                        refreshPageState(actViewText.this);
                    } catch (Exception ex) {
                    } finally {
                        textViewOf(actViewText.this).redraw();
                        refreshPageView(actViewText.this);
                    }
                }

                @Override
                public void onBackImageBWChanged(boolean b_w) {
                    try {
                        onResumeUi(actViewText.this);
                        textViewOf(actViewText.this).setBackImageBW(b_w);
                        textViewOf(actViewText.this).loadBackImage();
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
                        textViewOf(actViewText.this).setBackImageFile("");
                        textViewOf(actViewText.this).setBackImageRes(0);
                        textViewOf(actViewText.this).loadBackImage();

                        View layout_main_root = actViewText.this.findViewById(2131297604);
                        if (layout_main_root != null) {
                            layout_main_root.setBackground(null);
                            // The root view falls back to the reader's back color. An unparsable
                            // color string throws IllegalArgumentException, which is caught here.
                            layout_main_root.setBackgroundColor(Color.parseColor(textViewOf(actViewText.this).getBackColor()));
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
            shown = AppUtils.isVisible(group);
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
                if (getTextView() != null && !getCurrentFileName().isEmpty()) {
                    return true;
                }
                FileRecord record = FileRecord.parse(MyApp.settings.getLastFilePath(getBaseContext(), false));
                if (record == null) {
                    return false;
                }
                // Only files in the TEXT group are reopened here. Other types are left to other
                // screens.
                if (FileType.groupOf(record.getName()) != FileType.TEXT) {
                    return false;
                }
                // The reopen is posted as a command rather than run inline.
                postMessageDelayed(MessageCode.COMMAND_RUN_INTENT, 2000, record.getFirstSegment());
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
            if (getTextView() == null) {
                return false;
            }
            getTextView().scrollPage(forward);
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
        CallStateMonitor.requestPermission(this, new PermissionHelper.Options());
        return true;
    }

    /**
     * Created once and cached. Every boolean effect routes to onOptionChanged, and every level
     * routes to onLevelChanged. Both reload effects and then reset the reader.
     */
    private EffectsPanel.AbstractChangeListener getEffectsListener() {
        if (this.effectsListener == null) {
            this.effectsListener = new EffectsPanel.AbstractChangeListener() {

                @Override
                public AppCompatActivity getActivity() {
                    return actViewText.this;
                }

                @Override
                public void onLevelChanged(int level) {
                    try {
                        textViewOf(actViewText.this).reloadEffects();
                        resetReader(actViewText.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onBlurMoreChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onBoldChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onBoldMoreChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onDarkChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onDarkMoreChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onTextArtLowChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onTextArtLowColorChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                public void onOptionChanged(boolean bstatus) {
                    try {
                        textViewOf(actViewText.this).reloadEffects();
                        resetReader(actViewText.this);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onTextArtMoreChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onTextArtMoreColorChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onTextArtNormalChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onTextArtNormalColorChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onContrastChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onGammaChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onAutoCropChanged(AutoCrop crop) {
                    try {
                        // Pending actions are cleared before the device gate, so a refused gate
                        // still leaves the UI reset.
                        onNoActionClick(null);
                        if (FeatureGate.ensureDeviceAccess(actViewText.this) == false) {
                            return;
                        }
                        if (textViewOf(actViewText.this) == null) return;

                        // Cache clearing and relayout happen only when setAutoCrop reports a
                        // change. clearCache runs before relayout.
                        if (textViewOf(actViewText.this).setAutoCrop(crop)) {
                            textViewOf(actViewText.this).clearCache();
                            textViewOf(actViewText.this).redrawLayout();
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
                public void onHueChanged(int level) {
                    onLevelChanged(level);
                }

                @Override
                public void onSaturationChanged(int level) {
                    onLevelChanged(level);
                }

                @Override
                public void onTextArtUltraColorChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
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
                public void onTextArtUltraChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onBlurChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }

                @Override
                public void onSharpChanged(boolean bstatus) {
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
                public void onGrayChanged(boolean bstatus) {
                    onOptionChanged(bstatus);
                }
            };
        }
        return this.effectsListener;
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
            postMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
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
            if (getTextView() == null) {
                return false;
            }
            scrollLines(forward, getTextView().getPageLine() / 2, animate);
        } catch (Exception ex) {}
        return true;
    }
    private boolean keepScreenOn;
    private String backgroundColor2;
	private boolean closing = false;

    /**
     * Builds the settings callback once and caches it in loaderCallback, so repeated calls hand out
     * the same instance. Each handler swallows its own exceptions, so a failing setting change
     * leaves the reader as it was and the panel keeps working.
     */
    private DocumentLoader.LoaderCallback getLoaderCallback() {
        if (this.loaderCallback == null) {
            this.loaderCallback = new DocumentLoader.LoaderCallback() {

                @Override
                public AppCompatActivity getActivity() {
                    return actViewText.this;
                }

                @Override
                public void onConvertTablesChanged() {
                    // The reader is reset before the new table setting is read, so the sync and
                    // refresh below run against the new convertTables value.
                    actViewText.this.resetReader();
                    try {
                        HtmlParser.convertTables = MyApp.Prefs.isEpubTableImageEnabled();
                        // The same path is synced twice, first with true and then with false. Keep
                        // this order if either call changes.
                        ReaderSession.purgeCacheFolder(actViewText.this.getApplicationContext(), FileBrowser.getProgressDialog().getPath(), true);
                        ReaderSession.purgeCacheFolder(actViewText.this.getApplicationContext(), FileBrowser.getProgressDialog().getPath(), false);
                        textViewOf(actViewText.this).refreshOptions();
                    } catch (Exception e) {
                    }
                    // This call sits outside the try, so the page is redrawn even when a step
                    // above throws.
                    redrawTextLayoutOf(actViewText.this);
                }

                @Override
                public void onEpubFontColorChanged() {
                    try {
                        // The begin and end calls bracket the setter so the view applies the font
                        // color as one change.
                        textViewOf(actViewText.this).advanceRowSafely();
                        textViewOf(actViewText.this).setEpubFontColor(MyApp.Prefs.isEpubFontColorOn());
                        textViewOf(actViewText.this).endUpdate();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onEpubFontStyleChanged() {
                    try {
                        textViewOf(actViewText.this).advanceRowSafely();
                        textViewOf(actViewText.this).setEpubFontStyle(MyApp.Prefs.isEpubFontStyleOn());
                        textViewOf(actViewText.this).endUpdate();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onPageSettingsChanged() {
                    try {
                        FileBrowser.getProgressDialog().setChanged(true);
                        // The settings record is marked changed before the page settings are
                        // applied, inside the same style-change bracket.
                        textViewOf(actViewText.this).advanceRowSafely();
                        actViewText text = actViewText.this;
                        ViewerSettingsPanel2.applyPageSettings(text, text.getSettingsListener());
                        textViewOf(actViewText.this).endUpdate();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onEpubImagePageCutChanged() {
                    try {
                        textViewOf(actViewText.this).setEpubImagePageCut(MyApp.Prefs.isEpubImageCutOn());
                        resultPanelOf(actViewText.this).update();
                        textViewOf(actViewText.this).refreshOptions();
                        textViewOf(actViewText.this).redrawLayout();
                        redrawTextLayoutOf(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onImageReload() {
                    try {
                        textViewOf(actViewText.this).clearImageCache();
                        textViewOf(actViewText.this).releaseImages();
                        actViewText.relayoutReader(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onImageShowTypeChanged() {
                    try {
                        textViewOf(actViewText.this).clearImageCache();
                        textViewOf(actViewText.this).setImageShowType(MyApp.Prefs.getEpubImageShow());
                        textViewOf(actViewText.this).refreshOptions();
                        textViewOf(actViewText.this).redrawLayout();
                        redrawTextLayoutOf(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onEpubImageSizeChanged() {
                    try {
                        textViewOf(actViewText.this).setEpubImageSize(MyApp.Prefs.getEpubImageSize());
                        textViewOf(actViewText.this).refreshOptions();
                        textViewOf(actViewText.this).redrawLayout();
                        redrawTextLayoutOf(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onStretchChanged() {
                    // Images are cleared before the stretch value changes and reloaded after it.
                    // Relayout and the option and layout refreshes then run against the reloaded
                    // images.
                    try {
                        textViewOf(actViewText.this).clearImageCache();
                        textViewOf(actViewText.this).setStretch(MyApp.Prefs.isViewStretch());
                        textViewOf(actViewText.this).releaseImages();
                        actViewText.relayoutReader(actViewText.this);
                        textViewOf(actViewText.this).refreshOptions();
                        textViewOf(actViewText.this).redrawLayout();
                        redrawTextLayoutOf(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onPageRefresh() {
                    try {
                        textViewOf(actViewText.this).requestRedraw();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onEpubTextAlignChanged() {
                    try {
                        textViewOf(actViewText.this).setEpubTextAlign(MyApp.Prefs.isEpubTextAlign());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onEpubFontChanged() {
                    try {
                        // Each inner step has its own try. A failed save still lets the book
                        // reopen, and a failed reopen still lets the page redraw.
                        actViewText.this.resetReader();
                        String currentFile = getCurrentFileName();
                        try {
                            // The new font is stored on the settings record and saved to prefs
                            // before the book is reopened.
                            FileBrowser.getProgressDialog().setChanged(true);
                            FileBrowser.getProgressDialog().setFont(MyApp.Prefs.getEpubFont());
                            MyApp.Prefs.saveSettings(actViewText.this.getBaseContext());
                        } catch (Exception e) {
                        }
                        try {
                            FileRecord record = FileRecord.parse(currentFile);
                            // An unparsable current file path skips the reopen, and only the page
                            // is redrawn.
                            if (record != null) {
                                openFileRequest(currentFile);
                            }
                        } catch (Exception e2) {
                        }
                        redrawTextLayoutOf(actViewText.this);
                    } catch (Exception e3) {
                    }
                }
            };
        }
        return this.loaderCallback;
    }

    /**
     * Prepares the text for a page and posts the apply step to the handler. It returns without
     * doing anything when there is no view or when the view is busy or closed.
     */
    private void loadPageAsync(final String path, final int index) {
        try {
            if (getTextView() == null) {
                return;
            }
            if (getTextView().isLoading() || getTextView().isClosed()) {
                return;
            }
            final TextBuffer buffer = new TextBuffer();
            final List list = new ArrayList();
            final AttributeMap attributes = new AttributeMap();
            getTextView().setLoading(false);
            // If preparation fails, the buffer is released, the list is emptied and loading is
            // finished here, because the posted step will not run to do it.
            if (!getTextView().prepareText(buffer, list, attributes, path, index)) {
                buffer.release();
                list.clear();
                getTextView().finishOpen();
                return;
            }
            try {
                // The apply step runs later from the handler queue, not inside this call.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        actViewText.this.loadInBackground(buffer, list, attributes, path, index);
                    }
                });
            } catch (Exception e) {
                // If posting fails, the loading flag is cleared and the delayed progress message
                // is closed, so nothing is left waiting.
                if (getTextView() != null) {
                    getTextView().setLoading(false);
                }
                postMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Maps a touch action to its command. It returns true when the action is consumed, and false
     * when there is no view, the action is NONE, or an exception is thrown. The error code is
     * reset to 0 on every call.
     */
    private boolean handleTouchAction(MotionEvent motionEvent, ActionCommand action, boolean isLongPress) {
        try {
            ErrorCodeHolder.set(0);
            if (getTextView() == null) {
                return false;
            }
            // Flag A is set before the NONE check, so even an unmapped touch sets it once a view
            // exists.
            this.bookmarkStore2.setFlagA();
            if (action == ActionCommand.NONE) {
                return false;
            }
            switch (action) {
                case PAGE_PREV:
                    postMessage(MessageCode.WM_VIEW_PAGE_PREV);
                    return true;
                case PAGE_NEXT:
                    postMessage(MessageCode.WM_VIEW_PAGE_NEXT);
                    return true;
                case PAGE_PREV_10:
                    postMessage(MessageCode.WM_VIEW_PAGE_PREV_10);
                    return true;
                case PAGE_NEXT_10:
                    postMessage(MessageCode.WM_VIEW_PAGE_NEXT_10);
                    return true;
                case SCROLL_UP:
                    postMessage(MessageCode.WM_VIEW_SCROLL_UP);
                    return true;
                case SCROLL_DOWN:
                    postMessage(MessageCode.WM_VIEW_SCROLL_DOWN);
                    return true;
                case BRIGHT_UP:
                    postMessage(MessageCode.WM_BRIGHT_UP);
                    return true;
                case BRIGHT_DOWN:
                    postMessage(MessageCode.WM_BRIGHT_DOWN);
                    return true;
                case BRIGHT_SYSTEM:
                    postMessage(MessageCode.WM_BRIGHT_SYSTEM);
                    return true;
                case VIEW_OPTION:
                    // Only this action goes through the dialog path, with 0 as its argument. The
                    // others are posted as alert messages.
                    postMessageDelayed(MessageCode.WM_TOUCH_VIEW_OPTION, 0);
                    return true;
                case OPTION:
                    postMessage(MessageCode.WM_TOUCH_OPTION);
                    return true;
                case TTS_PLAY_PAUSE:
                    postMessage(MessageCode.WM_TOUCH_TTS_PLAY_PAUSE);
                    return true;
                case TTS_PLAY_STOP:
                    postMessage(MessageCode.WM_TOUCH_TTS_PLAY_STOP);
                    return true;
                case TTS_GOTO_POS:
                    postMessage(MessageCode.WM_TOUCH_TTS_GOTO_POS);
                    return true;
                case TTS_PLAY_CUR:
                    postMessage(MessageCode.WM_TOUCH_TTS_PLAY_CUR);
                    return true;
                case TTS_PLAY_PREV:
                    postMessage(MessageCode.WM_TOUCH_TTS_PLAY_PREV);
                    return true;
                case TTS_PLAY_NEXT:
                    postMessage(MessageCode.WM_TOUCH_TTS_PLAY_NEXT);
                    return true;
                case FILE_DELETE:
                    postMessage(MessageCode.WM_TOUCH_FILE_DELETE);
                    return true;
                case APP_EXIT:
                    postMessage(MessageCode.WM_TOUCH_APP_EXIT);
                    return true;
                case GOTO_HOMESCREEN:
                    postMessage(MessageCode.WM_TOUCH_GOTO_HOMESCREEN);
                    return true;
                case FILE_PREV:
                    getTextView().openNextFile(false);
                    return true;
                case FILE_NEXT:
                    getTextView().openNextFile(true);
                    return true;
                case FOLDER_PREV:
                    openFileDialog(false);
                    return true;
                case FOLDER_NEXT:
                    openFileDialog(true);
                    return true;
                case FIND:
                    onMenu_TextFind(null);
                    return true;
                case AUTO_SCROLL:
                    postMessage(MessageCode.WM_TOUCH_AUTO_SCROLL);
                    return true;
                case TOC_LIST:
                    onFileListClick(getTextView());
                    return true;
                case FOLDER_LIST:
                    onFolderListClick(getTextView());
                    return true;
                case TITLE_LIST:
                    onTitleListClick(getTextView());
                    return true;
                case BOOKMARK:
                    onBookmark_ListClick(getTextView());
                    return true;
                case HISTORY:
                    onHistory_ListClick(getTextView());
                    return true;
                case VIEW_CLOSE:
                    saveReadPosition();
                    return true;
                case BOOKMARK_ADD:
                    // Plain add passes the confirm preference, while the direct add always passes
                    // true.
                    saveBookmark(MyApp.Prefs.isBookmarkConfirm());
                    return true;
                case BOOKMARK_ADD_DIRECT:
                    saveBookmark(true);
                    return true;
                case SYNC_DOWNLOAD:
                    reopenFile();
                    return true;
                case SYNC_UPLOAD:
                    uploadCurrentFile();
                    return true;
                case TOUCH_REVERSE:
                    toggleOption2(getTextView());
                    return true;
                case CHANGE_VIEW_DIRECT:
                    postMessage(MessageCode.CODE_CHANGE_VIEW_DIRECT);
                    return true;
                case COPY_PAGE:
                    postMessage(MessageCode.WM_TOUCH_COPY_PAGE);
                    return true;
                case COPY_PAGE_WORDWRAP:
                    postMessage(MessageCode.WM_TOUCH_COPY_PAGE_WORDWRAP);
                    return true;
                case AUTO_CROP_ON_OFF:
                    postMessage(MessageCode.CODE_AUTO_CROP_ON_OFF);
                    return true;
                case CHANGE_THEME_LIGHT:
                    postMessage(MessageCode.CODE_CHANGE_THEME_LIGHT);
                    return true;
                case CHANGE_THEME_DARK:
                    postMessage(MessageCode.CODE_CHANGE_THEME_DARK);
                    return true;
                case CHANGE_THEME_ON_OFF:
                    postMessage(MessageCode.CODE_CHANGE_THEME_ON_OFF);
                    return true;
                case FILE_CONVERT:
                    postMessage(MessageCode.CODE_FILE_CONVERT);
                    return true;
                // Actions not listed here are still reported as consumed.
                default:
                    return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The button is shown only when the helper is active, the view-button preference is on, and
     * the reader is not loading. It returns early if the layout has no such button.
     */
    private void setupViewButton(boolean init) {
        try {
            boolean autoScrollVisible = this.ttsController.isActive();
            View view = findViewById(R.id.menu_view);
            if (view == null) {
                return;
            }
            if (!MyApp.Prefs.isViewButtonShown() || isReaderLoading()) {
                autoScrollVisible = false;
            }
            AppUtils.toggleGone(view, autoScrollVisible);
            if (autoScrollVisible) {
                AppUtils.setTooltipFromResource(view, 2131821411);
                ImageView imageView = (ImageView) view;
                SystemBarUtils.applyIconStyle(getTextView(), imageView);
                // The click listener is attached only when the button is visible.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        showBackColorDialog(view, clicked);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Static forwarder to the instance method. Callers hold only a reference to the activity.
     */
    static void callUpdateViewState(actViewText text) {
        pauseTtsIfPlayingOf(text);
    }

    static void callShowTextMenu(actViewText text, View view) {
        text.showTextMenu(view);
    }

    /**
     * Opens the entry at pageIndex. It returns true only when a file open was started. currentPath
     * is updated before the cache check, so it holds the new entry even when this returns false.
     */
    private boolean openEpubEntry(FileRecord record, int pageIndex) {
        if (record == null) {
            return false;
        }
        try {
            String previous = this.currentPath;
            // The encoded string includes the page index, so the same file at another page counts
            // as a different entry.
            String current = this.currentPath = record.encodeWithIndex(pageIndex);
            String path = StorageHelper.trimPath(this, record.toString());
            // A cached path only attaches and disables the loader. It does not record the last
            // file or open anything.
            if (ThumbCache.isCachedPath(this, path)) {
                MyApp.Prefs.getLoader().attach(this);
                MyApp.Prefs.getLoader().setEnabled(false);
                return false;
            }
            MyApp.Prefs.rememberLastFile(this, path);
            // The file reopens if the loader has finished, if there was no previous entry, or if
            // the entry differs, compared without case.
            if (MyApp.Prefs.getLoader().isFinished() || previous.isEmpty() || !current.equalsIgnoreCase(previous)) {
                MyApp.Prefs.getLoader().clear();
                MyApp.Prefs.openFile(this, path, true, false, false, false);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Uploads the current file only when sync is enabled and the sync mode is AUTO.
     */
    private void applyAutoMode() {
        if (!MyApp.Prefs.isSyncEnabled()) {
            return;
        }
        if (MyApp.Prefs.getSyncMode() == SaveMode.AUTO) {
            uploadCurrent();
        }
    }

    /**
     * Builds the menu listener once and caches it in readerSettingsListener.
     */
    private ReaderSettingsPanel.Listener getReaderSettingsListener() {
        if (this.readerSettingsListener == null) {
            this.readerSettingsListener = new ReaderSettingsPanel.Listener() {

                // Theme changes apply the colours the settings now hold (a picked text colour is
                // saved before the dialog reports it); button switches rebuild the control buttons.
                @Override
                public void onThemeSettingsChanged() {
                    applySettingsColors();
                }

                @Override
                public void onThemeRefresh() {
                    applySettingsColors();
                }

                @Override
                public void onThemeColorSelected(String color) {
                    applySettingsColors();
                }

                @Override
                public void onThemeCancel() {
                    applySettingsColors();
                }

                @Override
                public void onTextFlickerFreeChanged() {
                    actViewText.refreshView(actViewText.this);
                }

                @Override
                public void onTtsControlButtonChanged() {
                    updateNavigationButtons();
                }

                @Override
                public void onAutoScrollButtonChanged() {
                    updateNavigationButtons();
                }


                // The finally block always ends the font change and refreshes and relays out the
                // page, even if setting the option throws.
                private void applyGenFuri() {
                    try {
                        actViewText.onResumeUi(actViewText.this);
                        textViewOf(actViewText.this).advanceRowSafely();
                        // The view is updated only when its value differs from the preference.
                        if (textViewOf(actViewText.this).isGenFuriApplied() != MyApp.Prefs.isRubyGenerate()) {
                            textViewOf(actViewText.this).setGenFuri(MyApp.Prefs.isRubyGenerate());
                        }
                    } catch (Exception e) {
                    } finally {
                        textViewOf(actViewText.this).endUpdate();
                        actViewText.refreshPageView(actViewText.this);
                        actViewText.relayoutReader(actViewText.this);
                    }
                }

                @Override
                public AppCompatActivity getActivity() {
                    return actViewText.this;
                }

                @Override
                public void onRefreshRequested() {
                    keyBindingsOf(actViewText.this).loadBindings();
                }

                @Override
                public void onTextProcessingChanged() {
                    actViewText.refreshTextOptions(actViewText.this);
                }

                @Override
                public void onChangeHanjaChanged() {
                    try {
                        textViewOf(actViewText.this).setChangeHanja(MyApp.Prefs.isChangeHanja());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onChangeJapanChanged() {
                    try {
                        textViewOf(actViewText.this).setChangeJapan(MyApp.Prefs.isChangeJapan());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAlphaModeChanged() {
                    try {
                        previewPanelOf(actViewText.this).applyBackColor(actViewText.this.getBaseContext(), textViewOf(actViewText.this).getBackColor_Real());
                        // The navigation icon is enabled only while no dialog is open.
                        boolean enabled = getDialog(actViewText.this) == null;
                        setMenuButtonEnabled(actViewText.this, enabled);
                        View button = actViewText.this.findViewById(R.id.menu_view);
                        if (button != null) {
                            SystemBarUtils.applyIconStyle(textViewOf(actViewText.this), (ImageView) button);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onTouchOptionChanged() {
                    try {
                        // With the touch option off, touch is always disabled. Otherwise it
                        // follows the view's canTouch, and a missing view counts as false.
                        if (!MyApp.Prefs.isTouchOption()) {
                            setTouchEnabled(actViewText.this, false);
                        } else {
                            setTouchEnabled(actViewText.this, textViewOf(actViewText.this) != null && textViewOf(actViewText.this).canTouch());
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onBarsHideRequested() {
                    updateToolbarIconsOf(actViewText.this);
                }

                @Override
                public void onGenFuriChanged() {
                    // Access is checked first, and the change is then applied on the UI thread.
                    if (!FeatureGate.ensureAccess(actViewText.this)) {
                        return;
                    }
                    runSafelyOf(actViewText.this, () -> applyGenFuri());
                }

                @Override
                public void onTitleColorTextChanged(String dialogTag) {
                    try {
                        textViewOf(actViewText.this).advanceRowSafely();
                        textViewOf(actViewText.this).setRubyTextColor(dialogTag);
                        textViewOf(actViewText.this).endUpdate();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onRubyTypeChanged() {
                    try {
                        // The page is redrawn only when ruby is in use. Otherwise the new type is
                        // just stored on the view.
                        if (textViewOf(actViewText.this).getRubyType() != MyApp.Prefs.getRubyType()) {
                            textViewOf(actViewText.this).setRubyType(MyApp.Prefs.getRubyType());
                            if (MyApp.Prefs.isChangeRuby()) {
                                redrawTextLayoutOf(actViewText.this);
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onRubyUseChanged() {
                    try {
                        if (textViewOf(actViewText.this).isRubyUse() != MyApp.Prefs.isChangeRuby()) {
                            textViewOf(actViewText.this).setRubyUse(MyApp.Prefs.isChangeRuby());
                            // Bar visibility is read before the menu adapter is rebuilt and passed
                            // back afterwards, so the rebuild keeps the current bar state.
                            boolean isVisible = actViewText.isBarVisible(actViewText.this);
                            setupMenuAdapter(actViewText.this);
                            applyAutoScroll(actViewText.this, isVisible);
                            redrawTextLayoutOf(actViewText.this);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onBookmarkShownChanged() {
                    try {
                        actViewText.updateFlag(actViewText.this, true);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onLayoutOptionChanged() {
                    try {
                        // The pager is reset and progress saved before the new layout option
                        // reaches the view. Skip is cleared just before the redraw.
                        getTextPager(actViewText.this).reset(actViewText.this);
                        FileBrowser.getProgressDialog().save(actViewText.this.getBaseContext());
                        textViewOf(actViewText.this).getOption().layoutMode = MyApp.Prefs.getVerticalMode();
                        textViewOf(actViewText.this).refreshOptions();
                        textViewOf(actViewText.this).redrawLayout();
                        textViewOf(actViewText.this).setSkip(false);
                        redrawTextLayoutOf(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onDisplayOptionsSaved() {
                    try {
                        MyApp.Prefs.applyOrientation(actViewText.this, actViewText.this.viewMode);
                        MyApp.Prefs.applyScreenSettings(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onPageStateChanged(String dialogTag) {
                    refreshPageState(actViewText.this);
                }

                @Override
                public void onVerticalModeChanged() {
                    try {
                        if (textViewOf(actViewText.this).getVerticalMode() != MyApp.Prefs.getVerticalMode()) {
                            textViewOf(actViewText.this).setVerticalMode(MyApp.Prefs.getVerticalMode());
                            // the setter only redraws; the text is laid out again in the new direction
                            actViewText.relayoutReader(actViewText.this);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onWordWrapNaturalChanged() {
                    try {
                        textViewOf(actViewText.this).setWordWrapNatural(MyApp.Prefs.isWordWrapNatural());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onWordWrapOptionsChanged() {
                    try {
                        textViewOf(actViewText.this).setWordWrapType(MyApp.Prefs.getWordWrapType());
                    } catch (Exception e) {
                    }
                }
            };
        }
        return this.readerSettingsListener;
    }

    /**
     * Shows the delayed-progress message, then applies the prepared text. On failure the message
     * is closed. The finally block always clears loading and finishes it while a view exists.
     */
    private void loadInBackground(TextBuffer textBuffer, List hyphenation, AttributeMap attrs, String uri, int nav) {
        try {
            if (getTextView() == null) {
                return;
            }
            postMessage(MessageCode.WM_MSG_PROGRESS_DELAY);
            getTextView().openText(textBuffer, hyphenation, attrs, uri, nav);
        } catch (Exception e) {
            postMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
        } finally {
            if (getTextView() != null) {
                getTextView().setLoading(false);
                getTextView().finishOpen();
            }
        }
    }

    /**
     * Reopens the current file from its first page. It does nothing when the name is empty or
     * cannot be parsed.
     */
    private void openLastFile() {
        try {
            String name = getCurrentFileName();
            if (name.isEmpty()) {
                return;
            }
            FileRecord r = FileRecord.parse(name);
            if (r == null) {
                return;
            }
            MyApp.Prefs.addHistory(getBaseContext(), name, true, false, false);
            // currentPath is set to the record's lowest page before the open, so later entry
            // comparisons start from that page.
            this.currentPath = r.encodeWithIndex(r.getMinPage());
            MyApp.Prefs.rememberLastFile(this, name);
            MyApp.Prefs.getLoader().clear();
            MyApp.Prefs.openFile(this, name, true, false, false, true);
        } catch (Exception e) {
        }
    }

    /**
     * While speech is playing, only the text mode is refreshed. Otherwise speech resumes after a
     * delay on the unwrapped activity.
     */
    private void switchDisplayMode() {
        try {
            if (ttsController.isPlaying()) {
                refreshTextMode();
                return;
            }
            TtsController.resumeDelayed(TtsController.unwrapActivity(this));
        } catch (Exception e) {
        }
    }

    /**
     * Static forwarder to the instance method, taking the flag through unchanged.
     */
    static void callApplyViewState(actViewText text, boolean flag) {
        text.applyViewState(flag);
    }

    static void callShowContextMenu(actViewText text, View view) {
        text.showContextMenu(view);
    }

    /**
     * Sync times are cleared whenever a sync is due, even when the interval is NONE and no upload
     * message follows.
     */
    private void syncUploadIfNeeded() {
        if (!MyApp.Prefs.isSyncEnabled()) {
            return;
        }
        if (SyncManager.shouldSync()) {
            SyncManager.clearSyncTimes();
            if (MyApp.Prefs.getSyncAutoSave() == TimerInterval.NONE) {
                return;
            }
            // The upload message carries the current file name as its only argument.
            MyApp.Prefs.sendMessage(MessageCode.WM_SYNC_UPLOAD_AFTER_CLOSE.getCode(), new String[]{getCurrentFileName()});
        }
    }


	/**
	 * Built once on first use and cached in viewerSettingsListener, so every caller shares the same listener
	 * instance.
	 */
	private ViewerSettingsPanel2.SettingsListener getSettingsListener() {
	    if (viewerSettingsListener == null) {
	        viewerSettingsListener = new ViewerSettingsPanel2.SettingsListener() {

		        @Override
		        public AppCompatActivity getActivity() {
		            return actViewText.this;
		        }

	            // Each apply step below calls onResumeUi first and always ends with
	            // refreshPageView in finally, so the page is redrawn even when a setter throws.
	            private void applySpaceSize() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    textViewOf(actViewText.this).setSpaceSize(MyApp.controller.getSpaceSize());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            private void applyRightMargins() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    textViewOf(actViewText.this).advanceRowSafely();
	                    textViewOf(actViewText.this).setMarginRightSame(MyApp.controller.isMarginRightSame());
	                    textViewOf(actViewText.this).setMarginRight(MyApp.controller.getMarginRight());
	                } catch (Exception ignored) {
	                } finally {
	                	// Ending the layout batch in finally keeps begin/end paired even when one
	                	// of the margin setters throws.
	                	textViewOf(actViewText.this).endUpdate();
	                	refreshPageView(actViewText.this);
	                }
	            }

	            private void applyMarginsWithRight() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    textViewOf(actViewText.this).advanceRowSafely();
	                    textViewOf(actViewText.this).setMarginRightSame(MyApp.controller.isMarginRightSame());
	                    textViewOf(actViewText.this).setMarginLeft(MyApp.controller.getMarginWidth());
	                    textViewOf(actViewText.this).setMarginRight(MyApp.controller.getMarginRight());
	                } catch (Exception ignored) {
	                } finally {
	                	textViewOf(actViewText.this).endUpdate();
	                	refreshPageView(actViewText.this);
	                }
	            }

	            private void applyMarginWidth() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    textViewOf(actViewText.this).advanceRowSafely();
	                    textViewOf(actViewText.this).setMarginRightSame(MyApp.controller.isMarginRightSame());
	                    textViewOf(actViewText.this).setMarginLeft(MyApp.controller.getMarginWidth());
	                } catch (Exception ignored) {
	                } finally {
	                	textViewOf(actViewText.this).endUpdate();
	                	refreshPageView(actViewText.this);
	                }
	            }

	            // Pages and both caches are cleared before the new typeface and styles are set.
	            // Bold, italic and shadow are reapplied from the controller after
	            // setTypefaceStyle.
	            private void applyTypeface(Typeface typeface, int styleMode) {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    textViewOf(actViewText.this).advanceRowSafely();
	                    textViewOf(actViewText.this).resetPageCaches();
	                    textViewOf(actViewText.this).clearCharWidths();
	                    textViewOf(actViewText.this).clearCache();
	                    textViewOf(actViewText.this).setBaseView(getContentView(actViewText.this));
	                    textViewOf(actViewText.this).setTextView(titleViewOf(actViewText.this));
	                    textViewOf(actViewText.this).setTypefaceStyle(typeface, styleMode);
	                    textViewOf(actViewText.this).setFontBold(MyApp.controller.isFontBold());
	                    textViewOf(actViewText.this).setFontItalic(MyApp.controller.isFontItalic());
	                    textViewOf(actViewText.this).setFontShadow(MyApp.controller.isFontShadow());
	                    textViewOf(actViewText.this).endUpdate();
	                } catch (Exception ignored) {
                    } finally { refreshPageView(actViewText.this); }
	            }

	            private void applyCharSpace() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    textViewOf(actViewText.this).setCharSpace(MyApp.controller.getCharSpace());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            private void applyFontSize() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    // When italic is on, italic is applied before the new font size is set.
	                    if (MyApp.controller.isFontItalic()) { textViewOf(actViewText.this).applyItalic(); }
	                    textViewOf(actViewText.this).setFontSize(MyApp.controller.getFontSize());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            private void applyFontScale() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    textViewOf(actViewText.this).setFontScale(MyApp.controller.getFontScale());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            // Runs on the calling thread, unlike the handlers that go through runSafelyOf.
	            // It applies the controller's line space.
	            @Override
	            public void onLineSpacingChanged() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    textViewOf(actViewText.this).setLineSpace(MyApp.controller.getLineSpacing());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            @Override
	            public void onCharSpaceChanged() {
	                // Posted to the UI thread instead of run in place. Several handlers below do
	                // the same.
	                runSafelyOf(actViewText.this, () -> applyCharSpace());
	            }

	            @Override
	            public void onTextOffsetChanged() {
	                runSafelyOf(actViewText.this, () -> applyFontScale());
	            }

	            @Override
	            public void onFontSizeChanged() {
	                runSafelyOf(actViewText.this, () -> applyFontSize());
	            }

	            @Override
	            public void onMarginBottomChanged() {
	                try {
	                    actViewText.onResumeUi(actViewText.this);
	                    textViewOf(actViewText.this).setMarginBottom(MyApp.controller.getMarginBottom());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            @Override
	            public void onMarginWidthChanged() {
	                runSafelyOf(actViewText.this, () -> applyMarginWidth());
	            }

	            @Override
	            public void onHorizontalMarginsChanged() {
	                runSafelyOf(actViewText.this, () -> applyMarginsWithRight());
	            }

	            @Override
	            public void onMarginRightChanged() {
	                runSafelyOf(actViewText.this, () -> applyRightMargins());
	            }

	            @Override
	            public void onMarginModeChanged() {
	                // The margin-same flag is set here at once. The posted applyMarginWidth then
	                // sets it again together with the left margin.
	                try {
	                    if (textViewOf(actViewText.this) != null ) {
	                    	textViewOf(actViewText.this).setMarginRightSame(MyApp.controller.isMarginRightSame());}
	                } catch (Exception ignored) {}
	                this.onMarginWidthChanged();
	            }

	            @Override
	            public void onMarginTopChanged() {
	                try { 
	                	actViewText.onResumeUi(actViewText.this);
	                	textViewOf(actViewText.this).setMarginTop(MyApp.controller.getMarginTop());
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            @Override
	            public void onVerticalMarginsChanged() {
	                try { 
	                	actViewText.onResumeUi(actViewText.this);
	                	textViewOf(actViewText.this).setMarginTop(MyApp.controller.getMarginTop()); textViewOf(actViewText.this).setMarginBottom(MyApp.controller.getMarginBottom()); 
	                } catch (Exception ignored) {
	                } finally { refreshPageView(actViewText.this); }
	            }

	            @Override
	            public void onTextIndentChanged() {
	                runSafelyOf(actViewText.this, () -> applySpaceSize());
	            }

	            @Override
	            public void onFontSpecChanged(String path) {
	                setFontFileFromSpec(actViewText.this, path);
	            }

	            @Override
	            public void onTypefaceChanged(Typeface typeface, int styleMode) {
	                // Without a reader view, nothing is posted.
	                if (textViewOf(actViewText.this) == null) return;
	                runSafelyOf(actViewText.this, () -> applyTypeface(typeface, styleMode));
	            }
            };
        }
        return viewerSettingsListener;
    }

	/**
	 * Searches each spine entry of the archive and adds every hit to the popup result list. While
	 * busy is set, it stops at the next check and sends no final result message.
	 */
	private void searchSpines(boolean isSpineSearch, String archiveFile, boolean includePageNumbers, boolean forward, char[] searchString) {
		KeyedList spineList = this.getTextView().getSpineList();
		String fileName;
		// For a spine search the list is rebuilt from the current book's item paths. The "1"
		// values only mark presence.
		if (isSpineSearch) {
			if (spineList == null) spineList = new KeyedList();
			spineList.clear();

			Book e = FileBrowser.getProgressDialog().getCurrentBook(getBaseContext());
			if (e != null) {
				for (Book book : (List<Book>) e.getItems()) {
					fileName = book.getPath();
					spineList.put(fileName, "1");
				}
			}
		}

		ArchiveExtractor je = new ArchiveExtractor(true);
		je.openArchive(getBaseContext(), archiveFile);

		DataBuffer data = new DataBuffer();
		TextBuffer textBuffer2 = new TextBuffer();
		for (int i = 0; i < spineList.size(); i++) {
			if (busy) return;

			String fileName2 = spineList.keyAt(i);
			// Entries without a text or HTML extension are never searched.
			if (!AppUtils.matchesExtension(fileName2, FileExtensions.getTextAndHtmlExtensions())) {
				continue;
			}

			// The DataBuffer and TextBuffer are reused for every entry, so each one is refilled
			// before it is searched.
			if (je.extractEntryTo(data, fileName2)) {
				if (isSpineSearch) {
					textBuffer2.clear();
					// Only the first 8192 bytes are used to detect the encoding. A 3000-byte entry
					// uses all 3000 bytes.
					int max = 8192;
					if (max > data.length()) max = data.length();
					TextEncoding encoding = TextDecoder.detectEncodingWithHint(getBaseContext(), data.data, max, TextEncoding.ttAuto);
					TextDecoder.decodeBytesInto(getBaseContext(), textBuffer2, data.data, 0, data.length(), TextEncoding.getCharsetName(encoding));

				} else {
					// Outside a spine search the raw bytes go into the buffer without encoding
					// detection.
					textBuffer2.setBytesLength(data.data, data.length());
				}

				// Page numbers are appended before the text is prepared, so they are part of the
				// searched text.
				if (includePageNumbers) {
					getResultPanel().appendBookText(getBaseContext(), textBuffer2);
				}

				getTextView().prepareText(textBuffer2);
				// Lines are rearranged only when a forced line type is set. Hit offsets then refer
				// to the rearranged text.
				if (getTextView().getTextArrange_ForceLineType() != SpacingMode.NONE) {
					getTextView().arrangeLines(textBuffer2);
				}

				// 결과 위치들
				int dataLength = textBuffer2.size();
				// The 1 MB interval restarts at 0 for each entry, and so does a forward position; a
				// backward one starts past the end, so the first look back begins length before it.
				int searchIndex = forward ? 0 : dataLength + 1;
				int minimumInterval = 0;
				boolean foundAny = false;
				while (true) {
					if (busy) return;

					int findIndex = -1;
					if (((forward && searchIndex >= textBuffer2.size()) || (!forward && searchIndex <= 0))) {
						postMessage(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
						break;
					}
					if (forward) {
						findIndex = TEzViewText.measureChars(textBuffer2, searchIndex, searchString, true);
					} else {
						// A backward search starts length + 1 before the current index so the last
						// hit is not found again. At index 100 with a 5-char string it searches
						// from 94.
						findIndex = TEzViewText.findBackward(textBuffer2, searchIndex - searchString.length - 1, searchString, true);
					}

					if (findIndex >= 0) {
						int currentInterval = 0;
						if (forward) {
							// Forward example: with minimumInterval 0, a 10-char hit at 1,048,570
							// gives 1,048,580, which is at least 1,048,576, so the list is
							// refreshed.
							currentInterval = findIndex + searchString.length - minimumInterval;
							searchIndex = findIndex + searchString.length;
						} else {
							// A backward interval is measured from the end of the text rather than
							// from the hit.
							currentInterval = dataLength - findIndex - minimumInterval;
							searchIndex = findIndex;
						}

						// Only the first hit of an entry gets a label: "#3" for the third entry
						// with page numbers, the file name in a spine search, otherwise empty.
						fileName = "";
						if (!foundAny) {
							foundAny = true;
							if (includePageNumbers) {
								fileName = "#" + (i + 1);
							} else if (isSpineSearch) {
								fileName = AppUtils.getFileName(fileName2);
							}
						}

						// ListVeiw 추가
						String strResult = ResultPanel.extractSnippet(textBuffer2, findIndex);
						// Results are added under the TEzViewText.class lock, the same lock
						// searchMatches uses.
						synchronized (TEzViewText.class) {
							getResultPanel().addResult(fileName, fileName2, findIndex, strResult, textBuffer2.size(), false);
						}

						// refresh the result list after every 1 MB of scanned text
						if (currentInterval >= 1024 * 1024) {
							postMessage(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
							minimumInterval = searchIndex;
						}

					} else {
						postMessage(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
						break;
					}
				}
			}
		}

		// Sent once, after all entries are scanned.
		postMessage(MessageCode.WM_VIEW_FIND_RESULT);
	}

	/**
	 * Keeps the previous skip flag in skipEnabled before turning skip off.
	 */
	private void resetSkipState() {
		if (this.getTextView() == null) return;
		skipEnabled = this.getTextView().isSkip();
		this.getTextView().setSkip(false);
	}

	private void showOptionMenu(final View anchor) {
		try {
			AppUtils.showListDialog(anchor, R.array.list_viewtext_shared, new AppUtils.ItemSelectListener() {
				@Override
				public boolean onItemSelected(int i) {
					ContextMenuAction opt = ContextMenuAction.fromCode(i);
					switch (opt) {
						case SEND_TO:
							MyApp.controller.shareFilesVarargs(actViewText.this, new String[]{getCurrentFileName()});
							break;
						case APP_SHARE:
							MyApp.controller.showOptionDialog(actViewText.this, null);
							break;
						case ADD_SHORTCUT:
							btnShortcutClick(anchor);
							break;
						case FILE_CONVERT:
							onFileConvert(anchor);
							break;
						case FILE_EDIT:
							handleButtonClick(actViewText.this, anchor);
							break;
						case FILE_SAVE:
							onFileSave(anchor);
							break;
						case SYNC_NOW:
							// SYNC_NOW returns the result of isCurrentFileOpen. Every other item
							// returns true.
							return isCurrentFileOpen(actViewText.this);
						case FOLDER_PREV:
							openFileDialog(false);
							break;
						case FOLDER_NEXT:
							openFileDialog(true);
							break;
						case BOOK_INFO:
							showFileInfoDialogOf(actViewText.this, anchor);
							break;
						default:
							showQuickMenuOf(actViewText.this);
							break;
					}
					return true;
				}
			});
		} catch (Exception ignored) {
		}
	}

	static void restartPlaybackOf(actViewText activity) { activity.restartPlayback(); }

	static void showBackgroundDialogOf(actViewText activity, View view) {
		activity.showBackgroundDialog(view);
	}

	/**
	 * Returns false on an empty path, an unparsable path, a missing non-alias file or any
	 * exception.
	 */
	private boolean openFile(String currentItemFullPath, ContentType typeEx, boolean openFolder) {
		if (TextUtils.isEmpty(currentItemFullPath)) return false;

		try {
			MyApp.controller.applyFullScreen(this, MyApp.controller.getFullScreen(), true);
			
			FileRecord linkType = FileRecord.parse(currentItemFullPath);
			if (linkType == null) return false;

			if (!FileUtils.isValidFile(getBaseContext(), currentItemFullPath)) {

				// A relative alias is opened remotely through the cache. This returns true before
				// that open completes.
				if (StorageHelper.isRelativeAlias(getBaseContext(), currentItemFullPath)) {

					CacheManager.CancelSignal cancelObj = new CacheManager.CancelSignal() {
					};

					FileBrowser.getCache().openEntry(this, this.getHandler(), cancelObj, currentItemFullPath, typeEx, false);

					return true;
				} else {
					MessageDispatcher.showResource(getBaseContext(), LogFilter.ERROR, R.string.file_not_exist);
					return false;
				}
			}
			// With openFolder and a loaded view, the view moves to the link instead of reopening
			// the file.
			if (openFolder && this.getTextView() != null) {
				this.getTextView().moveToLink(linkType.toString(), linkType.getMinPage());
				return true;
			} else {
				openLink(currentItemFullPath, typeEx);
				return true;
			}

		} catch (Exception e) {
			return false;
		}
	}

	private void initStorage() {
		try {
			// The TTS stop is reported only when nothing is playing. The button is refreshed
			// either way.
			if (!ttsController.isPlaying()) {
				MyApp.controller.onTtsStopped(getBaseContext());
			}
			refreshTtsButton();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Built once and cached in fileListCallback.
	 */
	private FileListView.Callback getFileListCallback() {
	    if (fileListCallback == null) {
	        fileListCallback = new FileListView.Callback() {
		        @Override
		        public AppCompatActivity getActivity() {
		            return actViewText.this;
		        }

	            @Override
	            public boolean isEnabled() {
	            	// Thumbnails need the list option on, a page index above 1 and a non-empty
	            	// path that is not a relative alias.
	            	if (!MyApp.controller.isThumbnailListEnabled()) return false;
	            	if (actViewText.this.getCurrentPage() <= 1) return false;
	            	String currentPath = getCurrentFileName();
	            	if (TextUtils.isEmpty(currentPath)) return false;
	            	if (StorageHelper.isRelativeAlias(getBaseContext(), currentPath)) return false;
	                return true;
	            }

	            @Override
	            public boolean isReversed() {
	                try {
	                    if (textViewOf(actViewText.this) != null) {
	                    	// Reversed means the reader is not in forward direction. A missing
	                    	// view or an exception yields false.
	                    	return !(textViewOf(actViewText.this).isForwardDirection(true));
	                    }
	                } catch (Exception ignored) {
	                }
	                return false;
	            }

	            @Override
	            public Bitmap getPlaceholder() {
	                try {
	                    // A 100x150 bitmap filled with the reader's background color. Returns null
	                    // on failure.
	                    Bitmap bmp = Bitmap.createBitmap(100, 150, BitmapConfigs.getDefaultConfig());
	                    Canvas cvs = new Canvas(bmp);
	                    cvs.drawColor(textViewOf(actViewText.this).getBackColorInt());
	                    return bmp;
	                } catch (Exception ignored) {
	                    return null;
	                }
	            }

	            @Override
	            public Bitmap renderTextPage(TEzViewText ez_target, int nPageIndex) {
	            	if (textViewOf(actViewText.this) == null) return null;
	                if (ez_target == null) return null;
	                // Returns null unless TTS is playing and split mode is active.
	                if (!hasNextResultOf(actViewText.this) ) return null;
	                if (!hasPreviousResultOf(actViewText.this)) return null;

	                try {
	                	ez_target.setFontSize(MyApp.controller.getFontSize());
	                	// Settings are copied from the reader before the colors. The text color is
	                	// then set from ez_target's own option, so that color wins over the copied
	                	// paint color.
	                	ez_target.copyFrom(textViewOf(actViewText.this));
	                	ez_target.setTextView(textViewOf(actViewText.this).getTextView());
	                	ez_target.prepareLayout();
	                	ez_target.textPaint.setColor(textViewOf(actViewText.this).textPaint.getColor());
	                	ez_target.setFontColor(textViewOf(actViewText.this).getFontColor());
	                	ez_target.setBackColor(textViewOf(actViewText.this).getBackColor());
	                	ez_target.setTextColor(ez_target.getOption().textColor);
	                	ez_target.textPaint.setColor(ez_target.getOption().textColor);
	                	
	                    Bitmap bmp = textViewOf(actViewText.this).captureBitmap(false);
	                    Canvas cvs = new Canvas(bmp);
	                    cvs.drawColor(textViewOf(actViewText.this).getBackColorInt());
	                    ez_target.drawPage(cvs, nPageIndex);
	                    return bmp;
	                } catch (Exception ignored) {
	                    return null;
	                }
	            }

	            @Override
	            public int getCount() { if(!isEnabled()) return 0;
	                return getPageIndex(actViewText.this);
	            }

	            @Override
	            public void onPageSelected(final int nPageNum) {
	                try {
	                    showMessage(actViewText.this, getCurrentFileName()); 
	                    refreshPanels(actViewText.this);
	                    applyPageIndex(actViewText.this, nPageNum);
	                } catch (Exception ignored) {}
	            }

	            @Override
	            public boolean bindExtra(FileListView.ThumbnailAdapter.ThumbnailHolder ezViewHolder, int position) {
	                try {
	                    if (MyApp.controller.isShowPagePercent()) {
	                        // Returns true only when a percent label was written, so the holder
	                        // keeps its default label otherwise.
	                        String str = MyApp.controller.formatPercent(position, getPageIndex(actViewText.this), "%");
	                        AppUtils.setText(ezViewHolder.getLabel(), str);
	                        return true;
	                    }
	                } catch (Exception ignored) {}
	                return false;
	            }
            };
        }
        return fileListCallback;
    }

	/**
	 * Collects every hit in the loaded text, resuming from dragOffset so repeated calls continue
	 * after the last hit.
	 */
	private void searchMatches(boolean forward, char[] searchString, int dataLength) {
		boolean ignoreCase = true;
		TextBuffer textBuffer = this.getTextView().textBuffer;
		int lastPosition = 0;
		int minimumInterval = 0;

		try {
			lastPosition = dragOffset;
			// The 1 MB refresh interval counts from the resume point, not from 0.
			minimumInterval = lastPosition;
			while (true) {
				if (busy) return;
				int findIndex = -1;
				if (((lastPosition >= textBuffer.size()) || (!forward && lastPosition <= 0))) {
					postMessage(MessageCode.WM_VIEW_FIND_RESULT);
					break;
				}
				if (forward) {
					findIndex = TEzViewText.findForwardInView(textBuffer, lastPosition, searchString, ignoreCase, getTextView().getFindOptions());
				} else {
					// Starts length + 1 before lastPosition so the hit found last is skipped.
					findIndex = TEzViewText.findBackwardInView(textBuffer, lastPosition - searchString.length - 1, searchString, ignoreCase, getTextView().getFindOptions());
				}

				int currentInterval = 0;
				if (findIndex >= 0) {
					if (forward) {
						currentInterval = findIndex + searchString.length - minimumInterval;
						lastPosition = findIndex + searchString.length;
					} else {
						currentInterval = dataLength - findIndex - minimumInterval;
						lastPosition = findIndex;
					}
					String fileName = "";
					synchronized (TEzViewText.class) {
						getResultPanel().addResult(fileName, null, findIndex, null, textBuffer.size(), false);
					}

					// refresh the result list after every 1 MB of scanned text
					if (currentInterval >= 1024 * 1024) {
						postMessage(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
						minimumInterval = lastPosition;
					}
				} else {
					postMessage(MessageCode.WM_VIEW_FIND_RESULT);
					break;
				}
			}
		} finally {
			// Runs on a busy return or an exception too, so the next call resumes where this one
			// stopped.
			dragOffset = lastPosition;
			
		}
	}

	private void updatePageState() {
		if (this.getTextView() == null) return;
		try {
			if (!getTextView().isLoaded()) return;

			// The position is saved only when the text has more lines than one page and a page
			// holds over 10 lines. For example 500 lines with 30 per page.
			if (getTextView().getCount() > getTextView().getPageLine() && getTextView().getPageLine() > 10) {
				getTextView().updatePageInfo();
				// +1 so the page can be compared with getInfo_PageMax. Page 9 with a max of 10
				// gives 10 == 10, the last page.
				int value = getTextView().getInfo_Page() + 1;
				int pageCount = getTextView().getInfo_PageMax();
				int number = getTextView().getPos_byFileName();
				// On the last page the full text size is saved instead of the file position.
				if (value == pageCount && pageCount > 1 && this.getTextView().getPageLine() > 3 ) {
					number = getTextView().textBuffer.size();
				}

				// The recent list is updated only when saveReadPosition reports a save.
				if (MyApp.controller.openText(getTextView(), number)) {
					MyApp.controller.updateRecentList(getBaseContext(), this.getCurrentFileName(), true);
				}
			}
		} catch (Exception ignored) {
		}
	}

	private void showQuickMenu() {
		try {
			closeAllViews();

			// The dialog is created once and reused for later menus.
			if (dialog == null) {
				dialog = new PdfViewDialog(this, new GravityDialog.DialogCallbacks() {
					
	                @Override
					public void onClosing() {
	                	super.onClosing();
	                    // The menu dialog reference is cleared as closing starts.
	                    setMenuDialog(actViewText.this , null);
	                    setMenuButtonEnabled(actViewText.this,true);
	                }

	                @Override
					public void onClosed() {
	                	super.onClosed();

	                    setMenuButtonEnabled(actViewText.this,false);
	                    updateNavigationButtonsOf(actViewText.this, actViewText.this.isReaderLoading());
	                    refreshTtsButton();
	                }
	                
	                @Override
	                public void onViewUpdated(View view) {
	                	super.onViewUpdated(view);
	                	btnQuickMenu_TTS_OptionClick(view);
	                }
	                
	                @Override
	                public void onViewBound(View view) {
	                	super.onViewBound(view);
	                	// lastSpeakTime is reset to 0 before TTS is stopped.
	                	getSettings(actViewText.this).lastSpeakTime = 0L;
	                	stopTtsPlayback(actViewText.this);
	                	btnQuickMenu_TTSClick(view);
	                }
	                
	                @Override
	                public void onViewReset(View view) {
	                	super.onViewReset(view);
	                	try {
	                		// When TTS is idle, it either shows the TTS dialog or stops scrolling
	                		// while loading, resets the layout and starts the engine. When
	                		// playing, or on any exception, it pauses.
	                		if (!getSettings(actViewText.this).isPlaying()) {
	                            if (MyApp.controller.isTtsDialogRequired()) {
		                            handleView(actViewText.this, view);        	
	        			    		return;
	    			    		}
	    			    		initHandlerFrom(actViewText.this);
	    			    		
	    			    		if (isReaderLoading()){
			                		textViewOf(actViewText.this).stopAllScroll();
			                	}
	    			    		resetLayout(actViewText.this);
	    			    		getSettings(actViewText.this).startEngine(getBaseContext(),MyApp.controller.isTtsAutoStart());
	    			    		return;
	                		} else
	                		{
	                			btnQuickMenu_TTS_PauseClick(view);
	                		}
	                		
						} catch (Exception e) {
							btnQuickMenu_TTS_PauseClick(view);
						}                	                	
	                }

					@Override
					public void onItemSelected(View view) {
						super.onItemSelected(view);
						btnOptionClick(view);
					}

	                @Override
					public void onViewHidden(View view) {
	                	btnControl_TTS_PlayPrevClick(view);
	                }
	                
	                @Override
					public void onViewFocused(View view) {
	                	btnControl_TTS_PosRestoreClick(view);
	                }
	                
	                @Override
					public void onViewShown(View view) {
	                	btnControl_TTS_PlayNextClick(view);
	                }
	                
	                @Override
					public void onViewCleared(View view) {
	                	handleView(actViewText.this,view);
	                }

	                @Override
					public void onViewDetached(View view) {
						super.onViewDetached(view);
	                	btnQuickMenu_AutoScroll_OptionClick(view);
					}
					
	                @Override
					public void onViewAttached(View view) {
						super.onViewAttached(view);
	                	btnQuickMenu_AutoScrollClick(view);
					}
					
					
	            });
			}
        	dialog.showMenu();

		} catch (Exception ignored) {
		}
	}

	static void stopTtsPlayback(actViewText activity) {
		activity.stopTts();
	}

	static void dispatchViewAction(actViewText activity, View view) {
		activity.handleViewAction(view);
	}

	private ViewGroup baseLayout;
	private final PageType pageType = PageType.TEXT;
	private List itemList;
	private BannerAdManager bannerAdManager;
	private IntentLauncher bookInfoLauncher;
    private boolean isActive = false;
	private int autoScrollStep;
	private PageInfo pageInfo;
	private List entryList;
	private String initialTitle;
	private int repeatCount;
    private OneShotFlags oneShotFlags;
	private PausableTaskQueue taskQueue;
	private int lastPage;
	private int lastLine;

	// 뷰어 클릭 시 최근 클릭 시간
	private long lastTapTime = 0L;
	private ReaderState readerState;

	private boolean layoutChanged;
	private boolean restartPending;

	private boolean openTextFile(String arg, boolean arg2) {
		return openFile(arg, ContentType.TEXT, arg2);
	}

	private boolean setVerticalMode2(boolean arg) {
		return handleBackPressed(arg, true);
	}

	/**
	 * Created lazily on first use and cached, so every caller gets the same listener instance.
	 */
	private SettingsPager.Listener getPageSettingsListener() {
		if (pageSettingsListener == null) {
			pageSettingsListener = new SettingsPager.Listener() {

				@Override
				public AppCompatActivity getActivity() {
					return actViewText.this;
				}

				@Override
				public void onDismiss() {
					try {
						onNoActionClick(null);
						redrawTextLayoutOf(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onPageOptionChanged() {
					try {
						if (textViewOf(actViewText.this) != null) {
							textViewOf(actViewText.this).setPagePrevLine(MyApp.controller.isPagePrevLine());
							textViewOf(actViewText.this).setPageSkipBlankLine(MyApp.controller.isSkipBlankLine());
							// With move preview off, the pager content is hidden right after the
							// page options are applied.
							if (!MyApp.controller.isPageMovePreview())
								getTextPager(actViewText.this).hideContent();
						}
					} catch (Exception ex) {
					}
				}

				@Override
				public void onIndentChanged() {
					runSafelyOf(actViewText.this, this::refreshIndent);
				}

				private void refreshIndent() {
					try {
						onResumeUi(actViewText.this);

						textViewOf(actViewText.this).advanceRowSafely();
						textViewOf(actViewText.this).setIndentSize(MyApp.controller.getIndentSize());
						textViewOf(actViewText.this).setTrimLeft(MyApp.controller.isTrimLeft());
					} catch (Exception ex) {
					} finally {
						textViewOf(actViewText.this).endUpdate();
						refreshPageView(actViewText.this);
					}
				}

				@Override
				public void onHistoryReset() {
					getDialogLauncher(actViewText.this).resetHistory(actViewText.this);
				}

				@Override
				public void onPageLastCheckChanged() {
					try {
						textViewOf(actViewText.this).setPageLastCheck(MyApp.controller.isPageLastFill());
					} catch (Exception ex) {
					}
				}

				@Override
				public void onSplitLineChanged() {
					// Base view and title view are rebound before the split setting, and the page
					// is refreshed before relayout and resetReader. The split-mode, margin-split
					// and view-direction handlers keep this same order.
					try {
						onResumeUi(actViewText.this);

						textViewOf(actViewText.this).setBaseView(getContentView(actViewText.this));
						textViewOf(actViewText.this).setTextView(titleViewOf(actViewText.this));
						textViewOf(actViewText.this).setSplitLine(MyApp.controller.isSplitLine());
						refreshPageView(actViewText.this);
						textViewOf(actViewText.this).redrawLayout();

						resetReader(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onMarginSplitChanged() {
					runSafelyOf(actViewText.this, this::refreshMarginSplit);
				}

				private void refreshMarginSplit() {
					try {
						onResumeUi(actViewText.this);

						textViewOf(actViewText.this).setBaseView(getContentView(actViewText.this));
						textViewOf(actViewText.this).setTextView(titleViewOf(actViewText.this));
						textViewOf(actViewText.this).setMarginSplit(MyApp.controller.getMarginSplit());
						refreshPageView(actViewText.this);
						textViewOf(actViewText.this).redrawLayout();

						resetReader(actViewText.this);
					} catch (Exception ex) {
					}
				}

				private void refreshLineType() {
					try {
						onResumeUi(actViewText.this);

						// The line type is written only when it differs from the controller; the
						// page is refreshed either way.
						if (textViewOf(actViewText.this).getTextArrange_LineType() != MyApp.controller.getArrangeType()) {
							textViewOf(actViewText.this).setTextArrange_LineType(MyApp.controller.getArrangeType());
						}
					} catch (Exception ex) {
					} finally {
						refreshPageView(actViewText.this);
					}
				}

				@Override
				public void onSplitModeChanged() {
					runSafelyOf(actViewText.this, this::refreshSplitMode);
				}

				private void refreshSplitMode() {
					try {
						onResumeUi(actViewText.this);

						textViewOf(actViewText.this).setBaseView(getContentView(actViewText.this));
						textViewOf(actViewText.this).setTextView(titleViewOf(actViewText.this));
						textViewOf(actViewText.this).setSplitMode(MyApp.controller.getSplitType());
						refreshPageView(actViewText.this);
						textViewOf(actViewText.this).redrawLayout();

						resetReader(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onTextAlignChanged() {
					try {
						onResumeUi(actViewText.this);

						// The alignment is written only when it differs; the finally refresh still
						// runs on every call.
						if (textViewOf(actViewText.this).getTextAlign() != MyApp.controller.getTextAlign()) {
							textViewOf(actViewText.this).setTextAlign(MyApp.controller.getTextAlign());
						}
					} catch (Exception ex) {
					} finally {
						refreshPageView(actViewText.this);
					}
				}

				@Override
				public void onForceLineTypeChanged() {
					runSafelyOf(actViewText.this, this::refreshForceLineType);
				}

				private void refreshForceLineType() {
					try {
						// Nothing is refreshed when the forced line type already matches.
						if (textViewOf(actViewText.this).getTextArrange_ForceLineType() != MyApp.controller.getArrangeForceTypeValue()) {
							textViewOf(actViewText.this).setTextArrange_ForceLineType(MyApp.controller.getArrangeForceTypeValue());
							// Each arrange setting clears the skip flag before redrawTextLayoutOf;
							// the galmuri, HTML tag, language, space and replace handlers follow
							// the same pattern.
							textViewOf(actViewText.this).setSkip(false);
							redrawTextLayoutOf(actViewText.this);
						}
					} catch (Exception ex) {
					}
				}

				@Override
				public void onGalChanged() {
					runSafelyOf(actViewText.this, this::refreshGalmuri);
				}

				private void refreshGalmuri() {
					try {
						textViewOf(actViewText.this).setTextArrange_Gal_Use(MyApp.controller.isGalmuriArrange());
						textViewOf(actViewText.this).setSkip(false);
						redrawTextLayoutOf(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onHtmlTagChanged() {
					runSafelyOf(actViewText.this, this::refreshHtmlTag);
				}

				private void refreshHtmlTag() {
					try {
						textViewOf(actViewText.this).setTextArrange_HtmlTag_Del(MyApp.controller.isHtmlTagArranged());
						textViewOf(actViewText.this).setSkip(false);
						redrawTextLayoutOf(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onLangDeleteChanged(String title) {
					runSafelyOf(actViewText.this, this::refreshLangDelete);
				}

				private void refreshLangDelete() {
					try {
						textViewOf(actViewText.this).setTextArrange_LangDelete(MyApp.controller.getDeleteLang());
						textViewOf(actViewText.this).setSkip(false);
						redrawTextLayoutOf(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onLineTypeChanged() {
					runSafelyOf(actViewText.this, this::refreshLineType);
				}

				@Override
				public void onSpaceDeleteChanged() {
					runSafelyOf(actViewText.this, this::refreshSpaceDelete);
				}

				private void refreshSpaceDelete() {
					try {
						textViewOf(actViewText.this).setTextArrange_Space_Del(MyApp.controller.isArrangeSpaceOn());
						textViewOf(actViewText.this).setSkip(false);
						redrawTextLayoutOf(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onTextReplaceChanged() {
					runSafelyOf(actViewText.this, this::refreshTextReplace);
				}

				private void refreshTextReplace() {
					try {
						textViewOf(actViewText.this).setTextArrange_TextReplace_Use(MyApp.controller.isArrangeReplace());
						textViewOf(actViewText.this).setSkip(false);
						redrawTextLayoutOf(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onTrimLeftChanged() {
					runSafelyOf(actViewText.this, this::refreshIndentAndTrim);
				}

				private void refreshIndentAndTrim() {
					try {
						onResumeUi(actViewText.this);

						textViewOf(actViewText.this).advanceRowSafely();
						textViewOf(actViewText.this).setIndentSize(MyApp.controller.getIndentSize());
						textViewOf(actViewText.this).setTrimLeft(MyApp.controller.isTrimLeft());
					} catch (Exception ex) {
					} finally {
						textViewOf(actViewText.this).endUpdate();
						refreshPageView(actViewText.this);
					}
				}

				@Override
				public void onTrimRightChanged() {
					runSafelyOf(actViewText.this, this::refreshTrimRight);
				}

				private void refreshTrimRight() {
					try {
						onResumeUi(actViewText.this);

						textViewOf(actViewText.this).advanceRowSafely();
						textViewOf(actViewText.this).setTrimRight(MyApp.controller.isTrimRight());
					} catch (Exception ex) {

					} finally {
						textViewOf(actViewText.this).endUpdate();
						refreshPageView(actViewText.this);
					}
				}

				@Override
				public void onViewDirectChanged() {
					try {
						onResumeUi(actViewText.this);

						textViewOf(actViewText.this).setBaseView(getContentView(actViewText.this));
						textViewOf(actViewText.this).setTextView(titleViewOf(actViewText.this));
						textViewOf(actViewText.this).setViewDirect(MyApp.controller.getTextViewRight());
						refreshPageView(actViewText.this);
						textViewOf(actViewText.this).redrawLayout();

						resetReader(actViewText.this);
						// Only the view-direction change also rebinds the pager after the reset.
						getTextPager(actViewText.this).rebind(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onEncodingChanged(TextEncoding encType) {
					try {
						boolean isDecode = textViewOf(actViewText.this).setEncoding(encType);
						// The encoding is saved for the file and the file read again in it (the
						// view's name now carries it) only when setEncoding took the change.
						if (isDecode) {
							MyApp.controller.saveFileEncoding(getBaseContext(), getCurrentFileName(), encType);
							textViewOf(actViewText.this).setSkip(false);
							openFileRequest(getCurrentFileName());
						}
					} catch (Exception ex) {
					}
				}

				@Override
				public TextEncoding getEncodeType() {
					return textViewOf(actViewText.this).getEncodeType();
				}

				@Override
				public String getDocName() {
					return textViewOf(actViewText.this).getDisplayName();
				}
			};
		}
		return pageSettingsListener;
	}


	private void postMessageDelayed(MessageCode what, int delayMillis, String... params) {
		// Posts through the handler after delayMillis; postMessage is the same call with no
		// delay.
		AppUtils.sendFileMessageDelayed(getHandler(), what.getCode(), delayMillis, params);
	}

	private void showSettingsDialog() {
		try {
			closeAllViews();
			SwitchSettingsDialog dialog = new SwitchSettingsDialog(this, new GravityDialog.DialogCallbacks());
			// The dialog is built and shown after closeAllViews runs.
			dialog.show();
		} catch (Exception ex) {
		}
	}

	private void previousPage(View arg2) {
		// No lower bound is checked here; any range handling is left to setPageFromSeek.
		setPageFromSeek(getCurrentPage() - 1);
	}

	static void pauseTtsIfPlayingOf(actViewText act) {
		act.pauseTtsIfPlaying();
	}

	static void openSearchDialog(actViewText act, View v) {
		act.showViewerSettingsDialog(v);
	}

	/**
	 * Returns false both when no text view exists and when setting the page throws.
	 */
	private boolean gotoPage(int pageIndex) {
		try {
			if (getTextView() == null) return false;

			getTextView().setPage(pageIndex);
			return true;
		} catch(Exception ex) {
			return false;
		}
	}

	private void handleBackKey() {
		TabCloseMode mode = MyApp.controller.getBackKeyFile();
		long currentTime = System.currentTimeMillis();

		switch (mode) {
			case CLOSE:
				saveReadPosition();
				break;

			case CONFIRM:
				showExitDialog(ReaderState.VIEW_EXIT);
				break;

			// A second press within 300 ms of the first saves the position. The stamp is reset to
			// 0 so a third quick press starts a new pair instead of firing again.
			case DOUBLE_TAB: {
				long timeDiff = currentTime - lastTapTime;

				if (timeDiff < 300L) {
					lastTapTime = 0;
					saveReadPosition();
				} else {
					lastTapTime = currentTime;
				}
				break;
			}
			default:
				// 처리하지 않음
				break;
		}
	}

	/**
	 * Fallback chain: the view's own background, then the configured back color, then the accent
	 * color, then opaque black. A result of 0 counts as unset, so a fully transparent color is
	 * never returned.
	 */
	private int resolveBackgroundColor() {
		backgroundColor = 0;

		try {
			if (getTextView() != null)
				backgroundColor = getTextView().getBackColorInt();
			else
			 	throw new RuntimeException();

		} catch (Exception ex) {
			try {
				backgroundColor = Color.parseColor(MyApp.controller.getBackColor());
			} catch (Exception ex2) {
			}
		}

		if (backgroundColor == 0)
			backgroundColor = MyApp.controller.getAccentColor(actViewText.this);
		if (backgroundColor == 0)
			backgroundColor = 0xff000000;

		return backgroundColor;
	}

	/**
	 * Computes the slider position as a percentage with two decimals. For example, zero-based page
	 * 4 of 20 shows as page 5 and gives 25%. If a text offset is known, offset 3000 in a
	 * 12000-character buffer also gives 25.00. With no pages (total below 1) the percent stays 0.
	 */
	private void showPageSlider(View arg2) {
		try {
			searchAgain();

			if (getTextView() == null) return;

			// The view's page index is zero-based; the panel shows it one-based.
			final int page = getTextView().getInfo_Page() + 1;
			final int total = getTextView().getInfo_PageMax();
			float percent = 0f;

			int picker = getTextView().getTextOffset(-1);
			int fileSize = getTextView().getFileBufLen();

			if (total >= 1) {
				percent = page * 100.0f / total;
				if (percent >= 100f) percent = 100f;

				// On any page but the last, the text offset is preferred over the page ratio when
				// both offset and buffer length are valid. The last page keeps exactly 100 so the
				// slider reaches the end.
				if (percent != 100f && picker >= 0 && fileSize > 0)
					percent = (picker * 100.0f) / fileSize;
				try {
					// Rounded through a locale-neutral format so parsing back never fails on a decimal comma
					percent = Float.parseFloat(String.format(Locale.US, "%.2f", percent));
				} catch (Exception ex) {
					// If the rounding fails, the slider falls back to 0 rather than an unrounded
					// value.
					percent = 0f;
				}
			}

			ZoomPanel.showPanel(actViewText.this, getToolbarContainer(), percent, page, total, true, new TextZoomListener(actViewText.this, fileSize));
		} catch (Exception e) {
		}
	}


	private void postMessage(MessageCode what, String... params) {
		AppUtils.sendFileMessageDelayed(getHandler(), what.getCode(), 0L, params);
	}


	private void updateMenuVisibility() {
		boolean isReady = isReaderLoading();
		boolean isSpeaking = ttsController.isSpeaking();
		// Full menu state is refreshed only while speech is actively playing or the reader is
		// loading; otherwise only the sync icon is cleared.
		boolean visibility = (isSpeaking && ttsController.isSpeakingNow()) || isReady;

		if (visibility) {
			updateSyncIcon(dialog == null);
			setAutoScrollIcon(isReaderLoading());
			updateTtsButton(TtsManager.getState());
		} else {
			updateSyncIcon(false);
		}
	}


	static void setIconEnabledOf(actViewText act, ImageView image, boolean pressed) {
		act.setIconEnabled(image, pressed);
	}

	static void showPageSettingsDialogOf(actViewText act, View v) {
		act.showPageSettingsDialog(v);
	}

	private void registerTimeReceiver() {
		// Detaches screenReceiver and releases the Bluetooth media keys unless the keep option is
		// set.
		try {
			ConnectCounter.detach(getBaseContext(), screenReceiver);

			if (MyApp.controller.isBtKeep() == false) saveViewType();
		} catch (Exception ex) {
		}
	}

	private void saveViewType() {
		BluetoothMediaKeys.releaseIfIdle(viewType);
	}

	private ViewAlphaHelper.ViewActions createQuickMenuListener() {
		return new ViewAlphaHelper.ViewActions() {
			@Override
			public void onAttach(View view) {
				actViewText.this.btnQuickMenu_AutoScrollClick(view);
			}

			@Override
			public void onDetach(View view) {
				actViewText.this.btnQuickMenu_AutoScroll_OptionClick(view);
			}

			@Override
			public boolean isEnabledFor(View itemView) {
				actViewText.handleViewClick2(actViewText.this, itemView);
				return true;
			}

			@Override
			public void onShowView(View view) {
				actViewText.this.btnQuickMenu_TTSClick(view);
			}

			@Override
			public void onHideView(View view) {
				actViewText.this.btnQuickMenu_TTS_OptionClick(view);
			}

			@Override
			public void onUpdateView(View view) {
				actViewText.this.btnQuickMenu_TTS_PauseClick(view);
			}


			@Override
			public void onSelectView(View view) {
				actViewText.this.btnControl_TTS_PlayCurClick(view);
			}

			@Override
			public void onDeselectView(View view) {
				actViewText.this.btnControl_TTS_PlayNextClick(view);
			}

			@Override
			public void onFocusView(View view) {
				actViewText.this.btnControl_TTS_PlayPrevClick(view);
			}

			@Override
			public void onBlurView(View view) {
				actViewText.this.btnControl_TTS_PosRestoreClick(view);
			}

			@Override
			public void onResetView(View view) {
				actViewText.this.btnControl_TTS_TimerClick(view);
			}
		};
	}

	private void createNewText(View arg2) {
		try {
			if (getTextView() == null) return;
			// Reopens the first segment of the current file as a fresh record. History is cleared,
			// the record is starred, and both minimum and current page are reset to 0.
			FileRecord fileInfo = FileRecord.parse(getCurrentFileName());
			if (fileInfo != null) {
				final String filePath = fileInfo.getFirstSegment();
				fileInfo.clearAll();
				fileInfo.reload(filePath);
				fileInfo.setStarred(true);
				fileInfo.setMinPage(0);
				fileInfo.setCurrentPage(0);

				openLink(fileInfo.toString(), ContentType.AUTO);
			}
		} catch (Exception ex) {
		}
	}

	static void refreshColors(actViewText act) {
		act.applyColors();
	}

	static boolean showSyncMenuOf(actViewText act, View v) {
		return act.showSyncMenu(v);
	}

	// Receives time-tick and battery broadcasts
	private BroadcastReceiver createTimeReceiver() {
		try {
			return new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Broadcasts without an intent or an action are ignored before any state is
					// touched.
					if (intent == null) return;

					try {
						String action = intent.getAction();
						if (action == null) return;

						ConnectCounter.handle(getBaseContext(), intent);

						// Computed once per broadcast, so the keep-screen decision and the state
						// refresh agree on whether reading or speech is active.
						boolean isReady = isReaderLoading() || TtsManager.getState() == SpeechState.PLAY;
						if (isReady)
							MyApp.controller.refreshState();

						// Matched with contains rather than equals, so any action string embedding
						// these names also triggers the branch.
						if (action.contains(Intent.ACTION_TIME_TICK)) {
							updateStatusTextOf(actViewText.this);
							MyApp.controller.checkKeepScreen(actViewText.this, getContentView(actViewText.this), getWakeLock(actViewText.this), isReady);
							syncUploadIfNeededOf(actViewText.this);
							MyApp.controller.checkIdleTimeout(actViewText.this);
						} else if (action.contains(Intent.ACTION_BATTERY_CHANGED)) {
							updateStatusTextOf(actViewText.this);
							MyApp.controller.onBatteryChanged(actViewText.this, intent);
						}
					} catch (Exception ex) {
					}
				}
			};
		} catch (Exception ex) {
		}
		return null;
	}

	private void stopCallStateMonitor() {
		try {
			// The field takes whatever stop returns, so the stored monitor always reflects the
			// stop result.
			callStateWatch = CallStateMonitor.stop(this, callStateWatch);
		} catch (Exception ex) {
		}
	}

	private TextView findTitleView() {
		return (TextView) findViewById(R.id.tvViewTextTitle);
	}

	/**
	 * Turns case-insensitive search off and clears old results so the next search uses the new
	 * setting; onPositiveClick is the mirror that turns it on.
	 */
	private void onNegativeClick(DialogInterface dialog, int which) {
		getResultPanel().ignoreCase = false;
		getResultPanel().clearResults();
		updateStatusText();
	}

	/**
	 * Showing the panel binds the page-number click, refreshes the page display, and re-seeks to
	 * the current page. Hiding it runs searchAgain instead. Bookmarks refresh in both cases, but
	 * only when the panel exists.
	 */
	private void setLayoutMode(boolean show) {
		try {
			getToolbarHolder().refreshLists();
			updateToolbarIcons();
			AppUtils.showView(getToolbarHolder().getRootView());

			ViewGroup panel = getToolbarContainer();
			if (panel != null) {
				updateSyncIcon(show);
				ZoomPanel.hidePanel(this, panel);

				if (show) {
					TextView pageText = (TextView) findViewById(R.id.tvPageOnViewText);
					if (pageText != null)
						pageText.setOnClickListener(this::onNextClick);

					updatePageDisplay();
					clearSelection();
					AppUtils.showView(panel);
					try {
						if (getTextView() != null)
							setPageFromSeek(getCurrentPage());
					} catch (Exception ex) { }
				} else {
					AppUtils.hideView(panel);
					searchAgain();
				}

				refreshBookmarks();
			}
		} catch (Exception ex) {
		}
	}

	static void updateFileTitle(
			actViewText act,
			String title,
			String fileName,
			boolean lightTheme) {
		act.applyColorsIfNeeded(title, fileName, lightTheme);
	}

	static void openFileByMode(actViewText act, String filePath, ContentType openMode) {
		act.openLink(filePath, openMode);
	}

	/**
	 * The receiver is detached first (via registerTimeReceiver) and then attached again, so
	 * repeated calls never leave it registered twice. Battery state is then refreshed with a null
	 * intent before the reader loads.
	 */
	private void registerAll() {
		try {
			registerTimeReceiver();

			ConnectCounter.attach(getApplicationContext(), screenReceiver);

			checkSleepTimer();
			MyApp.controller.onBatteryChanged(this, null);

			loadReader(true);
		} catch (Exception ex) {
		}
	}

	private int getWholeScopeLabelResId() {
		return isZipBook() ? 2131821023 : 2131821017;
	}

	private void onPositiveClick(DialogInterface dialog, int which) {
		getResultPanel().ignoreCase = true;
		getResultPanel().clearResults();

		updateStatusText();
	}

	/**
	 * When auto paging is available, the auto-scroll panel shows by default. If the auto-scroll
	 * button is off or the reader is not loading, that panel hides and the other panel shows only
	 * when TTS control is enabled and speech is possible or playing.
	 */
	private void updateNavigationButtons() {
		if (isAutoPagingAvailable() == false) {
			setupAll();
			updateMenuVisibility();
		} else {
			boolean isPlayControl = MyApp.controller.isTtsControlButton();
			boolean isAutoScrollControl = true;
			boolean isNextControl = false;

			if (isPlayControl)
				isPlayControl = ttsController.isSpeakable() || ttsController.isPlaying();

			if (!MyApp.controller.isAutoScrollButtonOn() || !isReaderLoading()) {
				isNextControl = isPlayControl;
				isAutoScrollControl = false;
			}

			AppUtils.toggleGone(findPanelA(), isNextControl);
			AppUtils.toggleGone(findNavPanel(), isAutoScrollControl);

			updateBookmarkIcon();
		}
	}

	static void updateToolbarIconsOf(actViewText act) {
		act.updateToolbarIcons();
	}

	static void clearPageCache(actViewText act) {
		act.refreshPageState();
	}
    private Timer autoTimer;
    private boolean haveMoved;

    /**
     * Runs the given shortcut action.
     *
     * @param defaultAction  The shortcut action to run
     * @param externalAction The media key action, used for TTS play, pause and toggle
     * @param fallbackMove   When true, page moves ignore the configured skip amount
     * @return true if the action was handled, false otherwise
     */
    private boolean dispatchAction(ShortcutAction defaultAction, MediaKeyAction externalAction, boolean fallbackMove) {

        if (defaultAction == ShortcutAction.TTS) {

            // When play-toggle is enabled, every TTS key acts as a toggle. PLAY and PAUSE are
            // replaced before the branches below run.
            if (MyApp.prefs.isPlayToggleEnabled()) {

                externalAction = MediaKeyAction.PLAY_TOGGLE;
            }
            if(externalAction == MediaKeyAction.PLAY) {

                startReading(false);

            } else if (externalAction == MediaKeyAction.PAUSE) {

                pauseTtsIfPlaying();

            } else if(!ttsController.isPlaying()) {

                openCurrent(false);

            } else {

                togglePauseTts();
            }
        } else if (defaultAction == ShortcutAction.AUTO_SCROLL) {

            btnQuickMenu_AutoScrollClick(null);

        } else if (defaultAction == ShortcutAction.PAGE_PREV) {

            if (getTextView() != null) {

                // fallbackMove forces a skip amount of 0, which gives a whole-page move. A
                // positive amount seeks TTS instead, so a skip amount of 3 calls seekTts(-3) here
                // and seekTts(3) for PAGE_NEXT.
                final int skipAmount = fallbackMove ? 0 : MyApp.prefs.getSkipAmount();

                // A negative configured amount is handled the same as 0.
                if (skipAmount <= 0 ) {

                    // The page is reset before TTS is stopped. The first argument of
                    // stopTtsAndReset is false here and true for PAGE_NEXT; nothing else differs.
                    getTextView().resetPageLayout();
                    stopTtsAndReset(false, true);

                } else {

                    seekTts(-skipAmount);
                }
            }
        } else if (defaultAction == ShortcutAction.PAGE_NEXT) {

            if (getTextView() != null) {

                final int skipAmount = fallbackMove ? 0 : MyApp.prefs.getSkipAmount();

                if (skipAmount <= 0 ) {

                    getTextView().resetPageLayout();
                    stopTtsAndReset(true, true);

                } else {

                    seekTts(skipAmount);
                }
            }

        } else if (defaultAction == ShortcutAction.FILE_PREV) {

            setScrollLock(false);

        } else if (defaultAction == ShortcutAction.FILE_NEXT) {

            setScrollLock(true);

        } else if (defaultAction == ShortcutAction.SPEED_FAST) {

            prevPageAction();

        } else if (defaultAction == ShortcutAction.SPEED_SLOW) {

            nextPageAction();

        } else {

            // Unlisted actions return false so the caller can handle the key itself.
            return false;
        }

        return true;
    }

    /**
     * Hides the keyboard and closes open views; when triggered by a key it also
     * cancels a running load or stops TTS playback.
     *
     * @param fromKey  Whether loading and TTS playback are also stopped
     * @param fromDrag Passed on to closeViews
     * @return true if back was handled, false otherwise
     */
    private boolean handleBackPressed(boolean fromKey, boolean fromDrag) {

        try {

            AppUtils.hideKeyboardForView(getCurrentFocus());

            // Each back press does only one thing. It closes open views first, then a running
            // load, then TTS playback.
            if (closeViews(false, fromDrag)) {

                return true;
            }

            // Only key-driven back presses cancel loading or stop speech. onCloseView passes
            // false, so closing a view never ends playback.
            if (fromKey) {

                if (isReaderLoading()) {

                    getTextView().setLoading(false);

                    return true;
                }

                if (ttsController.isPlaying()) {

                    sendTtsAction(MessageCode.TTS_SPEAK_STOP);

                    return true;
                }
            }

            return false;

        } catch (Exception ignored) { }

        // Any exception counts as not handled.
        return false;
    }

    /**
     * Picks one of two resource ids depending on isZipBook().
     */
    private int getCurrentScopeLabelResId() {

        return isZipBook() ? 2131821024 : 2131821018;
    }

    /**
     * Opens the given entry through the file browser cache.
     *
     * @param n      The entry name taken from the current file record
     * @param dialog The dialog that was clicked
     * @param which  The button that was clicked
     */
    private void confirmAction(String n, final DialogInterface dialog, final int which) {

        FileBrowser.getCache().openWithCallback(this, getHandler(), new AutoCallback(this), n);
    }

    /**
     * Updates the panels for the auto-scroll state and applies the text view's background color.
     *
     * @param paging Not used.
     */
    private void startAutoScroll(boolean paging) {

        try {
            // When auto paging is unavailable, setupAll runs and the background is left unchanged.
            if (!isAutoPagingAvailable()) {

                setupAll();

                return;
            }

            // With auto-scroll disabled, the top panel is hidden and the background is not
            // reapplied.
            if (!MyApp.prefs.isAutoScrollEnabled()) {

                hideTopPanel();

                return;

            } else {

                refreshMenu();
            }
            getPreviewPanel().applyBackground(getBaseContext(), getTextView().getBackColor_Real());

        } catch (Exception ignored) { }
    }

    /**
     * Calls updateBookmarkIcon on the given instance.
     *
     * @param text The actViewText instance to refresh
     */
    static void updateBookmarkIconOf(actViewText text) {

        text.updateBookmarkIcon();
    }

    static void applyPageIndex(actViewText text, int value) {

        text.requestPage(value);
    }

    /**
     * Shows the pending dialog if one is due.
     *
     * @return true if it was shown, false otherwise
     */
    private boolean showPendingDialog() {

        if (MyApp.prefs.canShowAd()) {

            MyApp.prefs.showAd(this);

            return true;
        }

        return false;
    }

    private boolean closeAllViews() {

        return closeAllViews(false);
    }

    /**
     * Resolves the local path of the current file.
     * While synchronization is running the path is stored as the sync message instead,
     * the last action time is updated and an empty string is returned.
     *
     * @return The resolved local path, or an empty string.
     */
    private String loadCurrentText() {

        String fileName = "";

        try {

            // The sync message is cleared on every call, so a path from an earlier sync is never
            // left behind.
            SyncManager.lastMessage = "";

            // Without a text view, no path is resolved and the result is an empty string.
            String fn = getTextView() == null ? "" : SyncManager.resolveLocal(getBaseContext(), getCurrentFileName());

            // During sync, the path is handed over through SyncManager.lastMessage and this method
            // returns an empty string. saveReadPosition then saves that empty string.
            if(SyncManager.running) {

                actViewText.lastActionTime = System.currentTimeMillis();

                SyncManager.lastMessage = fn;

            } else {

                fileName = fn;
            }
            return fileName;

        } catch (Exception ignored) { }

        return fileName;
    }

    /**
     * Handles keyboard key interactions in the search text field.
     * Specifically listens for the ENTER (Action Up) key to trigger the search forward action.
     *
     * @param view  The view that initiated the key event (the EditText).
     * @param index The keyCode of the key being pressed.
     * @param event The key event details.
     * @return true if the ENTER key was consumed, false otherwise.
     */
    private boolean onFindKeyPressed(View view, int index, KeyEvent event) {

        // Only ACTION_UP is handled, so one Enter press searches once rather than on both key down
        // and key up. A null event is not consumed.
        if ((event != null) && (event.getAction() == KeyEvent.ACTION_UP)) {

            switch (index) {

                case KeyEvent.KEYCODE_ENTER:
                    btnTextFindNextClick(view);
                    return true;
            }
        }
        return false;
    }

    /**
     * Updates the panels for TTS playback and applies the text view's background color.
     */
    private void startTtsPlayback() {

        try {

            // Same early exit as in startAutoScroll, with the menu visibility also refreshed.
            if (!isAutoPagingAvailable()) {

                setupAll();
                updateMenuVisibility();

                return;
            }

            // With speech disabled, the bottom panel is hidden and nothing else is refreshed.
            if (!MyApp.prefs.isSpeechEnabled()) {

                hideBottomPanel();

                return;

            } else {

                updateNavigationButtons();
                refreshMenu();
            }
            getPreviewPanel().applyBackground(this, getTextView().getBackColor_Real());
            updateBookmarkIcon();
            stubUpdate();

        } catch (Exception ignored) { }
    }

    static void applyViewSettings(actViewText actViewText) {

        actViewText.refreshViewState();
    }

    static void refreshPageView(actViewText actViewText) {

        actViewText.applySkip();
    }

    /**
     * Sets the automatic sleep timer for TTS playback based on the current preference value.
     * Calculates the future expiration timestamp based on the current system time.
     * If the timer value is 0, the expiration timestamp is reset to 0 (disabled).
     */
    private void setSleepTimer() {

        try {

            // Minutes are converted to milliseconds, so 30 minutes gives 1,800,000. The long
            // literal makes the product long, which keeps large minute values from overflowing
            // int.
            long duration = MyApp.prefs.getSleepMinutes() * 60000L;

            // Zero or negative minutes turn the sleep timer off. lastSpeakTime holds either 0 or
            // an absolute deadline, such as now + 1,800,000.
            if (duration <= 0) {

                ttsController.lastSpeakTime = 0;

            } else {

                ttsController.lastSpeakTime = System.currentTimeMillis() + duration;
            }
        } catch (Exception ignored) { }
    }

    private boolean closeAllViews(boolean tts) {

        return closeViews(true, tts);
    }

    public static ttsService.TtsCallback getTtsCallback() {

        // The callback is created once and then shared by every instance of this activity, because
        // it is held in a static field.
        if (ttsCallback == null) {

            ttsCallback = new ttsService.TtsCallback() {

                @Override
                public boolean isAvailable() {

                    // The callback reports unavailable unless a text view is the current screen. A
                    // failure while applying the TEXT display condition still reports available.
                    if (!ActivityTracker.isViewingText()){

                        return false;
                    }
                    try {

                        app.viewer.TtsController.isVoiceSupported(DisplayCondition.TEXT);

                    } catch (Exception ignored) { }

                    return true;
                }

                @Override
                public String getText() {

                    return getLastText();
                }
            };
        }

        return ttsCallback;
    }

    /**
     * Shows the touch view options unless touch is locked or the text view is busy.
     */
    private void onTouchViewOption(View v) {

        try {

            // Any of these states leaves the option message unshown. An exception thrown during
            // the checks skips the remaining checks and the message is still shown.
            if (MyApp.prefs.isTouchLocked()) { return; }

            if ((getTextView() == null) || getTextView().isDrawingLocked()) { return; }

            if ((getTextView() == null) || getTextView().isEmptyPage()) { return; }

            if ((getTextView() == null) || getTextView().isSelectionActive()) { return; }

        } catch (Exception ignored) { }

        postMessageDelayed(MessageCode.WM_TOUCH_VIEW_OPTION, 0);
    }

    /**
     * Shows the TTS navigation buttons when TTS is speakable, playing or enabled;
     * otherwise updates the navigation buttons only.
     */
    private void updateTtsDisplay() {

        try {

            // The plain navigation buttons are shown only when TTS is not speakable, not playing
            // and not enabled. Any one of these shows the TTS buttons instead.
            if (!ttsController.isSpeakable() && !ttsController.isPlaying() && !MyApp.prefs.isSpeechEnabled()) {

                updateNavigationButtons();

                return;
            }

            showNavButtons(TtsController.isFinishingFlag(ttsController));

        } catch (Exception ignored) { }
    }

    static void showMessage(actViewText actViewText, String string) {

        actViewText.showNotice(string);
    }

    static boolean hasLoadedTextOf(actViewText actViewText) {

        return actViewText.hasLoadedText();
    }

    /**
     * Checks if the sleep timer has expired; if so, stops TTS playback and shows the pending dialog.
     * Stops or starts the update timer depending on the timer value and saves the timer value.
     */
    private void checkSleepTimer() {

        try {

            // The deadline has passed. It is reset to 0 first, so every later check in this
            // method, and the value saved below, treat the sleep timer as off.
            if (ttsController.lastSpeakTime > 0 && ttsController.lastSpeakTime <= System.currentTimeMillis()) {

                ttsController.lastSpeakTime = 0;

                stopUpdateTimer();
                sendTtsAction(MessageCode.TTS_SPEAK_STOP);

                showPendingDialog();
            }

            // With no deadline, or an expired one, the periodic timer is stopped, so nothing keeps
            // ticking.
            if (ttsController.lastSpeakTime <= 0) {

                stopUpdateTimer();
            }

            updateBookmarkIcon();

            // The saved value is the deadline in epoch milliseconds, or 0 after expiry or when no
            // timer is set.
            MyApp.prefs.setSleepTimerEnd(this, ttsController.lastSpeakTime);

            // startUpdateTimer only creates a Timer when the field is null, so calling it again
            // while a timer is running does not start a second one.
            if (ttsController.lastSpeakTime > 0) {

                startUpdateTimer();
            }

        } catch (Exception ignored) { }
    }

    private GestureSetting createDefaultHandler(Context context) {

        return new GestureSetting() {};
    }

    private boolean showFindDialog(View view) {

        try {

            new FontSizeDialog(this, new TextDialogCallback(this)).show();

        } catch (Exception ignored) { }

        return false;
    }

    /**
     * Sets the visibility of the ad view.
     */
    private void setBottomBarVisible(boolean visible) {

        AppUtils.toggleGone(findViewById(R.id.image_view_adView), visible);
    }

    static boolean saveReadPositionIfOpenOf(actViewText actViewText) {

        return actViewText.saveReadPositionIfOpen();
    }

    static void runSafelyOf(actViewText actViewText, Runnable runnable) {

        actViewText.runSafely(runnable);
    }

    /**
     * Opens the current file for TTS if nothing is playing, then restarts the sleep timer.
     */
    private void resetSleepTimer() {

        // A new speech session is opened only when nothing is playing. The deadline is then reset,
        // and checkSleepTimer saves it and starts the update timer.
        if (!ttsController.isPlaying()) {

            openCurrent(false);
        }
        setSleepTimer();
        checkSleepTimer();
    }

    private void onCloseView() {

        try {

            // The cache is cleared only when the directory view is showing at close time.
            if (AppUtils.isVisible(findViewById(R.id.view_directory))) {

                MyApp.prefs.clearCache(getBaseContext());
            }

            AppUtils.hideKeyboardForView(getCurrentFocus());

            initNavButtons(true);

            fileInfo.onContainerAttached(null);

            // Passing false for fromKey limits this call to closing views. A running load and TTS
            // playback are left alone.
            handleBackPressed(false, false);

        } catch (Exception ignored) { }
    }

    /**
     * Returns the search result panel.
     */
    private ResultPanel getResultPanel() {
        return resultPanel;
    }

    private TEzViewText getTextView() {

        // The view lookup is cached. A missing view, or one of another type, leaves the field
        // null, so a later call looks it up again.
        if (textView == null) {

            try {
                textView = (TEzViewText) findViewById(R.id.iv_view);

            } catch (Exception ignored) {

                textView = null;
            }
        }
        return textView;
    }

    private void onClickMenuButton(View view) {

        showContextMenu(view);
    }

    /**
     * Updates the toolbar, quick menu and gesture panel auto-scroll icons,
     * then updates the panels through startAutoScroll.
     *
     * @param b True if auto-scrolling is now active, false otherwise.
     */
    private void setAutoScrollIcon(boolean b) {

        int resource;

        if (b) {

            resource = 2131231488;

        } else {

            resource = 2131231486;
        }

        try {

            if (getToolbarHolder() != null) {

                getToolbarHolder().updateState(ButtonId.BUTTON_AUTO_SCROLL, resource);
            }

            if (dialog != null && dialog.getIconSeven() != null) {

                dialog.getIconSeven().setImageResource(resource);
            }

            final ImageView imageView = ((ImageView) findPanelA().findViewById(R.id.btn_gesture_autoscroll));

            if (imageView != null) {

                imageView.setImageResource(resource);
            }

            // The active flag is passed on only while auto-scroll is enabled; otherwise the panels
            // are updated as if scrolling were off.
            if (MyApp.prefs.isAutoScrollEnabled()) {

                startAutoScroll(b);

            } else {

                startAutoScroll(false);
            }

        } catch (Exception ignored) { }
    }

    /**
     * Sets a periodic timer to check the sleep timer progress and update the UI.
     * The timer runs every 1.5 seconds.
     */
    private void startUpdateTimer() {

        // The timer is only started while the deadline is still ahead. A deadline of 0 or one in
        // the past stops it instead.
        if (ttsController.lastSpeakTime > System.currentTimeMillis()) {

            try {

                // There is only ever one Timer, and repeated calls do not stack schedules.
                if (autoTimer == null) {

                    autoTimer = new Timer();
                    // The task runs on the Timer's own background thread. The first run comes 500
                    // ms after scheduling and then every 1500 ms until stopUpdateTimer cancels it.
                    autoTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            try {

                                // A run that was already queued can still fire after
                                // stopUpdateTimer. Checking the field for null makes such a run do
                                // nothing.
                                if (getAutoTimer(actViewText.this) != null) {

                                    // b stays true when no deadline is set, so the page buttons
                                    // still refresh. With a deadline, the title bar gets an update
                                    // on every tick and the page buttons refresh only once the
                                    // deadline has passed.
                                    boolean b = true;

                                    if (getSettings(actViewText.this).lastSpeakTime > 0) {

                                        b = getSettings(actViewText.this).lastSpeakTime <= System.currentTimeMillis();

                                        sendEvent(actViewText.this, MessageCode.WM_TITLE_BAR_UPDATE_DATE, new String[0]);
                                    }
                                    if (b) {

                                        runOnUiThread(() -> updatePageButtons(actViewText.this));
                                    }
                                }
                            } catch (Exception ignored) {

                                // Any failure inside the tick still refreshes the page buttons.
                                runOnUiThread(() -> updatePageButtons(actViewText.this));
                            }
                        }
                    }
                    , 500
                    , 1500
                    );
                }
            } catch (Exception ignored) { }

        } else {

            stopUpdateTimer();
        }
    }

    static boolean isClosing(actViewText actViewText) { return actViewText.isActive; }

    static boolean isTtsActive(actViewText actViewText) {

        return getSettings(actViewText).isTtsOn() && getSettings(actViewText).isPlaying();
    }

    static boolean handleTouch(actViewText actViewText, android.view.MotionEvent motionEvent, ActionCommand actionCommand, boolean b) { return actViewText.handleTouchAction(motionEvent, actionCommand, b); }

    /**
     * Cancels the update timer, then checks the sleep timer again.
     */
    private void resetTimers() {

        // The timer is stopped first. checkSleepTimer starts it again only if a future deadline is
        // still set.
        stopUpdateTimer();
        checkSleepTimer();
    }

    /**
     * Creates the toolbar panel on first use and builds its buttons.
     */
    private void setupMenu() {

        try {

            // The panel and its listener are created only once, but the buttons are rebuilt on
            // every call.
            if (bookInfo == null) {

                bookInfo = new ToolbarPanel(viewMode, getToolbarContainer(), new HorizontalListView.ItemActionListener() {

                    /**
                     * Handles clicks on toolbar buttons by calling the matching activity method.
                     */
                    @Override
                    public boolean onItemClick(View view, HorizontalListView.ItemAdapter.ItemViewHolder itemViewHolder, int index, CellInfo cellInfo) {

                        try {

                            switch (cellInfo.getType()) {

                                case BUTTON_IMAGE_LIST:
                                    onImageFileListClick(view);
                                    return true;

                                case BUTTON_TITLE_LIST:
                                    onTitleListClick(view);
                                    return true;

                                case BUTTON_FILE_LIST:
                                    onFileListClick(view);
                                    return true;

                                case BUTTON_FOLDER_LIST:
                                    onFolderListClick(view);
                                    return true;

                                case BUTTON_BOOKMARK_LIST:
                                    onBookmark_ListClick(view);
                                    return true;

                                case BUTTON_BOOKMARK_ADD:
                                    onBookmark_AddClick(view);
                                    return true;

                                case BUTTON_SPLIT:
                                    showPageSettingsDialogOf(actViewText.this, view);
                                    return true;

                                // These buttons are consumed without doing anything, so they never
                                // reach the default handler.
                                case BUTTON_ENCODE:
                                case BUTTON_MARGIN:
                                    return true;

                                case BUTTON_FONT:
                                    showViewerSettingsDialogOf(actViewText.this, view);
                                    return true;

                                case BUTTON_COLOR:
                                    showBackgroundDialogOf(actViewText.this, view);
                                    return true;

                                case BUTTON_EFFECT:
                                    showEffectsDialogOf(actViewText.this, view);
                                    return true;

                                case BUTTON_TTS:

                                    // When auto TTS start is on and nothing is playing, the button
                                    // starts through handleView. In all other cases it goes to
                                    // refreshView.
                                    if (MyApp.prefs.isTtsAutoStart() && !getSettings(actViewText.this).isPlaying()) {

                                        handleView(actViewText.this, view);

                                    } else {

                                        refreshView(actViewText.this);
                                    }

                                    return true;

                                case BUTTON_TTS_START:
                                    restartPlaybackOf(actViewText.this);
                                    return true;

                                case BUTTON_AUTO_SCROLL:
                                    showQuickMenuOf(actViewText.this);
                                    return true;

                                case BUTTON_FIND:
                                    onMenu_TextFind(view);
                                    return true;

                                case BUTTON_SYNC_MENU:
                                    showSyncMenuOf(actViewText.this, view);
                                    return true;

                                case BUTTON_FURIGANA:
                                    onMenu_TextFurigana(view);
                                    return true;

                                case BUTTON_SCREEN_BRIGHT:
                                    refreshBookmarks(actViewText.this);
                                    return true;

                                case BUTTON_SCREEN_ROTATE:
                                    onScreenRotateClick(view);
                                    return true;

                                case BUTTON_TOUCH_SETTING:
                                    onTouchSettingClick(view);
                                    return true;

                                default:
                                    break;
                            }
                        } catch (Exception ignored) { }
                        // Unlisted button types, and any exception raised while handling a click,
                        // fall back to the default handling.
                        return super.onItemClick(view, itemViewHolder, index, cellInfo);
                    }

                    /**
                     * Called when a toolbar item is bound to a view holder.
                     * Marks the item's icon as selected depending on the current state.
                     *
                     * @param holder   The view holder of the item
                     * @param position The position of the item
                     * @param listView The cell info of the item
                     * @return The result of the default handling
                     */
                    @Override
                    public boolean onItemBound(HorizontalListView.ItemAdapter.ItemViewHolder holder, int position, CellInfo listView) {
                        try {
                            // Items start out ENABLED. Only whether the final state is SELECTED is
                            // passed on to setIconEnabledOf.
                            ListPanel.ItemState dim = ListPanel.ItemState.ENABLED;

                            if (listView.getType() == ButtonId.BUTTON_IMAGE_LIST) {

                                if (FileBrowser.getProgressDialog().getContentImages(actViewText.this).size() <= 0) {
                                    dim = ListPanel.ItemState.DISABLED;
                                }

                            } else if (listView.getType() == ButtonId.BUTTON_FILE_LIST) {

                                // The file list is disabled unless the root is a ZIP with a
                                // non-empty folder list, or a folder is open.
                                if ((textViewOf(actViewText.this).getRootFileType() != FileType.ZIP || textViewOf(actViewText.this).getFolderListLast().isEmpty()) && !textViewOf(actViewText.this).isFolderOpen()) {
                                    dim = ListPanel.ItemState.DISABLED;
                                }

                            } else if (listView.getType() == ButtonId.BUTTON_EFFECT) {

                                if (isAnyEffectOn() || (MyApp.prefs.getAutoCropMode() != AutoCrop.NONE)) {
                                    dim = ListPanel.ItemState.SELECTED;
                                }

                            } else if (listView.getType() == ButtonId.BUTTON_TTS) {

                                // The TTS button is hidden for non-text files. It is selected only
                                // while TTS is both playing and speaking.
                                if (!FileType.isTextFile(getCurrentFileName())) {
                                    dim = ListPanel.ItemState.HIDE;
                                } else if (getSettings(actViewText.this).isPlaying() && getSettings(actViewText.this).isSpeaking()) {
                                    dim = ListPanel.ItemState.SELECTED;
                                }

                            } else if (listView.getType() == ButtonId.BUTTON_AUTO_SCROLL) {

                                if (textViewOf(actViewText.this).isAutoScrolling()) {
                                    dim = ListPanel.ItemState.SELECTED;
                                }

                            } else if (listView.getType() == ButtonId.BUTTON_FURIGANA) {

                                // When furigana is turned off in preferences, the button is
                                // hidden; otherwise it is selected while furigana is visible.
                                if (MyApp.prefs.isFuriganaEnabled()) {

                                    if (textViewOf(actViewText.this).isFuriganaVisible()) {
                                        dim = ListPanel.ItemState.SELECTED;
                                    }
                                } else {
                                    dim = ListPanel.ItemState.HIDE;
                                }
                            }
                            setIconEnabledOf(actViewText.this, holder.getIconView(), dim == ListPanel.ItemState.SELECTED);

                        } catch (Exception ignored) {
                        }

                        return super.onItemBound(holder, position, listView);
                    }
                });
            }

            bookInfo.buildButtons(this);

        } catch (Exception ignored) { }
    }

    private ViewGroup getToolbarContainer() {

        if (bottomBar == null) {

            bottomBar = (ViewGroup) findViewById(R.id.ll_navi_layout);
        }
        return bottomBar;
    }

    /**
     * Called when a menu dialog is dismissed.
     * Hides the link menu unless the link menu setting is enabled.
     *
     * @param mv_MainCanvasView   The view the menu was shown for.
     * @param dialogInterface The dialog interface that has been dismissed.
     */
    private void onMenuDismissed(View mv_MainCanvasView, DialogInterface dialogInterface) {

        if (!MyApp.prefs.isLinkMenuEnabled()) {

            onHideLinkMenu(mv_MainCanvasView);
        }
    }

    private void refreshTtsButton() {

        updateTtsButton(TtsManager.getState());
    }

    /**
     * Cancels the update timer and clears it.
     */
    private void stopUpdateTimer() {

        // The field is copied and cleared before cancel(), so a tick running at the same moment
        // already sees null and stops acting. The finally block leaves the field null even if
        // cancel() throws.
        Timer timer = this.autoTimer;

        if (timer != null) {

            try {

                this.autoTimer = null;
                timer.cancel();

            } catch (Exception ignored) {

            } finally {

                this.autoTimer = null;
            }
        }
    }

    static ViewGroup getRootLayout(actViewText actViewText) {
 return actViewText.contentGroup; }

    static void syncUploadIfNeededOf(actViewText actViewText) {
        actViewText.syncUploadIfNeeded();
    }

    static void onResumeUi(actViewText actViewText) {
 actViewText.resetSkipState(); }

    /**
     * Closes the TTS session and releases the text view.
     * Cancels loading if the text view is auto-scrolling.
     */
    private void stopTtsAndClose() {

        // Speech is closed only when playing. The text view is released before its auto-scroll
        // state is checked.
        try { if (ttsController.isPlaying()) {

                sendTtsAction(MessageCode.TTS_SPEAK_CLOSE);
            }
            getTextView().release();

            if (getTextView().isAutoScrolling()) {

                getTextView().setLoading(false);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Shows a confirmation dialog for the current file; confirming calls confirmAction.
     */
    private void showConfirmDialog() {

        try {

            final FileRecord fileRecord = FileRecord.parse(getCurrentFileName());
            // Nothing is shown when the current file name does not parse into a record.
            if (fileRecord != null) {

                // The first segment is captured here so the confirm button can open it later. The
                // second button has no listener and only dismisses the dialog.
                final String n = fileRecord.getFirstSegment();
                final String s = MyApp.prefs.getString(getBaseContext(), 2131820832);

                AlertDialog.Builder alert = ThemeUtils.createDialogBuilder(this);
                alert
                        .setTitle(MyApp.prefs.getString(getBaseContext(), 2131820959))
                        .setMessage(s)
                        .setPositiveButton(MyApp.prefs.getString(getBaseContext(), 2131820720), (dialog, which) -> confirmAction(n, dialog, which))
                        .setNegativeButton(MyApp.prefs.getString(getBaseContext(), 2131820715), null);
                ThemeUtils.showDialog(getBaseContext(), alert);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Shows the text menu for the long-clicked view.
     *
     * @param view The view that was long-clicked
     * @return always false
     */
    private boolean onLongClickButton(View view) {

        showTextMenu(view);

        return false;
    }

    /**
     * Updates the TTS icons in the toolbar, quick menu and navigation panel from the given state,
     * updates the panels, the speak icon and the view button, and saves the TTS state.
     *
     * @param state The current state of the TTS manager
     */
    private void updateTtsButton(SpeechState state) {

        try {

            boolean active = state.isActive();
            boolean speaking = state.isSpeaking();

            // When the controller is not playing, the manager's state is ignored and all icons
            // show the stopped state.
            if (!ttsController.isPlaying()) {

                active = false;
                speaking = false;
            }
            int resource;

            if (active) {

                resource = 2131231500;

            } else {

                resource = 2131231501;
            }

            if (getToolbarHolder() != null) {

                getToolbarHolder().updateState(ButtonId.BUTTON_TTS, resource);
            }

            if (dialog != null && dialog.getIconOne() != null) {

                dialog.getIconOne().setImageResource(resource);
            }

            final ImageView btN = ((ImageView) findNavPanel().findViewById(R.id.btn_gesture_stt));

            if (btN != null) {

                btN.setImageResource(resource);
            }

            // The panel decision reads TtsManager's current state again rather than the state
            // passed in.
            if (MyApp.prefs.isSpeechEnabled() && ttsController.isPlaying() && TtsManager.getState().isActive()) {

                startTtsPlayback();

            } else {

                hideBottomPanel();
            }
            setSpeakIcon(speaking);
            // The saved TTS state is true only when playback is both active and speaking.
            MyApp.prefs.setTtsState(this, active && speaking);

            // When auto paging is unavailable, setupAll runs after the panel update, whatever the
            // TTS state.
            if (!isAutoPagingAvailable()) {

                setupAll();
            }
            setupViewButton(active);

        } catch (Exception ignored) { }
    }

    /**
     * Starts a sync task for the current file. Done, the reader opens the file again at the
     * record the sync brought (the synced position). If it fails, the read state is reset,
     * the view is closed and the file is opened again.
     */
    private void reopenFile() {

        // The pro access check runs outside the try block, so exceptions it throws are not
        // swallowed here.
        if (!FeatureGate.ensureProAccess(this)) { return; }

        try {

            if (!FeatureGate.ensureFeatureAccess(this, false)) { return; }

            final String p = getCurrentFileName();

            // An empty file name ends the method without starting a sync.
            if (p.isEmpty()) { return; }

            SyncManager.startSyncTask(this, true, p, new SyncManager.SyncCallback() {

                @Override
                public void onSuccess(String n) {

                    super.onSuccess(n);
                    sendEvent(actViewText.this, MessageCode.WM_FILE_OPEN_REQ_AUTO_THREAD, new String[] { n });
                }

                @Override
                public void onFailure(String n) {

                    // On failure, the read state and the general state are reset and the view is
                    // closed with an error before the same file name is requested again.
                    super.onFailure(n);
                    MyApp.prefs.resetReadState(actViewText.this.getBaseContext());
                    MyApp.prefs.resetState();
                    MyApp.prefs.sendMessage(MessageCode.WM_VIEW_CLOSE_ERROR.getCode(), new String[0]);

                    refreshAll(actViewText.this);
                    com.alvario.easyview.dialog.BaseDialog2.closeAll();
                    applyAutoScroll(actViewText.this, false);

                    sendEvent(actViewText.this, MessageCode.WM_FILE_OPEN_REQ_AUTO_THREAD, new String[] { n });
                }
            });

        } catch (Exception ignored) { }
    }

    static KeyBindings keyBindingsOf(actViewText actViewText) {

        return actViewText.keyBindings;
    }

    static void stopCallStateMonitorOf(actViewText actViewText) {
 actViewText.stopCallStateMonitor(); }

    static void postMessageDelayedOf(actViewText actViewText, MessageCode messageCode, int a, String[] b) { actViewText.postMessageDelayed(messageCode, a, b); }

    /**
     * Saves the resolved local path of the current file.
     */
    private void saveReadPosition() {

        try {

            // loadCurrentText also stamps lastActionTime while sync is running, so during sync the
            // time is stamped twice and an empty string is saved.
            if (SyncManager.running) {

                actViewText.lastActionTime = System.currentTimeMillis();
            }

            final String string = loadCurrentText();
            MyApp.prefs.saveText(this, string);

        } catch (Exception ignored) { }
    }

    private void onAutoScrollClick(View view) {

        showQuickMenu();
    }

    /**
     * Updates the TTS stop icon in the quick menu and navigation panel,
     * stores the speaking state and switches the display mode.
     *
     * @param speaking True if TTS is currently speaking, false otherwise.
     */
    private void setSpeakIcon(boolean speaking) {

        int resource;

        if (speaking) {

            resource = 2131231232;

        } else {

            resource = 2131231233;
        }
        try {

            if (dialog != null && dialog.getIconTwo() != null) {

                dialog.getIconTwo().setImageResource(resource);
            }

            ((ImageView) findNavPanel().findViewById(R.id.btn_gesture_stt_stop)).setImageResource(resource);

            // If the navigation stop button is missing, the exception skips both the ready flag
            // and the display mode switch.
            TtsManager.ready = speaking;
            switchDisplayMode();

        } catch (Exception ignored) { }
    }

    /**
     * Sends a `MessageCode.WM_SYNC_UPLOAD_ONE_FILE` message with the current file name
     * to start the upload of the current file.
     */
    private void uploadCurrentFile() {

        if (!FeatureGate.ensureProAccess(this)) { return; }

        try {

            if (!FeatureGate.ensureFeatureAccess(this, false)) { return; }

            // The upload is requested asynchronously, with the current file name as its only
            // argument.
            MyApp.prefs.sendMessage(MessageCode.WM_SYNC_UPLOAD_ONE_FILE.getCode(), new String[] { getCurrentFileName() });

        } catch (Exception ignored) { }
    }

    static NavigationHistory getDialogLauncher(actViewText actViewText) { return actViewText.dialogLauncher; }

    static void setupMenuAdapter(actViewText actViewText) { actViewText.setupMenu(); }

    static void sendEvent(actViewText actViewText, MessageCode messageCode, String[] a) { actViewText.postMessage(messageCode, a); }

    /**
     * Pauses or resumes TTS playback while it is playing.
     */
    private void togglePauseTts() {

        try { if (!ttsController.isPlaying()) { return; }

            if (ttsController.sessionId == 0) {
                initHandler();
            }

            // Playback pauses while speech is in progress and resumes otherwise. Nothing is sent
            // when not playing.
            if (ttsController.isSpeakingNow()) {

                sendTtsAction(MessageCode.TTS_SPEAK_PAUSE);

            } else {

                sendTtsAction( MessageCode.TTS_SPEAK_RESUME);
            }
        } catch (Exception ignored) { }
    }

    private void showUpgradeDialog() {

        FeatureGate.ensureAccessNotify(this);
    }

    private void showBackColorDialog(View view, View v1) {

        try {

            // Without access, no color dialog is shown.
            if (!FeatureGate.ensureAccess(this)) { return; }

            ThemeDialog4.showWithColorHex(this, getTextView().getBackColor_Real(), new TextSheetCallback(this, view));

        } catch (Exception ignored) { }
    }
    private boolean speakIndexPending;

    /**
     * A null button is ignored. The long-click goes to onLongClickButton.
     */
    private void bindLongClick(View button) {
        if (button == null)
            return;
        try {
            actViewText self = this;
            button.setOnLongClickListener(e -> self.onLongClickButton(e));
        } catch (Exception ex) {
        }
    }

    /**
     * Uploads only after pro access is confirmed, and returns false without uploading otherwise.
     */
    private boolean checkAndUpload() {
        if (!FeatureGate.ensureProAccess(this))
            return false;
        uploadCurrent();
        return true;
    }

    /**
     * These static helpers let code outside this class reach private fields and methods of an
     * instance.
     */
    static FileListView getBookmarkStore(actViewText text) {
        return text.bookmarkStore;
    }

    static void callRefreshView(actViewText text) {
        text.refreshView();
    }

    static void callSetControlsVisible(actViewText text, boolean visible) {
        text.setControlsVisible(visible);
    }

    /**
     * Opens the current file, resuming from the last position only when the app allows it.
     */
    private void syncOpen() {
        openCurrent(MyApp.instance.isOpenAllowed());
    }

    /**
     * Marks the screen busy, refreshes the result count and drops pending tasks in searchTaskQueue so
     * an older load cannot run after a new one is posted.
     */
    private void prepareLoad() {
        try {
            busy = true;
            getResultPanel().notifyDataChanged();
            AppUtils.setText(findViewById(R.id.result_info_text), String.valueOf(getResultPanel().getResultCount()));
            updateNavButtons(busy);
            searchTaskQueue.clearTasks();
        } catch (Exception ex) {
        }
    }

    /**
     * Looks up the section by key "^^" plus its name. Returns false for a null or empty name, for
     * a key not in the section list, or when any step throws. The position changes only on a
     * match.
     */
    private boolean jumpToSection(String sectionName) {
        if (sectionName == null)
            return false;
        if (sectionName.isEmpty())
            return false;
        try {
            String sectionKey = "^^" + sectionName;
            int sectionIndex = getTextView().getSection().getPosition(sectionKey);
            if (sectionIndex >= 0) {
                getTextView().setPos(sectionIndex);
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    private void onNextClick(View view) {
        showSection(true);
    }

    /**
     * A visible group always forces the buttons hidden. The inner try makes a failure while wiring
     * the back image skip only the sync icon, so the bookmark icon and split buttons are still
     * updated.
     */
    private void initNavButtons(boolean isVisible) {
        try {
            if (isGroupVisible())
                isVisible = false;
            try {
                backImageView = findViewById(R.id.title_back_image);
                if (backImageView != null) {
                    actViewText self = this;
                    backImageView.setOnClickListener(e -> self.onAutoScrollClick(e));
                    bindLongClick(backImageView);
                }
                updateSyncIcon(isVisible);
            } catch (Exception ex) {
            }
            updateBookmarkIcon(isVisible);
            updateSplitButtons(true);
        } catch (Exception ex2) {
        }
    }

    private void uploadCurrent() {
        uploadSync(getCurrentFileName());
    }

    static IntentLauncher ttsSettingsLauncherOf(actViewText text) {
        return text.ttsSettingsLauncher;
    }

    static void callHandlePenAction(actViewText text, PenGestureAction action, boolean show, boolean animate) {
        text.handlePenAction(action, show, animate);
    }

    static void callUpdateTitleBar(actViewText text) {
        text.updateTitleBar();
    }

    /**
     * Works as a toggle. If speech is playing, this call stops it, closes the dialog and returns
     * without restarting. Otherwise the TTS limits are pushed before the engine starts, so the new
     * session uses the current length and volume.
     */
    private void openCurrent(boolean resumeLast) {
        try {
            TtsManager.setMaxLength(MyApp.instance.getMaxLength());
            TtsManager.setVolume(MyApp.instance.getTtsVolume());
            initHandler();
            // Any running page animation is stopped before speech starts or stops.
            if (getTextView().isAnimating())
                getTextView().cancelTransition();
            if (ttsController.isPlaying()) {
                sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                if (dialog != null)
                    dialog.close();
                return;
            }
            updatePageDisplay();
            ttsController.ensureEngine(this.getBaseContext());
            ttsController.startEngine(this.getBaseContext(), resumeLast);
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing for a null or empty path. A file type of 1 or lower shows an error. When
     * stringToChars returns null, the method returns with no message.
     */
    private void startLoad(boolean autoPlay) {
        try {
            if (filePath != null && !filePath.isEmpty()) {
                if (format.FileTypes.typeOf(filePath) <= 1) {
                    MessageDispatcher.showResource(this.getBaseContext(), LogFilter.ERROR, R.string.message_error_filetype2);
                    return;
                }

                if (TextBuffer.stringToChars(filePath) == null)
                    return;

                Runnable worker;
                AppUtils.hideKeyboardForView(getCurrentFocus());
                // prepareLoad sets busy and clears the queued font-loader tasks. busy is then
                // reset right away, so the nav buttons are re-enabled before the new task runs.
                prepareLoad();
                busy = false;
                updateNavButtons(false);
                getResultPanel().setListener(new ResultPanel.ResultListener() {
                    @Override
                    public void onSelected(String selected) {
                        super.onSelected(selected);
                        try {
                            refreshPanels(actViewText.this);
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onReset(String selected) {
                        super.onReset(selected);
                        try {
                            showMessage(actViewText.this, textViewOf(actViewText.this).getFileName());
                        } catch (Exception ex) {
                        }
                    }
                });
                // The ignoreCase flag of the popup panel picks the load task or the scroll task. A
                // null task is never posted.
                if (getResultPanel().ignoreCase)
                    worker = buildLoadTask(autoPlay);
                else
                    worker = buildScrollTask(autoPlay);
                if (worker == null)
                    return;
                searchTaskQueue.post(worker);
            }
        } catch (Exception ex) {
        }
    }

    private void initFileManager() {
        try {
            bookmarkHelper.refresh(this);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true for every handled code. It returns false only when something throws, such as
     * when the code does not map to a case.
     */
    private boolean handleMessage(Message msg) {
        try {
            MessageCode msgX = MessageCode.fromCode(msg.what);
            try {
                if (msg.getData() != null) {
                    msg.getData().getString("file");
                    msg.getData().getString("action");
                }
            } catch (Exception ex) {
            }
            switch (msgX) {
                case MSG_HIDE: {
                    ToastHelper.dismiss();
                    break;
                }
                case MSG_TTS_ERROR_DATA:
                case MSG_TTS_ERROR_LANG: {
                    MessageDispatcher.hideMessage();
                    MyApp.instance.resetLoading();
                    MessageDispatcher.showResourceMessage(this.getBaseContext(), LogFilter.ERROR, R.string.message_error_tts, true);
                    break;
                }
                case MSG_WAIT_WORK: {
                    MessageDispatcher.showResource(this.getBaseContext(), LogFilter.SYSTEM, R.string.message_wait_work);
                    break;
                }
                case MSG_WAIT_CONNECT: {
                    MessageDispatcher.showResource(this.getBaseContext(), LogFilter.SYSTEM, R.string.message_waiting_connect);
                    break;
                }
                case MSG_CONNECT_ERROR: {
                    MessageDispatcher.hideMessage();
                    MyApp.instance.resetLoading();
                    MyApp.instance.reportError(this, msgX);
                    break;
                }
                // Connect OK and stream-download OK end here without hiding the message or
                // resetting loading, unlike the default case.
                case MSG_CONNECT_OK: {
                    break;
                }
                case MSG_FILE_OPEN_DOWN_START:
                case MSG_FILE_DOWN_START: {
                    // closeAllViews runs before the download check. Only one download runs at a
                    // time, and a request made during a pending download only shows the wait
                    // message.
                    closeAllViews();
                    if (!MyApp.instance.isPendingDownload()) {
                        MyApp.instance.startDownload(this);
                    } else {
                        MessageDispatcher.showResource(this.getBaseContext(), LogFilter.SYSTEM, R.string.message_wait_download);
                    }
                    break;
                }
                case MSG_FILE_OPEN_DOWN:
                case MSG_FILE_DOWN: {
                    if (!MyApp.instance.isPendingDownload()) {
                        MyApp.instance.showDownloadProgress(this);
                    } else {
                        MessageDispatcher.showResource(this.getBaseContext(), LogFilter.SYSTEM, R.string.message_wait_download);
                    }
                    break;
                }
                case MSG_FILE_OPEN_DOWN_STOP:
                case MSG_FILE_OPEN_DOWN_ERROR: {
                    MessageDispatcher.hideMessage();
                    MyApp.instance.reportError(this, msgX);
                    MyApp.instance.resetLoading();
                    break;
                }
                case MSG_FILE_DOWN_STOP:
                case MSG_FILE_DOWN_ERROR:
                case MSG_FILE_RENAME_ERROR:
                case MSG_FILE_PREV_NEXT_ERROR_FIRST:
                case MSG_FILE_PREV_NEXT_ERROR:
                case MSG_FILE_PREV_NEXT_ERROR_LAST: {
                    MessageDispatcher.hideMessage();
                    MyApp.instance.reportError(this, msgX);
                    MyApp.instance.resetLoading();
                    break;
                }
                case MSG_FILE_DOWN_OK: {
                    MessageDispatcher.hideMessage();
                    MyApp.instance.resetLoading();
                    break;
                }
                case MSG_FILE_OPEN_DOWN_OK: {
                    MessageDispatcher.hideMessage();
                    MyApp.instance.resetLoading();
                    String fileName = AppUtils.getBundleString(msg.getData(), "file_name");
                    // Both callback outcomes pass their string to openFileByMode with
                    // ContentType.AUTO.
                    SyncManager.startSyncTask(this, false, fileName, new SyncManager.SyncCallback() {
                        @Override
                        public void onSuccess(String path) {
                            super.onSuccess(path);
                            openFileByMode(actViewText.this, path, ContentType.AUTO);
                        }

                        @Override
                        public void onFailure(String error) {
                            super.onFailure(error);
                            openFileByMode(actViewText.this, error, ContentType.AUTO);
                        }
                    });
                    break;
                }
                case MSG_FILE_OPEN_STREAM_DOWN_OK: {
                    break;
                }
                case MSG_FILE_PREV_NEXT_OK: {
                    String fileName = AppUtils.getBundleString(msg.getData(), "file_name");
                    // Auto mode asks the user to choose the previous or next file. Otherwise it
                    // requests an automatic open.
                    if (MyApp.instance.isAutoMode()) {
                        postMessage(MessageCode.WM_FILE_OPEN_PREV_NEXT_SELECT, fileName);
                    } else {
                        postMessage(MessageCode.WM_FILE_OPEN_REQ_AUTO_THREAD, fileName);
                    }
                    break;
                }
                case MSG_FILE_DELETE_OK: {
                    List tempList = AppUtils.getBundleList(msg.getData(), "file_list");
                    int fileCount = AppUtils.getBundleInt(msg.getData(), "file_count");
                    // Nothing is done and no message is shown unless file_count is positive.
                    // Entries that FileRecord.parse rejects are skipped. Each accepted entry is
                    // removed and then updated with its isFile flag.
                    if (fileCount > 0) {
                        FileRecord recordX;
                        for (String item : (List<String>) tempList) {
                            recordX = FileRecord.parse(item);
                            if (recordX == null)
                                continue;
                            MyApp.instance.removeHistory(this.getBaseContext(), item, false);
                            MyApp.instance.updateRecentList(this.getBaseContext(), item, false);
                        }
                        MessageDispatcher.showResource(this.getBaseContext(), LogFilter.NORMAL, R.string.message_completed2);
                    }
                    break;
                }
                case MSG_FILE_SYNC_COPY_ERROR:
                case MSG_FILE_SYNC_COPY_STOP:
                // The OK result shares this path with error and stop, so success is also reported
                // and loading reset. The upgrade dialog appears only when SyncManager.showErrors
                // is set.
                case MSG_FILE_SYNC_COPY_OK: {
                    MessageDispatcher.hideMessage();
                    MyApp.instance.reportError(this, msgX);
                    MyApp.instance.resetLoading();
                    if (SyncManager.showErrors)
                        showUpgradeDialog();
                    break;
                }
                // Any other code hides the message, resets loading and reports the code.
                default: {
                    MessageDispatcher.hideMessage();
                    MyApp.instance.resetLoading();
                    MyApp.instance.reportError(this, msgX);
                }
            }
            return true;
        } catch (Exception ex2) {
            return false;
        }
    }

    private void updateBookmarkIcon(boolean visible) {
        try {
            ImageView toolbarButton = findViewById(R.id.title_comment_image);
            // This call takes the toolbar button before the back image. positionFloatingView takes
            // them in the opposite order.
            SystemBarUtils.layoutFloatingButton(this.getTextView(), viewMode, toolbarButton, backImageView, visible);
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing while sync is disabled, and lastMessage keeps its value in that case. Otherwise
     * lastMessage is cleared. While lastActionTime is positive the path is stored in lastMessage
     * and no upload message is sent.
     */
    private void uploadSync(String path) {
        try {
            if (!MyApp.instance.isSyncEnabled())
                return;
            SyncManager.lastMessage = "";
            if (actViewText.lastActionTime > 0) {
                SyncManager.lastMessage = path;
                return;
            }
            // No upload is sent while the options screen is open or when there is no text view.
            if (actOption.isOpen)
                return;
            if (getTextView() == null)
                return;
            MyApp.instance.sendMessage(MessageCode.WM_SYNC_UPLOAD.getCode(), new String[]{path});
        } catch (Exception ex) {
        }
    }

    static PausableTaskQueue getAutoScrollTimer2(actViewText text) {
        return text.autoScrollTimer2;
    }

    static void callHandleViewClick(actViewText text, View view) {
        text.handleViewClick(view);
    }

    static void callInitNavButtons(actViewText text, boolean visible) {
        text.initNavButtons(visible);
    }

    /**
     * Clears lastSpeakTime before updating the sleep timer. A playing session is paused or
     * resumed. Otherwise speech starts fresh with resumeLast false.
     */
    private void restartPlayback() {
        try {
            ttsController.lastSpeakTime = 0;
            updateSleepTimer();
            if (ttsController.isPlaying())
                togglePauseTts();
            else
                openCurrent(false);
        } catch (Exception ex) {
        }
    }

    /**
     * Applies a 64 ms debounce to key presses. A mapped key inside the window is still consumed
     * but only marked TIME_SKIP, and an unmapped key inside the window gets no meta-key handling.
     * Example: presses at 0, 30 and 70 ms act, skip, then act, since 70 - 0 >= 64.
     */
    private boolean handleKeyDown(int keyCode, KeyEvent event) {
        try {
            ActionCommand actionX = keyBindings.actionForKey(keyCode, event);
            long checkTime = System.currentTimeMillis() - keyDownTime;
            if (checkTime >= 64) {
                // keyDownTime moves only when a press gets past the window, so held-key repeats
                // are measured from the last accepted press and not from the last skipped one.
                keyDownTime = System.currentTimeMillis();
                if (actionX != ActionCommand.NONE) {
                    keySkipState = SkipState.OK;
                    handleTouchAction(null, actionX, false);
                    return true;
                }
                if (handleMetaKey(keyCode, event)) {
                    keySkipState = SkipState.OK;
                    return true;
                }
            }
            // This is reached for a mapped key only inside the debounce window. It returns true so
            // the skipped press does not reach other handlers.
            if (actionX != ActionCommand.NONE) {
                keySkipState = SkipState.TIME_SKIP;
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    private void attachHelper() {
        dialogLauncher.hideToolbar(this);
    }

    private void showFileInfoDialog(View view) {
        try {
            new FileInfoDialog(this, getCurrentFileName(), new FileInfoDialog.DismissCallback()).show();
        } catch (Exception ex) {
        }
    }

    /**
     * The icon shows only when visibility is requested, speech is playing or a load is running,
     * and no group is visible. It returns early when the back image was never found.
     */
    private void updateSyncIcon(boolean visible) {
        try {
            if (backImageView == null)
                return;
            boolean animating = ttsController.isPlaying() || isReaderLoading();
            visible = !visible ? false : animating;
            visible = !isGroupVisible() ? visible : false;
            ImageView toolbarButton = findViewById(R.id.title_comment_image);
            SystemBarUtils.positionFloatingView(this.getTextView(), viewMode, backImageView, toolbarButton, visible);
        } catch (Exception ex) {
        }
    }

    /**
     * titleIndex only toggles between 0 and 1. Example: last index 0 gives 1, and last index 1
     * gives 2, which resets to 0. With forward false the current titleIndex is shown again
     * without touching the stored index.
     */
    private void showSection(boolean forward) {
        if (forward) {
            titleIndex = MyApp.instance.getLastIndex() + 1;
            if (titleIndex > 1)
                titleIndex = 0;
            MyApp.instance.setIndex(titleIndex);
        }
        try {
            String lineName = getTextView().getTitle(titleIndex);
            MyApp.instance.showTitle(this, lineName);
            View toolbarGroup = getToolbarContainer();
            if (toolbarGroup != null) {
                EzSimpleTextView toolbarText = toolbarGroup.findViewById(R.id.title_text);
                toolbarText.setMaxLine(2);
                AppUtils.setText(toolbarText, lineName);
                AppUtils.setTooltipText(toolbarText, lineName);
                MyApp.instance.applyStyle(toolbarText, null);
                // The time line is hidden first, so it shows only in a debuggable build and only
                // when the total read time is positive.
                AppUtils.hideView(toolbarGroup.findViewById(R.id.info_time_text2));
                if (AppUtils.checkDebuggable(this.getBaseContext()) && getTextView().getReadTime_Char_All() > 0) {
                    getTextView().updateReadTimes();
                    TextView infoText = toolbarGroup.findViewById(R.id.info_time_text2);
                    AppUtils.setText(infoText, MyApp.instance.getString(this.getBaseContext(), R.string.Menu_display_texttime) + "> " + ViewerUtils.formatDuration(this, getTextView().getReadTime_Left_Real(), TimeUnit.MILLISECONDS));
                    AppUtils.showView(infoText);
                }
            }
            switchDisplayMode();
        } catch (Exception ex) {
        }
    }

    static Timer getAutoTimer(actViewText text) {
        return text.autoTimer;
    }

    static void callProcessText(actViewText text, String value) {
        text.processText(value);
    }

    static void callUpdateSyncIcon(actViewText text, boolean visible) {
        text.updateSyncIcon(visible);
    }

    /**
     * Stops in this order: speech, then text reading, then any running animation.
     */
    private void stopPlayback() {
        try {
            if (ttsController.isPlaying())
                sendTtsAction(MessageCode.TTS_SPEAK_STOP);
            getTextView().stopReading();
            if (getTextView().isAnimating())
                getTextView().cancelTransition();
        } catch (Exception ex) {
        }
    }

    /**
     * Handles a key only when not in dark mode, with no overlay view visible, and for a nonzero
     * key code. The modifier tables are checked in the order Alt, Shift, Ctrl. Alt+Shift therefore
     * uses the Alt table, and an unmatched key there returns false without trying Shift.
     */
    private boolean handleMetaKey(int keyCode, KeyEvent event) {
        if (!BaseDialog2.hasOpenDialogs() && !isViewVisible() && keyCode != KeyEvent.KEYCODE_UNKNOWN) {
            try {
                int metaState = event.getMetaState();
                // with num lock on the key is handled as if no modifier were pressed
                if (metaState != 0 && (metaState & KeyEvent.META_NUM_LOCK_ON) == 0) {
                    // Each modifier table ends in its own default false. A combination held with
                    // any other modifier falls to the final return false and is never treated as a
                    // plain key.
                    if ((metaState & (KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON)) != 0) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_B:
                                onBookmark_ListClick(null);
                                return true;
                            case KeyEvent.KEYCODE_L:
                                onTitleListClick(null);
                                return true;
                            case KeyEvent.KEYCODE_T:
                                onFileListClick(null);
                                return true;
                            case KeyEvent.KEYCODE_E:
                            case KeyEvent.KEYCODE_F:
                                onFolderListClick(null);
                                return true;
                            case KeyEvent.KEYCODE_MINUS:
                            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                                ViewerSettingsPanel.stepCharSpace(this, -1, getSettingsListener());
                                DisplayStatus.showIntensity(this);
                                return true;
                            case KeyEvent.KEYCODE_EQUALS:
                            case KeyEvent.KEYCODE_NUMPAD_ADD:
                                ViewerSettingsPanel.stepCharSpace(this, 1, getSettingsListener());
                                DisplayStatus.showIntensity(this);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                getTextView().moveLine(-1, false);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                getTextView().moveLine(1, false);
                                return true;
                            default:
                                return false;
                        }
                    }
                    if ((metaState & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON)) != 0) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_1:
                                setAutoSplit();
                                return true;
                            case KeyEvent.KEYCODE_2:
                                setSplitLayout();
                                return true;
                            case KeyEvent.KEYCODE_B:
                                onBookmark_ListClick(null);
                                return true;
                            case KeyEvent.KEYCODE_L:
                                onTitleListClick(null);
                                return true;
                            case KeyEvent.KEYCODE_T:
                                onFileListClick(null);
                                return true;
                            case KeyEvent.KEYCODE_V: {
                                toggleDirection(null);
                                return true;
                            }
                            case KeyEvent.KEYCODE_E:
                            case KeyEvent.KEYCODE_F:
                                onFolderListClick(null);
                                return true;
                            case KeyEvent.KEYCODE_MINUS:
                            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                                ViewerSettingsPanel.stepCharSpace(this, -1, getSettingsListener());
                                DisplayStatus.showIntensity(this);
                                return true;
                            case KeyEvent.KEYCODE_EQUALS:
                            case KeyEvent.KEYCODE_NUMPAD_ADD:
                                ViewerSettingsPanel.stepCharSpace(this, 1, getSettingsListener());
                                DisplayStatus.showIntensity(this);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_UP:
                                ViewerSettingsPanel.stepVerticalMargins(this, -5, getSettingsListener());
                                return true;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                ViewerSettingsPanel.stepVerticalMargins(this, 5, getSettingsListener());
                                return true;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                ViewerSettingsPanel.stepHorizontalMargins(this, -5, getSettingsListener());
                                return true;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                ViewerSettingsPanel.stepHorizontalMargins(this, 5, getSettingsListener());
                                return true;
                            case KeyEvent.KEYCODE_GRAVE:
                                setNoneLayoutMode();
                                return true;
                            case KeyEvent.KEYCODE_LEFT_BRACKET:
                                ViewerSettingsPanel2.adjustMarginWidthAndRight(this, -5, getSettingsListener());
                                return true;
                            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                                ViewerSettingsPanel2.adjustMarginWidthAndRight(this, 5, getSettingsListener());
                                return true;
                            default:
                                return false;
                        }
                    }
                    if ((metaState & (KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON)) != 0) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_PAGE_UP:
                            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                            case KeyEvent.KEYCODE_MINUS:
                            case KeyEvent.KEYCODE_LEFT_BRACKET:
                                getTextView().setPage(0);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case KeyEvent.KEYCODE_PAGE_DOWN:
                            case KeyEvent.KEYCODE_NUMPAD_ADD:
                            case KeyEvent.KEYCODE_EQUALS:
                            case KeyEvent.KEYCODE_RIGHT_BRACKET: {
                                // Jumps to the last page, clamped for an empty document. Example:
                                // 10 pages gives setPage(9), and 0 pages gives -1, clamped to 0.
                                int lastPage = getTextView().getInfo_PageMax() - 1;
                                getTextView().setPage(lastPage < 0 ? 0 : lastPage);
                                return true;
                            }
                            default:
                                return false;
                        }
                    }
                    return false;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_1:
                        setAutoSplit();
                        return true;
                    case KeyEvent.KEYCODE_2:
                        setSplitLayout();
                        return true;
                    // Tab leaves the switch instead of returning, so execution continues to the
                    // view-style cycling after this try block.
                    case KeyEvent.KEYCODE_TAB:
                        break;
                    case KeyEvent.KEYCODE_SPACE:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_PAGE_DOWN: {
                        if (getTextView() != null) {
                            getTextView().cancelPending();
                            movePageWithTts(true, true);
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_PAGE_UP: {
                        if (getTextView() != null) {
                            getTextView().cancelPending();
                            movePageWithTts(false, true);
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_SEARCH: {
                        onMenu_TextFind(null);
                        return true;
                    }
                    case KeyEvent.KEYCODE_SETTINGS: {
                        // When the system is to handle the settings key, the key is passed to the
                        // base class.
                        if (MyApp.instance.isKeyHandledBySystem())
                            return super.onKeyUp(keyCode, event);
                        // When neither speech nor loading is active, the settings key cleans up
                        // the view. Otherwise it opens the quick menu.
                        if (!ttsController.isPlaying() && !isReaderLoading())
                            cleanupView();
                        else
                            showQuickMenu();
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        if (getTextView() != null) {
                            getTextView().cancelPending();
                            // Left and right turn the page in the direction that canMove reports
                            // for that side, so the page direction setting decides which way the
                            // page goes.
                            movePageWithTts(getTextView().canMove(false), true);
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        if (getTextView() != null) {
                            getTextView().cancelPending();
                            movePageWithTts(getTextView().canMove(true), true);
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_GRAVE: {
                        setNoneLayoutMode();
                        return true;
                    }
                    case KeyEvent.KEYCODE_MINUS:
                    case KeyEvent.KEYCODE_NUMPAD_SUBTRACT: {
                        // The step size comes from getIntStep, so minus and plus change the level
                        // by the same amount in opposite directions.
                        ViewerSettingsPanel.stepLineSpacing(this, -ViewerSettingsPanel2.getIntStep(false), getSettingsListener());
                        DisplayStatus.showLevel(this);
                        return true;
                    }
                    case KeyEvent.KEYCODE_EQUALS:
                    case KeyEvent.KEYCODE_NUMPAD_ADD: {
                        ViewerSettingsPanel.stepLineSpacing(this, ViewerSettingsPanel2.getIntStep(false), getSettingsListener());
                        DisplayStatus.showLevel(this);
                        return true;
                    }
                    case KeyEvent.KEYCODE_LEFT_BRACKET: {
                        ViewerSettingsPanel.stepFontSize(this, false, getSettingsListener());
                        DisplayStatus.showRatio(this);
                        return true;
                    }
                    case KeyEvent.KEYCODE_RIGHT_BRACKET: {
                        ViewerSettingsPanel.stepFontSize(this, true, getSettingsListener());
                        DisplayStatus.showRatio(this);
                        return true;
                    }
                    default:
                        return false;
                }
            } catch (Exception ex) {
                return false;
            }
            // tab switches to the next view style, wrapping around to the first one
            try {
                // Example: with 3 entries in the list, index 2 becomes 3, which is not below 3, so
                // it wraps to 0.
                int nextIndex = MyApp.instance.getViewStyle().getIndex() + 1;
                MyApp.instance.setViewStyle(app.viewer.option.ViewStyle.fromIndex(nextIndex < AppUtils.getStringArrayList(this.getBaseContext(), 2130903136).size() ? nextIndex : 0));
            } catch (Exception ex) {
            }
            return true;
        }
        return false;
    }

    private void finishPanels() {
        hideBottomPanel();
        hideTopPanel();
    }

    protected boolean stateFlag;

    private void saveBookmark(boolean flag) {
        try {
            String s = this.getTextView().getLineText_Bookmark();
            String finalFileName = this.getCurrentFileName();
            String trimmedFileName = StorageHelper.trimPath(this.getBaseContext(), finalFileName);
            // Nothing is stored when the trimmed path does not parse into a FileRecord. The spine
            // is stored before the position is saved.
            if (FileRecord.parse(trimmedFileName) == null) {
                return;
            }
            MyApp.controller.storeSpine(this.getBaseContext(), trimmedFileName, this.getTextView().getSpineList());
            TabRefreshHelper.saveItem(this, trimmedFileName, this.getTextView().getBookmarkPosition(-1), this.getTextView().getFileBufLen(), s, new TextInputDialog.TextInputListener() {
                @Override
                public void onTextEntered(TextInputDialog dialog2, String text) {
                    actViewText.showPageInfoOf(actViewText.this, true);
                    TabRefreshHelper.requestBookmarkReload();
                }
            }, flag);
        } catch (Exception e) {
        }
    }

    /**
     * For EPUB/CHM books a pending reload forces hidePrev to false, and ZIP books always force it
     * to true. For other books the previous button is always hidden, and only the next button
     * follows the flag.
     */
    private void updateNavButtons(boolean hidePrev) {
        try {
            if (this.isEpubOrChm() || this.isZipBook()) {
                if (this.isEpubOrChm() && FileBrowser.getProgressDialog().pendingReload) hidePrev = false;
                else if (this.isZipBook()) hidePrev = true;
            }
            this.updateStatusText();
            if (!this.isEpubOrChm() && !this.isZipBook()) {
                AppUtils.toggleGone(this.findViewById(R.id.nextPageButton), !hidePrev);
                AppUtils.hideView(this.findViewById(R.id.prevPageButton));
            } else {
                // The next button gets the inverse of hidePrev and the previous button gets
                // hidePrev itself, so exactly one of the two is set up to show.
                AppUtils.toggleGone(this.findViewById(R.id.nextPageButton), !hidePrev);
                AppUtils.toggleGone(this.findViewById(R.id.prevPageButton), hidePrev);
            }
        } catch (Exception e) {
        }
    }

    /**
     * These static accessors give nested listeners and tasks access to private members of a given
     * activity instance.
     */
    static BannerAdManager getPageLoader(actViewText act) {
        return act.fileInfo;
    }

    static void openLocationFrom(actViewText act, String path, ContentType line) {
        act.openLocation(path, line);
    }

    static void refreshNavButtons(actViewText act, boolean hidePrev) {
        act.updateNavButtons(hidePrev);
    }

    /**
     * Only NONE returns false. Every other action returns true, even one that lands in the default
     * branch and does nothing. The error code is reset to 0 before any action is handled.
     */
    private boolean handleKeyAction(TouchAction2 action) {
        try {
            ErrorCodeHolder.setErrorCode(0);
            if (action == TouchAction2.NONE) {
                return false;
            }
            if (action != TouchAction2.NONE) {
                switch (action) {
                    case PAGE_PREV:
                        this.movePageWithTts(false, true);
                        break;
                    case PAGE_NEXT:
                        this.movePageWithTts(true, true);
                        break;
                    case TTS_PLAY_PAUSE:
                        this.postMessage(MessageCode.WM_TOUCH_TTS_PLAY_PAUSE);
                        break;
                    case VIEW_OPTION:
                        this.postMessageDelayed(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO, 0);
                        break;
                    case AUTO_SCROLL:
                        this.postMessage(MessageCode.WM_TOUCH_AUTO_SCROLL);
                        break;
                    case VIEW_CLOSE:
                        this.postMessage(MessageCode.WM_VIEW_CLOSE);
                        break;
                    default:
                        break;
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void handleTouchAction(PenGestureAction touchAction, boolean active, boolean forward) {
        try {
            // The display is woken before the S Pen checks, so any pen event keeps the screen on,
            // even when pen use is off or the action is NONE.
            MyApp.controller.startDisplay(this, this.rootLayout, this.screenWakeLock);
            if (!MyApp.controller.isSpenUsed()) return;
            if (touchAction == PenGestureAction.NONE) return;
            if (active) {
                if (this.getTextView() == null) return;
                // PAGE_MOVE takes its direction from the caller's forward flag. PAGE_PREV and
                // PAGE_NEXT always go in a fixed direction.
                if (touchAction == PenGestureAction.PAGE_MOVE) this.movePageWithTts(forward, true);
                else if (touchAction == PenGestureAction.PAGE_PREV) this.movePageWithTts(false, true);
                else if (touchAction == PenGestureAction.PAGE_NEXT) this.movePageWithTts(true, true);
                else if (touchAction == PenGestureAction.TTS) this.dispatchAction(ShortcutAction.TTS, MediaKeyAction.NONE, false);
                else if (touchAction == PenGestureAction.AUTO_SCROLL) this.dispatchAction(ShortcutAction.AUTO_SCROLL, MediaKeyAction.NONE, false);
            }
        } catch (Exception e) {
        }
    }

    private void hideTopPanel() {
        AppUtils.toggleGone(this.findTopPanel(), false);
    }

    private void updateStatusText() {
        try {
            String text;
            String status = MyApp.controller.getStringSafe(this.getBaseContext(), 2131821021) + "> ";
            // The search scope the find dialog set (its positive button turns ignoreCase on): its
            // button's label, after the status prefix.
            if (getResultPanel().ignoreCase) {
                text = status + MyApp.controller.getStringSafe(this.getBaseContext(), this.getWholeScopeLabelResId());
            } else {
                text = status + MyApp.controller.getStringSafe(this.getBaseContext(), this.getCurrentScopeLabelResId());
            }
            AppUtils.setText(this.findViewById(R.id.textviewstatus), text);
        } catch (Exception e) {
        }
    }

    static PdfViewDialog getDialog(actViewText act) {
        return act.dialog;
    }

    static void openLocationWithFlag(actViewText act, String path, ContentType lineType, boolean autoOpen) {
        act.openLocationInternal(path, lineType, autoOpen);
    }

    static void initHandlerFrom(actViewText act) {
        act.initHandler();
    }

    private void updateSleepTimer() {
        try {
            // A speak time that has already passed is reset to 0, so the header labels below are
            // refreshed with 0 rather than a stale time. A value of 0 or less also stops the
            // update timer, which keeps this method from running again.
            if (this.ttsController.lastSpeakTime > 0 && this.ttsController.lastSpeakTime <= System.currentTimeMillis()) {
                this.ttsController.lastSpeakTime = 0;
            }
            if (this.ttsController.lastSpeakTime <= 0) {
                this.stopUpdateTimer();
            }
            this.updateBookmarkIcon();
            MyApp.controller.updateHeaderLabels(this, this.ttsController.lastSpeakTime);
        } catch (Exception e) {
        }
    }

    private void showSettingsDialog(View anchor) {
        try {
            // The engine name is captured before the dialog opens, so a change made inside the
            // dialog can be detected when the result is applied.
            final String oldName = TtsManager.engineName;
            final TextSizeDialog settingsDialog = new TextSizeDialog(this, new TextSizeDialog.Host() {

                private void onConfirmed(boolean update) {
                    // The flag is applied only when the dialog reports an update.
                    if (update) {
                        refreshTtsDisplay(actViewText.this, false);
                    }
                }

                @Override
                public IntentLauncher getLauncher() {
                    return ttsSettingsLauncherOf(actViewText.this);
                }

                @Override
                public boolean isEnabled() {
                    try {
                        return getSettings(actViewText.this).isPlaying();
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onModeChanged(PauseMark mode) {
                    super.onModeChanged(mode);
                }

                @Override
                public boolean handleKey(int keyCode) {
                    return super.handleKey(keyCode);
                }

                @Override
                public void attach(TextSizeDialog dialog) {
                    try {
                        if (dialog.getFirstButton() != null) {
                            updateBookmarkIconOf(actViewText.this);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void setActive(boolean b) {
                    updateBookmarkIconOf(actViewText.this);
                }

                @Override
                public void applyResult(TextSizeDialog dialog, final boolean update) {
                    try {
                        updateTts(actViewText.this);
                        // The Host is captured here so that the lambda calls this Host's private
                        // onConfirmed and not a member of the activity.
                        var dialogHost = this;
                        Runnable runnable = () -> dialogHost.onConfirmed(update);
                        // A changed TTS engine is applied only after the loading dialog
                        if (!oldName.isEmpty() && !TtsManager.engineName.isEmpty() && !oldName.equalsIgnoreCase(TtsManager.engineName)) {
                            MyApp.controller.showLoadingDialog(actViewText.this, runnable);
                        } else {
                            runnable.run();
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public boolean canShow(TextSizeDialog dialog) {
                    try {
                        this.canHide(dialog);
                        // The speak time is reset before reloading. A font size above 0 reloads
                        // the page; any other value only refreshes the view.
                        getSettings(actViewText.this).lastSpeakTime = 0;

                        if (dialog.getFontSize() > 0) {
                            resetSleepTimerOf(actViewText.this);
                        } else {
                            refreshView(actViewText.this);
                        }
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean canHide(TextSizeDialog dialog) {
                    try {
                        getSettings(actViewText.this).lastSpeakTime = 0;
                        hideProgress(actViewText.this);
                        updateBookmarkIconOf(actViewText.this);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
            settingsDialog.show();
        } catch (Exception e) {
        }
    }

    private void hideBottomPanel() {
        AppUtils.toggleGone(this.findNavPanel(), false);
    }

    private void toggleOption(View view) {
        try {
            if (this.getTextView() == null) return;
            boolean oldValue = MyApp.controller.isAutoCropUsed();
            MyApp.controller.setCutUse(!MyApp.controller.isAutoCropUsed());
            MyApp.controller.applySettings(this);
            this.getEffectsListener().onAutoCropChanged(MyApp.controller.getAutoCropType());
            // The setting is applied before this check. The ON/OFF message appears only if the
            // auto-crop flag really changed after that.
            if (MyApp.controller.isAutoCropUsed() == oldValue) return;
            String status = AppUtils.getStringRes(this, 2131820642);
            if (MyApp.controller.isAutoCropUsed()) status += " ⇒ ON";
            else status += " ⇒ OFF";
            MessageDispatcher.showTextWithFlag(this, LogFilter.NORMAL, status, false);
        } catch (Exception e) {
        }
    }

    private void clearSelection() {
    }

    private void changeSpeed(int delta) {
        try {
            if (this.ttsController != null && TtsController.getEngine(this.ttsController) != null) {
                // The new value is built from the stored speed plus delta. The stored speed is
                // then read back from the engine, so it keeps whatever rate the engine actually
                // accepted.
                this.ttsController.setSpeechRate(MyApp.controller.getTtsSpeed() + delta);
                int speed = TtsController.getEngine(this.ttsController).getSpeechRate();
                MyApp.controller.setTtsSpeed(speed);
                MyApp.controller.applySettings(this);
                // The rate is shown in hundredths: 150 displays as "1.5", and each step of ±10
                // changes the shown value by 0.1.
                String s = String.format(Locale.getDefault(), "%.1f", (float) speed / 100);
                s = "speed: " + s + AppUtils.getStringRes(this, 2131822781);
                MessageDispatcher.showText(this.getApplicationContext(), LogFilter.SYSTEM, s);
            }
        } catch (Exception e) {
        }
    }

    static TtsController getSettings(actViewText act) {
        return act.ttsController;
    }

    static void reloadPageFrom(actViewText act) {
        act.redrawTextLayout();
    }

    static void redrawTextLayoutOf(actViewText act) {
        act.redrawTextLayout();
    }

    /** Lays the text out again with the current settings and redraws the page. */
    private void redrawTextLayout() {
        TEzViewText view = getTextView();
        if (view == null) return;
        view.redrawLayout();
        view.requestRedraw();
    }

    static void relayoutReader(actViewText act) {
        TEzViewText view = act.getTextView();
        if (view != null) view.redrawLayout();
    }

    static void refreshBookmarkList(actViewText act) {
        act.refreshBookmarks();
    }

    private void pauseTtsIfPlaying() {
        try {
            // This does nothing unless TTS is playing. The handler is created before pausing,
            // because the pause path may post messages to it.
            if (!this.ttsController.isPlaying()) return;
            if (handler == null) this.initHandler();
            if (this.ttsController.isSpeakingNow())
                this.ttsController.pauseSpeaking(this.getBaseContext());
        } catch (Exception e) {
        }
    }

    private void onOptionPressed() {
        try {
            if (this.getTextView() == null) return;
            if (this.getTextView() != null && this.getTextView().pageLocked) return;
            // The order is fixed. While TTS plays or the reader is loading, the quick menu wins.
            // Otherwise a visible toolbar is closed, and only then is the option dialog opened.
            if (this.ttsController.isPlaying() || this.isReaderLoading()) this.showQuickMenu();
            else if (AppUtils.isVisible(this.getToolbarContainer()))
                this.handleBackPressed(false, false);
            else this.postMessageDelayed(MessageCode.WM_TOUCH_VIEW_OPTION, 0);
        } catch (Exception e) {
        }
    }

    private void stubUpdate() {
    }

    private void toggleDirection(View v) {
        try {
            // The direction only toggles between LEFT_RIGHT and RIGHT_LEFT. Any other value
            // becomes LEFT_RIGHT.
            if (this.getTextView() == null) return;
            if (MyApp.controller.getTextViewRight() == PageDirection.LEFT_RIGHT)
                MyApp.controller.setTextViewRight(PageDirection.RIGHT_LEFT);
            else MyApp.controller.setTextViewRight(PageDirection.LEFT_RIGHT);
            MyApp.controller.applySettings(this);
            this.getPageSettingsListener().onViewDirectChanged();
            String status = AppUtils.getStringRes(this, 2131821697);
            MessageDispatcher.showTextWithFlag(this, LogFilter.NORMAL, status, false);
        } catch (Exception e) {
        }
    }

    private void initHandler() {
        try {
            if (handler == null) {
                // The handler is created once, on the main looper. It is still registered with the
                // controller on every call, so the controller always holds this activity's
                // handler.
                var owner = this; handler = new Handler(Looper.getMainLooper(), msg -> owner.handleUiMessage(msg));
            }
            MyApp.controller.setTextHandler(handler);
        } catch (Exception e) {
        }
    }

    private void decreaseSpeed() {
        this.changeSpeed(-10);
    }

    static ViewGroup getContentView(actViewText act) {
        return act.rootLayout;
    }

    static FileListView getTextPager(actViewText act) {
        return act.getSearchDialog();
    }

    static void showPageInfoOf(actViewText act, boolean show) {
        act.showPageInfo(show);
    }

    private void startReading(boolean flag) {
        try {
            // The delay and size values are pushed to TtsManager before the engine starts or
            // resumes, so they take effect on this run.
            TtsManager.setMaxLength(MyApp.controller.getTtsDelayTime());
            TtsManager.setVolume(MyApp.controller.getTtsTextSize());
            this.initHandler();
            // Text is reflowed only once the layout is ready, so speech starts from the current
            // layout.
            if (this.getTextView().layoutReady) this.getTextView().redrawLayout();
            // If TTS is not playing, the engine is started. If it is playing but silent, speech is
            // resumed. If it is already speaking, nothing happens.
            if (!this.ttsController.isPlaying()) {
                this.showQuickMenu();
                this.updatePageDisplay();
                this.ttsController.ensureEngine(this.getBaseContext());
                this.ttsController.startEngine(this.getBaseContext(), flag);
            } else if (!this.ttsController.isSpeaking())
                this.ttsController.resumeSpeaking(this.getBaseContext(), false);
        } catch (Exception e) {
        }
    }

    private void openAutoLocation(String path) {
        this.openLocation(path, ContentType.AUTO);
    }

    /**
     * The ad container is shown only when ads are not hidden. The loader is set up at most once:
     * if it already holds content or its setup is pending, the method returns before scheduling
     * anything.
     */
    private void scheduleLoadPage() {
        try {
            this.contentGroup = this.findViewById(R.id.loadAd);
            boolean adsHidden = MyApp.controller.isFlaggedV() || MyApp.controller.checkBannerDate(this);
            if (!this.fileInfo.shouldSkipAds() && MyApp.controller.checkBannerDate(this))
                this.fileInfo.destroy();
            AppUtils.toggleGone(this.contentGroup, !adsHidden);
            if (!this.fileInfo.isEmpty() || adInitPending) return;
            final boolean finalAdsHidden = adsHidden;
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                private void refreshAds(boolean visible) {
                    try {
                        getPageLoader(actViewText.this).setAdsHidden(visible);
                        getPageLoader(actViewText.this).addContainer(getRootLayout(actViewText.this));
                        getPageLoader(actViewText.this).init(actViewText.this);
                    } catch (Exception e) {
                    }
                    adInitPending = false;
                }

                @Override
                public void run() {
                    try {
                        var self = this; ThreadUtil.runOnUi(actViewText.this, () -> self.refreshAds(finalAdsHidden));
                    } catch (Exception e) {
                    }
                    timer.cancel();
                }
            };
            // The task runs on the Timer's own thread after 100 ms, so the ad setup is posted back
            // to the UI thread through ThreadUtil.runOnUi.
            adInitPending = true;
            timer.schedule(task, 100);
        } catch (Exception e) {
        }
    }

    private void showTextMenu(View anchor) {
        try {
            AppUtils.showDialogList(anchor, AppUtils.getStringList(this, 2130903058), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int position) {
                    try {
                        ProgressPercent mode = ProgressPercent.fromCode(position);
                        MyApp.controller.setAlphaMode(mode);
                        MyApp.controller.applySettings(actViewText.this);
                        if (getMenuController(actViewText.this) != null)
                            getMenuController(actViewText.this).refresh();
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void refreshBookmarks() {
        try {
            // The bar is styled by whether any panel is shown, not by how many.
            this.applyReadingState(!this.shownViews.isEmpty());
        } catch (Exception ignored) {
        }
    }

    private void increaseSpeed() {
        this.changeSpeed(10);
    }

    static ReaderState getCurrentPage(actViewText act) {
        return act.currentPage;
    }

    static void refreshAll(actViewText act) {
        act.searchAgain();
    }

    static void setPageAndTitle(actViewText act, ReaderState state, String title) {
        act.showConfirmDialog(state, title);
    }

    private void openLocation(String path, ContentType lineIndex) {
        this.openLocationInternal(path, lineIndex, false);
    }

    private void initReader2() {
        this.loadReader(false);
    }

    private void applyReadingState(boolean hasBookmarks) {
        // The background color is resolved first, because the system bar color is taken from it.
        this.resolveBackgroundColor();
        SystemBarUtils.applyBarColor(this, this.backgroundColor, hasBookmarks);
    }

    private void stopReaderService() {
        try {
            if (this.getToolbarHolder() != null) this.getToolbarHolder().release();
        } catch (Exception e) {
        }
    }

    static int titleIndexOf(actViewText act) {
        return act.titleIndex;
    }

    static boolean hasNextResultOf(actViewText act) {
        return act.hasNextResult();
    }

    static void resetLayout(actViewText act) {
        act.updatePageDisplay();
    }

    private void applyColorTheme(String fontColor, String backColor) {
        try {
            this.getTextView().clearColors();
            // An empty color string leaves the value that clearColors() set in place.
            if (!fontColor.isEmpty()) this.getTextView().setFontColor(fontColor);
            if (!backColor.isEmpty()) this.getTextView().setBackColor(backColor);
            this.getTextView().applyTheme();
            this.getTextView().redrawLayout();
            // The background color is read after the theme and layout are applied, so the title
            // color and color scheme use the final value.
            this.backgroundColor2 = this.getTextView().getBackColor();
            String titleColor = MyApp.controller.getTitleColorText();
            // Without an explicit title color, blend the font color into the background
            if (titleColor == null || titleColor.isEmpty() || titleColor.equalsIgnoreCase("@TEXT_COLOR"))
                titleColor = ColorUtils.blendColors(this.getTextView().getFontColor(), this.backgroundColor2, 0.6f);
            MyApp.controller.applyColorScheme(this, titleColor, this.backgroundColor2);
            this.postMessage(MessageCode.WM_VIEW_CHANGE_TITLE_BAR);
            this.getSearchDialog().notifyChangedSafe();
        } catch (Exception ignored) {
        }
    }

    private void openLocationInternal(String path, ContentType lineIndex, boolean autoOpen) {
        try {
            // The back-key handling runs before the new file is opened, so the current view is
            // closed first.
            this.closeAllViews();
            this.openFile(path, lineIndex, autoOpen);
        } catch (Exception ignored) {
        }
    }

    private void loadReader(boolean loadBookmarks) {
        try {
            // isBusy keeps the Bluetooth permission request to once per activity instance. The
            // media session below is started on every call.
            if (!this.isBusy) {
                this.isBusy = true;
                BluetoothMediaKeys.requestBluetoothPermissions();
            }
            if (loadBookmarks) this.saveViewType();
            BluetoothMediaKeys.startMediaSession(this, this.viewType, MyApp.controller.isBluetoothEnabled(), this.getMediaKeyListener());
            CallStateMonitor.enabled = false;
            this.stopCallStateMonitor();
            this.scheduleSpeechInit();
        } catch (Exception ignored) {
        }
    }

    private void showContextMenu(View anchor) {
        try {
            List choices;
            choices = new ArrayList();
            choices.add(AppUtils.getStringRes(this.getBaseContext(), 2131821331));
            choices.add(AppUtils.getStringRes(this.getBaseContext(), 2131821497));
            SystemBarUtils.showChoiceDialog(anchor, choices, -1, new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int position) {
                    try {
                        // Position 1 opens the replace dialog. Any other position clears the
                        // selection. If either one throws, the default result from super is
                        // returned.
                        if (position == 1) actViewText.this.showReplaceDialog(anchor, "");
                        else actViewText.textViewOf(actViewText.this).clearSelection();
                        return true;
                    } catch (Exception e) {
                    }
                    return super.onItemSelected(position);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * There are two separate try blocks, so a failure while clearing the selection or hiding the
     * keyboard does not skip reattaching the ad container.
     */
    private void cleanupView() {
        try {
            this.clearSelection();
            AppUtils.hideKeyboardForView(this.getCurrentFocus());
        } catch (Exception ignored) {
        }
        try {
            this.fileInfo.onContainerAttached(this.contentGroup);
            this.refreshToolbarState();
            this.removeFocusView(this.findViewById(R.id.layoutbottom), false);
        } catch (Exception ignored) {
        }
    }
    /**
     * Used as the delay both for starting auto scroll and for starting speech after a file opens
     * at a position.
     */
    private static final int SPEECH_START_DELAY_MS = 500;
    private String savedText;

    // Dispatches a copy of the message by its code; anything not handled here goes to handleMessage.
    private boolean handleViewMessage(Message msg) {
        // The copy, not the incoming message, is what every case reads and what falls through to
        // handleMessage at the end, so the original is never touched here.
        final Message copyMsg = new Message(); copyMsg.copyFrom(msg);
        MessageCode messageCode;
        String path = "";
        try {
            // This runs on every message, before any case, so each controller call below works
            // against this activity and its current handler, not a previous instance.
            MyApp.controller.registerActivity(this);
            MyApp.controller.setHandler(getHandler());

            // If fromCode gives null, the enum switch throws NullPointerException, and the outer
            // catch sends the copy to handleMessage instead.
            messageCode = MessageCode.fromCode(copyMsg.what);
            try {
                if(copyMsg.getData() != null) {
                    // path stays "" when there is no data bundle but becomes null when the bundle
                    // has no "file" entry, so cases that use it must cope with both.
                    path = copyMsg.getData().getString("file");
                    copyMsg.getData().getString("action");
                    copyMsg.getData().getStringArrayList("list");
                }
            } catch (Exception e) {
                // ignore
            }

            // Inside this switch, "return true" means handled and stops here, "return false"
            // leaves without trying MessageDispatcher or handleMessage, and "break" goes on to
            // MessageDispatcher and then handleMessage.
            switch (messageCode) {
                case CODE_APP_SIZE_CHANGE:
                    MyApp.controller.applyScreenSettings(this, rootLayout, screenWakeLock, viewMode, true, true);
                    MyApp.controller.refreshSystemBars( this);
                    return true;
                case CODE_BT_CONFIG_CHANGE:
                    BluetoothMediaKeys.refreshSession();
                    return true;
                case CODE_UPDATE_SEEK_BAR:
                    try {
                        ProgressBar progressBar = getToolbarHolder().getSeekBar();
                        if (progressBar != null) {
                            // Progress is read before setMax because setMax clamps a larger
                            // progress down to the new max; it is put back afterwards only if it
                            // changed.
                            int intPos = progressBar.getProgress();
                            int intMax = this.getPageCount() - 1;
                            // The max never drops below 1, so a file of 1 page (count - 1 = 0)
                            // still gets a max of 1.
                            if (intMax < 1) intMax = 1;
                            if (progressBar.getMax() != intMax) {
                                progressBar.setMax(intMax);
                            }
                            if (progressBar.getProgress() != intPos) {
                                progressBar.setProgress(intPos);
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case WM_VIEW_GO_PAGE:
                    checkAutoPage();
                    return true;
                case WM_VIEW_OPTION_TEXT_FONT:
                    showViewerSettingsDialog(null);
                    return true;
                case WM_VIEW_OPTION_TEXT_COLOR:
                    showBackgroundDialog(null);
                    return true;
                case WM_CALL_STATE_INIT:
                    initSpeech();
                    return true;
                case WM_APP_SHOW_TEXT:
                    if(actMain.instanceCount > 0) MyApp.controller.sendMessage(messageCode.getCode(), new String[]{ path });
                    else  MyApp.controller.openText(this, null, path, null);
                    return true;
                case WM_SHOW_KEYBOARD:
                    AppUtils.showKeyboard(this, findViewById(R.id.edt_query));
                    return true;
                case WM_FONT_DOWN_DIALOG:
                    ViewerSettingsPanel2.showConfirmThenRun(this, true, null);
                    return true;
                case WM_AUTH_FINGER_REQ:
                    PassCodeManager.startCheck(this, getHandler(), passCodeLauncher, rootLayout);
                    return true;
                case WM_PASS_CHECK_ERROR:
                    showUpgradeDialog();
                    return true;
                case WM_PASS_CHECK_OK:
                    AppUtils.showView(rootLayout);
                    return true;
                case WM_TITLE_BAR_UPDATE_DATE:
                    if(ttsController.lastSpeakTime > 0) {
                        checkSleepTimer();
                    } else {
                        stopUpdateTimer();
                    }
                    return true;
                case WM_PAGE_ANI_PREV:
                    try {
                        AppUtils.startViewAnimation(getTextView(), R.anim.push_right_in);
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case WM_PAGE_ANI_NEXT:
                    try {
                        AppUtils.startViewAnimation(getTextView(), R.anim.push_right_in);
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case WM_PAGE_ANI:
                    return true;
                case WM_VIEW_PAGE_PREVIEW_ON:
                    try {
                        searchFrom(Integer.parseInt(path));
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case WM_VIEW_PAGE_PREVIEW_OFF:
                    searchNext();
                    return true;
                case MSG_HEADSET_CONNECT:
                    return true;
                case MSG_HEADSET_DISCONNECT:
                    if(MyApp.controller.isHeadsetPauseEnabled()) {
                        try {
                            pauseTtsIfPlaying();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    return true;
                case WM_OPTION_CHANGE_LANG:
                    MyApp.controller.changeLanguage(this);
                    return true;
                case WM_OPTION_CHANGE_THEME_ALL:
                    try {
                        closing = false;
                        MyApp.controller.reloadTheme( this);
                        BaseDialog.dismissAll();
                        // closing is cleared before recreate so the recreated activity does not
                        // start in the closing state.
                        recreate();
                    } catch (Exception e) {
                        // ignore
                    }
                    // Outside the try, so pending theme options are applied even when the reload
                    // or recreate throws.
                    ThemeUtils.applyPendingOptions();
                    return true;
                case WM_RECREATE_REQ:
                case WM_OPTION_CHANGE_THEME_REQ:
                    // Both requests only set the closing flag; the actual reload happens on a
                    // later theme-change message.
                    closing = true;
                    return true;
                case WM_OPTION_CHANGE_THEME:
                    try {
                        closing = false;
                        MyApp.controller.reloadTheme(this);
                        BaseDialog.dismissAll();
                        recreate();
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case WM_FILE_OPEN_PREV_NEXT_SELECT: {
                    FileRecord fileInfo2 = FileRecord.parse(path);
                    // An unparsable path returns false, which skips MessageDispatcher and
                    // handleMessage as well.
                    if(fileInfo2 == null) return false;
                    showConfirmDialog(ReaderState.OPEN_NEXT, fileInfo2.getFirstSegment());
                    return true;
                }
                case MSG_DEVICE_LOGIN_REQ:
                    FileBrowser.getCache().requestLogin(this);
                    return true;
                case WM_MSG_SHOW_IMAGE:
                    // Both null and "" paths are rejected before parsing.
                    if(path == null || path.isEmpty()) return false;
                    try {
                        FileRecord fileInfo2 = FileRecord.parse(path);
                        if(fileInfo2 == null) return false;
                        showFileBrowser(fileInfo2.getFirstSegment());
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case MSG_SHOW:
                    int resultCheckError = FileBrowser.getCache().checkError();
                    if(resultCheckError != 0)  MyApp.controller.showMessageIfNeeded(this, MessageCode.MSG_ERROR, resultCheckError);
                    return true;
                case COMMAND_RUN_INTENT:
                    // The activity's intent is handled again only after runCommand succeeds; a
                    // failure returns false with nothing else done.
                    if(!getTextView().runCommand(path)) return false;
                    handleIntentAction(getIntent());
                    return true;
                case WM_FILE_OPEN_AUTO_SCROLL_START:
                    try {
                        FileRecord fileInfo2 = FileRecord.parse(path);
                        // An unparsable path still counts as handled here, unlike
                        // WM_FILE_OPEN_PREV_NEXT_SELECT.
                        if(fileInfo2 == null) return true;
                        if(getTextView().openFileAt(fileInfo2.toString(), fileInfo2.getMinPage())) {
                            // Auto scroll is posted SPEECH_START_DELAY_MS (500 ms) after the file
                            // opens, and only when openAt reports success.
                            postMessageDelayed(MessageCode.WM_TOUCH_AUTO_SCROLL,SPEECH_START_DELAY_MS);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case WM_MSG_FILE_LAST:
                    MessageDispatcher.showResourceMessage(getBaseContext(), LogFilter.SYSTEM, R.string.dlg_info_last_file_msg, false);
                    // break, not return: after the toast the message still goes to
                    // MessageDispatcher and possibly handleMessage.
                    break;
                case WM_MSG_FILE_FIRST:
                    MessageDispatcher.showResourceMessage(getBaseContext(), LogFilter.SYSTEM, R.string.dlg_info_first_file_msg, false);
                    break;
                case WM_FILE_OPEN_REQ:
                    MyApp.controller.applyFullScreen(this, MyApp.controller.getFullScreen(), true);
                    MyApp.controller.prepareFileOpen(getBaseContext());
                    // The drag offset is cleared before the new file loads so an offset from the
                    // previous file is not carried over.
                    dragOffset = 0;

                    getTextView().openFromPath(path);
                    clearSelection();
                    return true;
                case WM_FILE_OPEN_REQ_THREAD:
                     MyApp.controller.applyFullScreen(this, MyApp.controller.getFullScreen(), true);
                    MyApp.controller.prepareFileOpen(getBaseContext());
                    dragOffset = 0;

                    getTextView().openFile(path, -1);
                    clearSelection();
                    return true;
                case WM_FILE_OPEN_REQ_AUTO:
                    openTextFile(path, false);
                    return true;
                case WM_FILE_OPEN_REQ_AUTO_THREAD:
                    openTextFile(path, true);
                    return true;
                case WM_FILE_OPEN_REQ_THREAD_MAIN:
                    openFile();
                    return true;
                case WM_FILE_OPEN_NEXT:
                    MyApp.controller.openNextFileAsync(this, getHandler());
                    return true;
                case WM_FILE_OPEN_PREV:
                    MyApp.controller.openPreviousFileAsync(this, getHandler());
                    return true;
                case WM_FILE_OPEN_ZIP_PASS_REQ:
                    // Both flags stay off while the password dialog is open; onClosed and onAccept
                    // each turn them back on, so either way of leaving the dialog restores them.
                    autoStartEnabled = false;
                    actViewImage.isActivityVisible = false;
                    // path is reassigned above and so is not effectively final; the anonymous
                    // callback needs this final copy.
                    final String zpath = path;
                    TextEntryDialog dlg3 = new TextEntryDialog(this, path, "", new TextEntryDialog.InputCallback() {
                        @Override
                        public void onClosed() {
                            autoStartEnabled = true;
                            actViewImage.isActivityVisible = true;
                            super.onClosed();
                        }

                        @Override
                        public void onAccept(String pwd) {
                            autoStartEnabled = true;
                            actViewImage.isActivityVisible = true;
                            actViewText.setTitle(actViewText.this, zpath);
                            // this reader closed for the password: the archive opens in a new one
                            MyApp.controller.openText(actViewText.this, null, zpath, null);
                        }
                    });
                    dlg3.show();
                    return true;
                case WM_SCREEN_CHANGE:
                    try {
                        if (getTextView() != null) {
                            // The page cache is cleared before the layout is reset and pages are
                            // recounted, and the style is applied before drawing.
                            getTextView().resetLastPage();
                            getTextView().resetLayout();
                            getTextView().recalcPages();
                            getTextView().updateFontStyle();
                            // With no canvas yet, postInvalidate asks for a draw on a later pass
                            // instead of drawing now.
                            if(getTextView().getCanvas() != null) {
                                getTextView().redraw();
                            } else {
                                getTextView().postInvalidate();
                            }
                            if(getResultPanel() != null) getResultPanel().notifyDataChanged();
                            // The recent-file entry is saved only when the position differs from
                            // the stored one.
                            if(MyApp.controller.isPositionChanged(getTextView(), getTextView().getPosition())) MyApp.controller.saveRecentFile(getBaseContext(), getCurrentFileName(), true);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case WM_AUTO_SCROLL_START:
                    setAutoScrollIcon(true);
                    updateMenuVisibility();
                    return true;
                case WM_FILE_OPEN_TTS_SPEAK_START:
                    try {
                        // isActive is true only while the file opens; the finally block clears it
                        // on success, early return or exception.
                        isActive = true;
                        FileRecord fileInfo2 = FileRecord.parse(path);
                        if(fileInfo2 == null) return true;
                        if(getTextView().openFileAt(fileInfo2.toString(), fileInfo2.getMinPage())) {
                            // Speech starts SPEECH_START_DELAY_MS after a successful openAt, the
                            // same delay used for auto scroll.
                            postMessageDelayed(MessageCode.TTS_SPEAK_START, SPEECH_START_DELAY_MS);
                        }
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        isActive = false;
                    }
                    return true;
                case TTS_SPEAK_START:
                    // The sleep timer end is captured before onTtsStart and written back after it,
                    // so a positive timer survives whatever onTtsStart does to it, and the update
                    // timer is restarted.
                    long ft = ttsController.lastSpeakTime;
                    onTtsStart();
                    if(ft > 0) {
                        ttsController.lastSpeakTime = ft;
                        startUpdateTimer();
                    }
                    return true;
                case TTS_SPEAK_STOP:
                    onTtsStop();
                    MyApp.controller.stopTtsService(this);
                    MyApp.controller.cancelTtsNotification(getBaseContext());
                    return true;
                case TTS_SPEAK_CLOSE:
                    onTtsStopAndReset();
                    return true;
                case TTS_SPEAK_RESUME:
                    onTtsResume();
                    return true;
                case TTS_SPEAK_PAUSE:
                    onTtsPause();
                    return true;
                case TTS_SPEAK_DONE:
                    this.ttsController.speakNext(this.getBaseContext());
                    return true;
                case TTS_SPEAK_ERROR:
                    onTtsStop();
                    return true;
                case WM_NOTI_TTS_START:
                    restartPlayback();
                    return true;
                case WM_NOTI_TTS_PAUSE:
                    // A pause is sent only while speech is in progress; otherwise the notification
                    // action does nothing.
                    if(ttsController.isSpeaking())  sendTtsAction(MessageCode.TTS_SPEAK_PAUSE);
                    return true;
                case WM_NOTI_TTS_STOP:
                    openLastFile();
                    stopPlayback();
                    return true;
                case WM_NOTI_TTS_OPTION:
                    btnQuickMenu_TTS_OptionClick(null);
                    return true;
                case WM_TOUCH_VIEW_OPTION:
                    onViewMenuClick(getTextView());
                    return true;
                case WM_TOUCH_VIEW_OPTION_AUTO:
                    onOptionPressed();
                    return true;
                case WM_AUTO_SCROLL_STOP:
                    openLastFile();
                    setAutoScrollIcon(false);
                    updateMenuVisibility();
                    return true;
                case WM_TOUCH_TTS_GOTO_POS:
                    btnControl_TTS_PosRestoreClick(null);
                    return true;
                case WM_TOUCH_TTS_PLAY_NEXT:
                    btnControl_TTS_PlayNextClick(null);
                    return true;
                case WM_TOUCH_TTS_PLAY_CUR_TEXT_SELECT:
                    btnControl_TTS_PlayCur_TextSelect(null);
                    return true;
                case WM_TOUCH_TTS_PLAY_CUR:
                    btnControl_TTS_PlayCurClick(null);
                    return true;
                case WM_TOUCH_TTS_PLAY_PAUSE:
                    // When TTS is not running, play/pause and stop both fall back to
                    // openCurrent(false).
                    if(!ttsController.isRunning) {
                        openCurrent(false);
                    } else {
                        togglePauseTts();
                    }
                    return true;
                case WM_TOUCH_TTS_PLAY_STOP:
                    if(!ttsController.isRunning) {
                        openCurrent(false);
                    } else {
                        stopPlayback();
                    }
                    return true;
                case WM_TOUCH_OPTION:
                    btnOptionClick(null);
                    return true;
                case WM_TOUCH_TTS_PLAY_PREV:
                    btnControl_TTS_PlayPrevClick(null);
                    return true;
                case WM_TOUCH_TTS_SPEED_UP:
                    increaseSpeed();
                    return true;
                case WM_TOUCH_TTS_SPEED_DOWN:
                    decreaseSpeed();
                    return true;
                case WM_TOUCH_AUTO_SCROLL:
                    btnQuickMenu_AutoScrollClick(getTextView());
                    // break, not return: the message continues to MessageDispatcher and possibly
                    // handleMessage.
                    break;
                case WM_TOUCH_FILE_DELETE:
                    confirmDeleteFile();
                    return true;
                case WM_TOUCH_APP_EXIT:
                    // When the main page is active, the sync flag and the last action time are set
                    // before the current text loads; otherwise this acts like the back key.
                    boolean activeMainPage = ActivityTracker.isMainActive();
                    if(activeMainPage) {
                        SyncManager.running = true;
                        lastActionTime = System.currentTimeMillis();
                        loadCurrentText();
                    } else {
                        handleBackKey();
                    }
                    // The exit broadcast goes out on both branches, with an empty argument list.
                    MyApp.controller.sendMessage(MessageCode.WM_TOUCH_APP_EXIT.getCode(), new String[]{ });
                    return true;
                case WM_TOUCH_GOTO_HOMESCREEN:
                     MyApp.controller.goHomeScreen(this);
                    return true;
                case CODE_CHANGE_VIEW_DIRECT:
                    toggleDirection(null);
                    return true;
                case CODE_AUTO_CROP_ON_OFF:
                    toggleOption(null);
                    return true;
                case CODE_CHANGE_THEME_LIGHT:
                    ThemeUtils.restartWithAltTheme(this, viewMode);
                    return true;
                case CODE_CHANGE_THEME_DARK:
                    ThemeUtils.restartWithDefaultTheme(this, viewMode);
                    return true;
                case CODE_CHANGE_THEME_ON_OFF:
                    ThemeUtils.toggleTheme(this, viewMode);
                    return true;
                case CODE_FILE_CONVERT:
                    onFileConvert(null);
                    return true;
                case WM_TOUCH_COPY_PAGE:
                    getTextView().copyPageText(false, false);
                    return true;
                case WM_TOUCH_COPY_PAGE_WORDWRAP:
                    getTextView().copyPageText(false, true);
                    return true;
                case WM_BRIGHT_UP:
                    MyApp.controller.adjustBrightness(this, viewMode, false);
                    return true;
                case WM_BRIGHT_DOWN:
                    MyApp.controller.adjustBrightness(this, viewMode, true);
                    return true;
                case WM_BRIGHT_SYSTEM:
                    MyApp.controller.applyScreenBrightness(this, viewMode);
                    return true;
                case WM_TITLE_BAR_UPDATE:
                    MyApp.controller.refreshSystemBars(this);
                    checkSleepTimer();
                    refreshBookmarks();
                    return true;
                case WM_MSG_PROGRESS_DELAY_CLOSE:
                    switchDisplayMode();
                    MyApp.controller.closeProgress(this);
                    return true;
                case WM_MSG_CONVERT_OK:
                    MessageDispatcher.showTextWithFlag(getBaseContext(), LogFilter.SYSTEM, MyApp.controller.getStringRes(getBaseContext(), R.string.str_file_convert_ok), true);
                    return true;
                case WM_MSG_CONVERT_ERROR:
                    MessageDispatcher.showTextWithFlag(getBaseContext(), LogFilter.ERROR, MyApp.controller.getStringRes(getBaseContext(), R.string.str_file_convert_error), true);
                    return true;
                case WM_MSG_CONVERT_TYPE_ERROR:
                    MessageDispatcher.showTextWithFlag(getBaseContext(), LogFilter.ERROR, MyApp.controller.getStringRes(getBaseContext(), R.string.str_file_convert_type_error), true);
                    return true;
                case WM_VIEW_CHANGE_TITLE_BAR:
                    refreshBookmarks();
                    return true;
                case WM_VIEW_CHANGE:
                    updatePageContent(true, false);
                    return true;
                case WM_VIEW_CHANGE_FROM_USER:
                    updatePageContent(true, true);
                    return true;
                case WM_VIEW_CHANGE_PAGE_INFO:
                    updatePageContent(false, false);
                    return true;
                case WM_VIEW_CHANGE_FONT_SIZE:
                    applyFontSize();
                    return true;
                case WM_VIEW_CHANGE_LINE_SPACE:
                    applyLineSpacing();
                    return true;
                case WM_VIEW_CHANGE_BRIGHT:
                    showDetailPanel();
                    return true;
                case WM_VIEW_CLOSE_DIRECT:
                    try {
                        finish();
                    } catch (Exception e) {
                    // ignore
                }
                    return true;
                case WM_VIEW_CLOSE_HIDE:
                    try {
                        setVisible(false);
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case WM_VIEW_CLOSE:
                case WM_VIEW_CLOSE_ERROR:
                    saveReadPosition();
                    return true;
                case WM_VIEW_FIND_LIST_UPDATE:
                    getResultPanel().notifyDataChanged();
                    AppUtils.setText(findViewById(R.id.tvb_option_find_list), String.valueOf(getResultPanel().getResultCount()));
                    return true;
                case WM_VIEW_FIND_RESULT:
                    try {
                        if (getResultPanel().getResultCount() > 0) {
                            MessageDispatcher.showResourceMessage(getBaseContext(), LogFilter.SYSTEM, R.string.msg_searchtext_ok, false);
                        } else {
                            MessageDispatcher.showResource(getBaseContext(), LogFilter.ERROR, R.string.msg_searchtext_error);
                        }
                        // The list refresh is queued after the result toast; if either throws,
                        // prepareLoad still runs below.
                        postMessage(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
                    } catch (Exception e) {
                        // ignore
                    }
                    prepareLoad();
                    return true;
                case WM_VIEW_OPTION:
                    cleanupView();
                    return true;
                case WM_VIEW_SET_PAGE:
                    try {
                        // A null or non-numeric path makes parseInt throw, and the page stays
                        // where it is; the same holds for WM_VIEW_PAGE_PREVIEW_ON.
                        gotoPage(Integer.parseInt(path));
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case WM_VIEW_PAGE_PREV_TTS:
                    movePage(false);
                    return true;
                case WM_VIEW_PAGE_NEXT_TTS:
                    movePage(true);
                    return true;
                case WM_VIEW_PAGE_PREV_10:
                    setFlipEnabled(false, true);
                    return true;
                case WM_VIEW_PAGE_NEXT_10:
                    setFlipEnabled(true, true);
                    return true;
                case WM_VIEW_PAGE_PREV_LONG:
                    movePageWithTts(false, false);
                    return true;
                case WM_VIEW_PAGE_NEXT_LONG:
                    movePageWithTts(true, false);
                    return true;
                case WM_VIEW_PAGE_PREV:
                    movePageWithTts(false, false);
                    return true;
                case WM_VIEW_PAGE_NEXT:
                    movePageWithTts(true, true);
                    return true;
                case WM_VIEW_SCROLL_UP:
                    scrollPage(false, true);
                    return true;
                case WM_VIEW_SCROLL_DOWN:
                    scrollPage(true, true);
                    return true;
                case WM_OPTION_RESULT_OK:
                    try {
                        // Settings are reloaded first so every apply and refresh call below reads
                        // the new values.
                        MyApp.controller.reloadState(getBaseContext());
                        MyApp.controller.applyLayout(this);
                        MyApp.controller.refresh();
                        MyApp.controller.applyScreenSettings(this, rootLayout, screenWakeLock, viewMode, true, true);
                        MyApp.controller.refreshSystemBars( this);
                        // The sleep timer is reapplied with the current end time, so changing
                        // options does not reset a running timer.
                        MyApp.controller.updateSleepTimer(this, ttsController.lastSpeakTime);
                        TtsManager.setAvailable(MyApp.controller.isTtsAvailable(getBaseContext()));
                        TtsManager.setPaused(MyApp.controller.isTtsPaused());
                        initNavButtons(true);
                        postMessage(MessageCode.WM_VIEW_CHANGE);
                        postMessage(MessageCode.WM_VIEW_CHANGE_TITLE_BAR);
                        ttsController.reset();
                        // View-level options are pushed only when the text view exists, and redraw
                        // comes last so it uses every value set above.
                        if (getTextView() != null) {
                            checkDownloadState();
                            dismissProgress();
                            initSwipeDetector();
                            getTextView().updateTextInfo();

                            getTextView().setPageSkipBlankLine(MyApp.controller.isSkipBlankLine());
                            getTextView().setPagePrevLine(MyApp.controller.isPagePrevLine());
                            getTextView().setEpubImageSize(MyApp.controller.getEpubImageSize());
                            getTextView().setEpubFontStyle(MyApp.controller.isEpubFontStyleOn());
                            getTextView().setEpubFontColor(MyApp.controller.isEpubFontColorOn());
                            getTextView().setEpubTextAlign(MyApp.controller.isEpubTextAlign());

                            getTextView().setTTS_TextColor(MyApp.controller.getTtsTextColor());
                            getTextView().redraw();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case WM_FILE_OPEN_FUNC_REQ:
                    try {
                        // The buffered open runs only when the text view exists; its failures are
                        // swallowed.
                        if (getTextView() != null)
                            getTextView().openText(bookPosition, bookmarks2, bookInfo2, "", -1);
                    } catch (Exception ex) {
                        // ignore
                    } finally {
                        // Always runs, even when the open throws, so the progress close is queued
                        // and the loading state is cleared.
                        postMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
                        if (getTextView() != null) {
                            getTextView().setLoading(false);
                            getTextView().finishOpen();
                        }
                    }
                    return true;
                default:
                    break;
            }
            // Codes this switch leaves (via break or default) go to MessageDispatcher first;
            // handleMessage is reached only if it returns false or anything above threw.
            boolean result = MessageDispatcher.dispatchMessageCode(this, copyMsg, messageCode);
            if(result) return true;
        } catch (Exception e) {
            // fall back to the default handler
        }

        // Gets the copied message, the same one the cases read.
        return handleMessage(copyMsg);
    }
    private int chosenSpeakIndex;
    private int savedState;

    static PowerManager.WakeLock getWakeLock(actViewText activity) {
        return activity.screenWakeLock;
    }

    static boolean isCurrentFileOpen(actViewText activity) {
        return activity.isCurrentFileOpen();
    }

    /** A text is open in the reader view. */
    private boolean isCurrentFileOpen() {
        return getTextView() != null && !TextUtils.isEmpty(getCurrentFileName());
    }

    static void resetReader(actViewText activity) {
        activity.resetReader();
    }

    static void refreshPageState(actViewText activity) {
        activity.refreshPageState();
    }

    static void refreshBookmarks(actViewText activity) {
        activity.refreshBookmarks();
    }

    static Handler getHandler(actViewText activity) {
        return activity.getHandler();
    }

    static boolean hasPreviousResultOf(actViewText activity) {
        return activity.hasPreviousResult();
    }

    static void refreshPanels(actViewText activity) {
        activity.closeDialog();
    }

    // Closes the open overlay views; returns whether anything was closed.
    private boolean closeViews(boolean includeDialogs, boolean allowIntercept) {
        boolean changed = false;
        boolean anyClosed = false;

        // When flag A is not set, nothing is hidden and the navigation refresh in the finally
        // block is skipped too, because this return comes before the try.
        if (!bookmarkStore2.isFlagASet()) {
            return false;
        }

        try {
            AppUtils.hideKeyboardForView(getCurrentFocus());

            fileInfo.hide(getBaseContext());

            // With interception enabled, the call counts as having closed something without
            // touching the zoom panel, so the stack below is then popped only when includeDialogs
            // is true.
            if (allowIntercept && MyApp.config.isInterceptEnabled(getBaseContext())) {
                anyClosed = true;
            } else if (!isFinishing() && ZoomPanel.closePanel(this, getToolbarContainer())) {
                anyClosed = true;
            }

            // Views are taken from the front of the list. Without includeDialogs at most one is
            // hidden per call. With it, the whole list is emptied.
            if (!anyClosed || includeDialogs) {
                while (!shownViews.isEmpty()) {
                    View view = (View) shownViews.get(0);

                    // Hiding tv1_layout turns skipping on and hiding the toolbar container turns
                    // it off. Any other view leaves the skip state unchanged until the list
                    // becomes empty.
                    if (getTextView() != null) {
                        if (view == findViewById(R.id.tv1_layout)) {
                            getTextView().setSkip(true);
                        } else if (view == getToolbarContainer()) {
                            getTextView().setSkip(false);
                        }
                    }

                    AppUtils.hideView(view);
                    shownViews.remove(0);
                    anyClosed = true;

                    if (!includeDialogs) {
                        break;
                    }
                }
            }

            // An empty list always ends with skipping off, whatever the views closed above set.
            if (shownViews.isEmpty() && getTextView() != null) {
                getTextView().setSkip(false);
            }

            changed = anyClosed;
        } catch (Exception e) {
            // On failure the result still reports whatever was closed before the exception.
            changed = anyClosed;
        } finally {
            // Runs after both success and failure, so the navigation buttons always match the
            // list's emptiness.
            initNavButtons(shownViews.isEmpty());
            refreshBookmarks();
        }

        return changed;
    }

    private void openCurrentFile() {
        String path = getCurrentFileName();
        openFileRequest(path);
    }

    private void reopenCurrentFile() {
        try {
            String path = getCurrentFileName();
            loadLastPosition(path);
            scrollToStart();
        } catch (Exception e) {
            // ignore
        }
    }

    private void restartTimers() {
        try {
            updateStatusBar();
            clearSelection();
        } catch (Exception e) {
            // ignore
        }
    }

    private void releaseWakeLock() {
        MyApp.config.releaseWakeLock(pageWakeLock);
    }

    static boolean isSpeakIndexPending(actViewText activity) {
        return activity.speakIndexPending;
    }

    static void updateSkip(actViewText activity) {
        activity.applySkip();
    }

    static void updateSidePanel(actViewText activity) {
        activity.switchDisplayMode();
    }

    private Runnable buildLoadTask(boolean includeDialogs) {
        try {
            // A null character buffer for filePath means there is nothing to load, so no task is
            // built and none of the state changes below happen.
            char[] fileChars = TextBuffer.stringToChars(filePath);
            if (fileChars == null) {
                return null;
            }

            AppUtils.hideKeyboardForView(getCurrentFocus());
            prepareLoad();
            // busy is cleared before the task exists, even if a later check still returns null.
            busy = false;
            updateNavButtons(false);

            boolean isEpubOrChm = isEpubOrChm();
            boolean isZip = isZipBook();
            String epubName = isEpubOrChm ? FileBrowser.getProgressDialog().getEpubName(getBaseContext()) : "";
            // For a non-zip book this falls back to the EPUB/CHM name. For a file that is neither,
            // that name is "", so the check below returns null.
            String zipPath = isZip ? FileBrowser.getProgressDialog().getZipPath(getBaseContext()) : epubName;

            if (zipPath == null || zipPath.isEmpty()) {
                return null;
            }

            // The lambda captures the values computed now, not the state at the time it runs.
            return () -> searchSpines(isZip, zipPath, isEpubOrChm, includeDialogs, fileChars);
        } catch (Exception e) {
            return null;
        }
    }

    private void openFileRequest(String filePath) {
        try {
            MyApp.config.prepareFileOpen(getBaseContext());
            MyApp.config.resetFileOpen();
            postMessage(MessageCode.WM_FILE_OPEN_REQ_AUTO, filePath);
        } catch (Exception e) {
            // ignore
        }
    }

    private void loadLastPosition(String filePath) {
        try {
            bookmarkHelper.load(this, filePath);
            FileRecord record = FileRecord.parse(filePath);
            // A negative minimum page means no saved position, so the view is not scrolled. A null
            // record also skips scrolling.
            if (record != null && record.getMinPage() >= 0) {
                scrollToPosition(record.getMinPage());
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void showBackgroundDialog(View view) {
        try {
            UpdateDialog dialog = new UpdateDialog(this, true, getBackgroundListener());
            dialog.showDialog();
        } catch (Exception e) {
            // ignore
        }
    }

    private void updateSplitButtons(boolean allow) {
        boolean nextEnabled = false;
        boolean prevEnabled = false;

        try {
            // When not allowed, the bar is hidden but the previous next/prev button states are
            // left as they were.
            if (!allow) {
                setBottomBarVisible(false);
                return;
            }

            ResumeMode nextMode = MyApp.config.getNextResumeMode();
            // path is assigned inside each condition. Short-circuiting means it is only read after
            // the view check and the mode check pass.
            String path;
            if (getTextView() != null
                    && nextMode != ResumeMode.NONE
                    && (path = getCurrentFileName()) != null
                    && !path.isEmpty()
                    && !StorageHelper.isRelativeAlias(getBaseContext(), path)
                    && (nextMode == ResumeMode.ALWAYS || isLastPage())) {
                nextEnabled = true;
            }

            ResumeMode prevMode = MyApp.config.getPrevResumeMode();
            if (getTextView() != null
                    && prevMode != ResumeMode.NONE
                    && (path = getCurrentFileName()) != null
                    && !path.isEmpty()
                    && !StorageHelper.isRelativeAlias(getBaseContext(), path)
                    && (prevMode == ResumeMode.ALWAYS || isLastPage())) {
                prevEnabled = true;
            }

            setNextButtonState(nextEnabled);
            setPrevButtonState(prevEnabled);
            // The bar shows only if at least one button is enabled. If an exception is thrown
            // above, bar and buttons keep their old state.
            setBottomBarVisible(nextEnabled || prevEnabled);
        } catch (Exception e) {
            // ignore
        }
    }

    private void scheduleWakeLockTimeout() {
        // 600_000 ms is 10 minutes.
        long timeout = 600_000L;
        AppUtils.acquireWakeLock(pageWakeLock, timeout);
    }

    static int chosenSpeakIndexOf(actViewText activity) {
        return activity.chosenSpeakIndex;
    }

    static void updateScroll(actViewText activity) {
        activity.resumeSession();
    }

    static void showQuickMenuOf(actViewText activity) {
        activity.showQuickMenu();
    }

    private Runnable buildScrollTask(boolean includeDialogs) {
        Runnable task = null;

        try {
            char[] fileChars = TextBuffer.stringToChars(filePath);
            if (fileChars == null) {
                return null;
            }

            // A negative dragOffset marks it as unset. It is filled once from the current row and
            // then kept for later tasks.
            if (dragOffset < 0) {
                dragOffset = getTextView().rowOffsetOf(getTextView().getRow());
            }

            // The buffer length is captured now, so the task searches up to the length at build
            // time.
            int fileBufLen = getTextView().getFileBufLen();
            task = () -> searchMatches(includeDialogs, fileChars, fileBufLen);
        } catch (Exception e) {
            // ignore
        }

        return task;
    }

    private void scheduleSpeechInit() {
        try {
            // With speech off, the call-state monitor is stopped instead and nothing is scheduled.
            if (!MyApp.config.isSpeechEnabled()) {
                stopCallStateMonitor();
                return;
            }

            // While autoScrollTimer is set, nothing new is scheduled, which prevents a second
            // start.
            if (callStateWatch != null) {
                return;
            }

            // The speech start is delayed by 1000 ms, i.e. one second.
            handler.postDelayed(() -> initSpeech(), 1000L);
        } catch (Exception e) {
            // ignore
        }
    }

    private void showEffectsDialog(View view) {
        try {
            TextDialog dialog = new TextDialog(this, true, getEffectsListener());
            dialog.showDialog();
        } catch (Exception e) {
            // ignore
        }
    }

    private void applyFontSettings() {
        try {
            TtsController.restart(TtsController.resolveActivity(this), getTtsCallback());
        } catch (Exception e) {
            // ignore
        }
    }

    static void setMenuDialog(actViewText activity, PdfViewDialog dialog) {
        activity.dialog = dialog;
    }

    static void applyRow(actViewText activity, int row) {
        activity.setPageFromSeek(row);
    }

    static void openSettings(actViewText activity) {
        activity.showSettingsDialog();
    }

    private void dismissProgress() {
        try {
            if (penRemote != null) {
                penRemote.disconnect(this);
            }
            penRemote = null;
        } catch (Exception e) {
            // ignore
        }

        // Cleared again here so the field is null even when disconnect throws.
        penRemote = null;
    }

    private void setKeepScreenOn(boolean keepOn) {
        MyApp.config.applyStatusBar(this, keepOn);
    }

    private void showViewerSettingsDialog(View view) {
        try {
            TabbedSettingsDialog dialog = new TabbedSettingsDialog(this, true, getSettingsListener());
            dialog.showDialog();
        } catch (Exception e) {
            // ignore
        }
    }

    private void applySplitMode(SplitMode mode) {
        try {
            getTextView().setSplitMode(mode);
            // the setter only redraws; the text is laid out again in one or two columns
            relayoutReader(this);
            // Stores the mode read back from the view, not the requested one, so config holds
            // whatever the view actually applied.
            MyApp.config.setSplitMode(getTextView().getSplitMode());
            MyApp.config.save(getBaseContext());

            AppUtils.setTextFromArrayId(this, R.id.tc_mode, R.array.selectMode,
                    MyApp.config.getSplitType().index());

            String message = AppUtils.getStringRes(this, R.string.common_status_ok)
                    + " " + AppUtils.getStringRes(this, R.string.common_status_switch_select) + " ";

            // Any mode other than NONE or SPLIT is reported as AUTO.
            if (mode == SplitMode.NONE) {
                message += "OFF";
            } else if (mode == SplitMode.SPLIT) {
                message += "ON";
            } else {
                message += "AUTO";
            }

            MessageDispatcher.showTextWithFlag(this, LogFilter.NORMAL, message, false);
        } catch (Exception e) {
            // ignore
        }
    }

    static void setReady(actViewText activity, boolean ready) {
        activity.busy = ready;
    }

    static PreviewPanel previewPanelOf(actViewText activity) {
        return activity.getPreviewPanel();
    }

    static void updateMenuVisibilityOf(actViewText activity) {
        activity.updateMenuVisibility();
    }

    private void searchNext() {
        try {
            getSearchDialog().hideContent();
        } catch (Exception e) {
            // ignore
        }
    }

    private FileListView getSearchDialog() {
        try {
            // Created lazily on first use and then reused. If construction throws, null is
            // returned, and callers rely on their own catch.
            if (bookmarkStore == null) {
                bookmarkStore = new FileListView(this, true, getToolbarHolder().getRootView(), getFileListCallback());
                bookmarkStore.displayMode = FileType.TEXT;
                // Hidden right after creation so that the first use starts from a closed state.
                bookmarkStore.hideContent();
            }
        } catch (Exception e) {
            // ignore
        }

        return bookmarkStore;
    }

    private void hideSplitViews() {
        try {
            fileInfo.hide(this);
            fileInfo.detach(contentGroup);
            AppUtils.toggleInvisible(findViewById(R.id.toolbar_split), false);
            AppUtils.toggleInvisible(findViewById(R.id.layout_pdf), false);
        } catch (Exception e) {
            // ignore
        }
    }

    private void showPageSettingsDialog(View view) {
        try {
            TabsDialog dialog = new TabsDialog(this, true, getPageSettingsListener());
            dialog.showDialog();
        } catch (Exception e) {
            // ignore
        }
    }

    private void setAutoSplit() {
        applySplitMode(SplitMode.AUTO);
    }

    static void setLastPageMax(actViewText activity, int value) {
        activity.lastPageMax = value;
    }

    static ResultPanel resultPanelOf(actViewText activity) {
        return activity.getResultPanel();
    }

    static void applyAutoScroll(actViewText activity, boolean enabled) {
        activity.setLayoutMode(enabled);
    }

    private void searchFrom(int start) {
        try {
            FileListView dialog = getSearchDialog();
            dialog.showItem(start);
        } catch (Exception e) {
            // ignore
        }
    }

    private void searchAgain() {
        searchNext();
    }
    private ViewGroup contentLayout;
    private boolean primaryOption;
    private boolean secondaryOption;
    private CallStateMonitor callStateMonitor;
    private IntentLauncher primaryLauncher;
    private IntentLauncher secondaryLauncher;
    private int firstLimit;
    private int secondLimit;
    private boolean optionFlag;
    private int modeValue;
    private int stateValue;
    private TextBuffer textBuffer;
    private AttributeMap attributeMap;
    private String baseName;
    private int countValue;
    private PausableTaskQueue backgroundQueue;
    private PausableTaskQueue autoPageQueue;
    private PreviewPanel previewPanel;
    private int currentState;
    private boolean paused;
    private long lastUpdateTime;
    private String lastTitle;
    private String lastKey;
    private boolean ready;
    private TouchAction2 wheelMode;
    private int lastIndex;
    private String pendingText;
    private ImageView imageView;
    private PdfViewDialog pdfViewDialog;
    private PowerManager.WakeLock dimWakeLock;
    private ConnectCounter connectCounter;
    private long startTime;

/**
 * Wires the reader callbacks, pushes every controller setting into the text view, then applies
 * them. An exception anywhere skips the remaining settings silently, but the finally block still
 * calls finishLayout.
 */
private void applyReaderSettings() {
    try {
        TtsManager.setAvailable(MyApp.controller.isBtPlayDisabled());
        TtsManager.setPaused(MyApp.controller.isResumeButtonDisabled());
        initFileManager();
        // Enabled only when TTS auto start and the TTS control button are both on.
        autoPageEnabled = MyApp.controller.isTtsAutoStart() && MyApp.controller.isTtsControlButton();

        getResultPanel().setViewer(getTextView());
        getResultPanel().setActivity(this);
        getResultPanel().setUpRecycler(this);

        getTextView().setRootHandler(getHandler());
        getTextView().setRootActivity(this);

        getTextView().setBaseView(rootLayout);
        getTextView().setTextView(findTitleView());

        getTextView().setCursorStart(R.id.start_cursor);
        getTextView().setCursorEnd  (R.id.end_cursor);
        // Any selection left from before is cleared after the cursor ids are assigned.
        getTextView().clearSelection();

        FileBrowser.getProgressDialog().setSyncEnabled(MyApp.controller.isEpubFontOn());

        backgroundColor2 = MyApp.controller.getBackColor();
        MyApp.controller.getFileInfoType();

        getTextView().setOnListener(new ReaderCallback() {

            // Stops speech, clears the stored TTS position, then refreshes the panels, page and
            // scroll. An exception skips the remaining steps.
            private void resetAfterLoad() {
                try {
                    MyApp.controller.hasTtsTemp(getBaseContext());
                    MyApp.controller.clearTtsOldPos(getBaseContext());

                    sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                    if(!resultPanelOf(actViewText.this).dirty) resultPanelOf(actViewText.this).reload();
                    refreshPanels(actViewText.this);
                    refreshPageView3(actViewText.this);
                    updateScroll(actViewText.this);
                } catch(Exception e) {
                }
            }

            private void onMenuClosed(PopupMenu m) {
                textViewOf(actViewText.this).setMenuOpen(false);
                textViewOf(actViewText.this).hideMenu();
            }

            // The item id is the menu index i assigned in onTextTap, and TtsAction.fromIndex maps
            // it back. The order of R.array.txt_select_menus must therefore follow TtsAction's
            // index order. Every branch returns true, so a click is always reported as consumed.
            private boolean menu2Handle(View finalV, String w, int x, int y, MenuItem item) {
                TtsAction t=TtsAction.fromIndex(item.getItemId());
                switch(t) {
                    case TTS_PLAY_CUR: {
                        // read aloud from the touched text position
                        int cur=textViewOf(actViewText.this).getTouchTextPos();

                        try {
                            textViewOf(actViewText.this).stopTts(false);
                            pauseTtsIfPlayingOf(actViewText.this);
                        }catch (Exception e) {}

                        getSettings(actViewText.this).currentIndex = cur;
                        getSettings(actViewText.this).applyPosition(getBaseContext(), getSettings(actViewText.this).currentIndex);

                        setTtsActive(actViewText.this, true);
                        setLastProgress(actViewText.this, getSettings(actViewText.this).currentIndex);
                        try {
                            textViewOf(actViewText.this).setSelectable(false);
                            textViewOf(actViewText.this).refreshState();
                        } catch (Exception e) {}
                        // The play request is posted with a 200 delay, after selection has been
                        // switched off and the view refreshed.
                        postMessageDelayedOf(actViewText.this, MessageCode.WM_TOUCH_TTS_PLAY_CUR_TEXT_SELECT, 200, new String[0]);

                        return true;
                    }
                    case EDIT:
                       showEditDialog(finalV, w, x, y);
                        return true;
                    case REPLACE:
                    showReplaceDialog(finalV, "");
                        return true;
                    default:
                        return true;
                }
            }

            @Override
            public boolean onZoneTouch(MotionEvent e, TapZone zone) {    // Touch zone
                try {
                    // NONE is not consumed and no command is looked up. Any exception also reports
                    // the touch as not consumed.
                    if(zone==TapZone.NONE) return false;

                    ActionCommand cmd = MyApp.controller.getTapAction(textViewOf(actViewText.this).getViewType(), zone);
                    // In the top-left zone with no bound command, a tap falls back to system
                    // brightness, but only when system brightness is allowed and auto brightness
                    // is off.
                    if(zone==TapZone.TOP_LEFT && cmd==ActionCommand.NONE && MyApp.controller.isSystemBrightnessAllowed() && !MyApp.controller.isBrightnessAuto()) {
                        sendEvent(actViewText.this, MessageCode.WM_BRIGHT_SYSTEM, new String[0]);
                        return true;
                    }
                    return handleTouch(actViewText.this, e, cmd, true);
                } catch(Exception ignored) {
                    return false;
                }
            }

            @Override
            public void onFinish() {
                try {
                    // Saving runs in its own try so the release below still happens if it fails.
                    // getActivity returns this activity, so the activity is what gets released.
                    MyApp.controller.saveRecentFile(getBaseContext(), filePathOf(actViewText.this), true);
                } catch (Exception e) {}
                ContextUtils.release(getActivity());
            }

            @Override
            public void onRefresh() {}

            @Override
            public boolean onCommandTouch(MotionEvent e, ActionCommand cmd) { return handleTouch(actViewText.this, e, cmd, false); }   // Touch buttons

            // The wheel scroll mode sets the step: a page, half a page, or 3 or 5 lines. enabled
            // is passed through to each move unchanged. Any other mode, or an exception, falls
            // through to the default handling.
            @Override
            public boolean onBrightnessToggle(boolean enabled) {
                try {
                    TouchAction2 animationType2 = MyApp.controller.getWheelScrollMode();
                    switch (animationType2) {
                        case WHEEL_PAGE:       scrollPage(enabled, true); return true;
                        case WHEEL_PAGE_HALF:  scrollHalfPage(enabled, true); return true;
                        case WHEEL_LINE_3:     moveLines(actViewText.this, enabled, 3, true); return true;
                        case WHEEL_LINE_5:     moveLines(actViewText.this, enabled, 5, true); return true;
                        default:               break;
                    }
                } catch (Exception exception) {}

                return super.onBrightnessToggle(enabled);
            }

            @Override
            public Locale getLocale() {
                try {
                    // The locale comes from the settings' locale source when one exists.
                    // Otherwise, or on an exception, the default locale is used.
                    if(TtsController.getEngine(getSettings(actViewText.this))!=null) return TtsController.getEngine(getSettings(actViewText.this)).getLocale();
                } catch (Exception e) {}

                return super.getLocale();
            }

            @Override
            public int getTextSize() {
                return super.getTextSize();
            }

            @Override
            public int getRotation() {
                return super.getRotation();
            }

            @Override
            public boolean isTtsActive() {
                // True only while TTS is on and also playing.
                return getSettings(actViewText.this).isTtsOn() && getSettings(actViewText.this).isPlaying();
            }

            @Override
            public void onColorChanged(int start, int end, boolean first, boolean second) {
                try {
                    String color = textViewOf(actViewText.this).getBackColor();
                    // With useRealBackColor on, the real back colour replaces the configured one
                    // for every step below.
                    if(MyApp.controller.useRealBackColor()) color = textViewOf(actViewText.this).getBackColor_Real();
                    int parsed = Color.parseColor(color);
                    applyBackColor(actViewText.this, parsed);
                    applyBarColor(actViewText.this, parsed);
                    View view = actViewText.this.findViewById(2131297604);
                    if(view!=null) {
                        view.setBackgroundColor(parsed);
                        updateBackImage();
                        updateSystemBars(actViewText.this);
                    }
                    // the panel takes the page's colour; the reader's own back colour setting stays as chosen
                    previewPanelOf(actViewText.this).applyBackColor(getBaseContext(), color);
                } catch (Exception e) {}
            }

            public void updateBackImage() {
                try {
                    View view = actViewText.this.findViewById(2131297604);
                    if(view!=null) {
                        Bitmap bitmap = textViewOf(actViewText.this).buildBackImage(view.getWidth(), view.getHeight());
                        Bitmap shown = textViewOf(actViewText.this).getBackImageBW()
                                ? BitmapUtils.toGrayscale(bitmap) : bitmap;
                        Drawable drawable = BitmapUtils.toDrawable(getBaseContext(), shown);
                        if(drawable!=null) view.setBackground(drawable);
                    }
                } catch (Exception e) {}
            }

            @Override
            public boolean onSingleTap(MotionEvent e) {
                // True means the event was taken for editing text. The selection and its menu are
                // then shown; otherwise the selection is cleared. The result is returned as the
                // tap's consumed flag.
                boolean editTextBusy = handleMotionEvent(e);
                if(editTextBusy) {
                    textViewOf(actViewText.this).showSelection();
                    textViewOf(actViewText.this).showSelectionMenu();
                } else textViewOf(actViewText.this).clearSelection();

                return editTextBusy;
            }

            @Override
            public boolean onTextSelect(String txt, int s, int f) {
                showEditDialog(textViewOf(actViewText.this), txt, s, f);
                return true;
            }

            @Override
            public void onSaveState() {
                        ViewerSettingsPanel2.saveStateTo(actViewText.this, actViewText.this.getSettingsListener());
            }

            @Override
            public void onMessage(String msg) {
              try {
                  ViewerSettingsPanel2.applyFontAndNotify(actViewText.this, FontFamily.FONT_USER, msg, actViewText.this.getSettingsListener());
              } catch (Exception e) {}
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getActivity() {
                return actViewText.this;
            }

            // Key down and key up both store the flag and post WM_VIEW_GO_PAGE. They always return
            // true, so the key is consumed.
            @Override        public boolean onKeyDown(final boolean flag) { TextSettings.setFlag(getSettings(actViewText.this), flag);  sendEvent(actViewText.this, MessageCode.WM_VIEW_GO_PAGE, new String[0]); return true; }
            @Override        public boolean onKeyUp(final boolean flag) {        TextSettings.setFlag(getSettings(actViewText.this), flag);  sendEvent(actViewText.this, MessageCode.WM_VIEW_GO_PAGE, new String[0]); return true; }

            // Returns false even after the file has been opened.
            @Override        public boolean onOpenFile(final String path, final int index) {                openFileRecord(actViewText.this, FileRecord.parse(path), index); return false; }
            @Override        public void    onClose() {                getTextPager(actViewText.this).dismiss(actViewText.this); }
            // Handles a link tap. ntr is parsed as a FileRecord, and its name is split at the
            // first '#' into the book path and the entry inside that book. For example,
            // "book.epub#ch2" gives bookPath "book.epub" and bookSub "ch2". Returns false only
            // when the reader view is missing or an exception escapes.
            @Override        public boolean onBookmarkSave(final String ntr, final String nt4, final boolean flag) {
                    if(textViewOf(actViewText.this)==null) return false;

                    String rootPath="";
                    String bookName = "";
                    String bookPath = "";
                    String bookSub="";
                    String currentFile;
                    FileRecord nowEntry;

                    try {
                        currentFile = filePathOf(actViewText.this);
                        nowEntry = FileRecord.parse(ntr);
                        if(nowEntry!=null) {
                            try {
                                rootPath = FileBrowser.getProgressDialog().getRootPath(getBaseContext());
                                bookName = nowEntry.getName();
                                // the part after '#' names the entry inside the book
                                final int sp = bookName.indexOf('#');
                                // The split needs sp > 0, so a name that starts with '#' counts as
                                // having no separator. In that case, and when there is no '#' at
                                // all, the sub part comes from nt4 after its first '#', and the
                                // whole name becomes the book path.
                                if (sp > 0) {
                                    bookSub    = TextUtils2.substringFrom(bookName, sp+1);
                                    bookPath   = TextUtils2.substringSafe(bookName, 0, sp);
                                } else {
                                    final int sp2 = nt4.indexOf('#');
                                    if(sp2>0)   bookSub = TextUtils2.substringFrom(nt4, sp2+1);
                                    else        bookSub = "";
                                    bookPath  = bookName;
                                }
                            } catch (Exception exception) {
                                // If the split fails, the whole name is the book path, and bookSub
                                // keeps whatever it already held.
                                bookPath = bookName;
                            }

                            List strs = nowEntry.getSegments();
                            for(int i=0;i<strs.size() && !nowEntry.getSegment(i).isEmpty();i++) {}
                        }
                    } catch (Exception exception) {
                        return false;
                    }

                    String mainScanned;
                    try {
                        // rootPath stays "" when ntr did not parse, so such links also land here
                        // and are resolved inside the current book. When isTtsAppCloseEnabled is
                        // set, the reader jumps to the position keyed by "^^" plus bookSub, and
                        // only if that key is found (a result of 0 or more). Otherwise it follows
                        // ntr.
                        if (  nt4.isEmpty() ||
                              rootPath.isEmpty()
                        ) {
                            showMessage(actViewText.this, currentFile);

                            if(textViewOf(actViewText.this).isTtsAppCloseEnabled()) {
                                String key01 = "^^" + bookSub;
                                int key=textViewOf(actViewText.this).getSection().getPosition(key01);
                                if(key>=0) {
                                    textViewOf(actViewText.this).setPos(key);
                                }
                                return true;
                            }
                            textViewOf(actViewText.this).followLink(ntr);
                            return true;
                        }

                        if(nowEntry!=null) {
                            nowEntry = new FileRecord();
                        }

                        nowEntry.reload(currentFile);
                        nowEntry.getName();

                        ArchiveExtractor ax1 = new ArchiveExtractor(false);

                        // If the archive at rootPath cannot be opened, or bookPath cannot be
                        // extracted, the method returns true without showing a dialog.
                        if(!ax1.openAndSelect(getBaseContext(), rootPath, "", -1))
                            return true;

                        DataBuffer bb=new DataBuffer();

                        ax1.setAltNamesEnabled(true);
                        if(!ax1.extractEntryTo(bb, bookPath)) return true;

                        TextBuffer obj=new TextBuffer(bb.data, bb.size());

                        // The extracted bytes are wrapped in a TextBuffer, and resolveLink turns
                        // them into the text shown in the confirm dialog.
                        mainScanned=resolveLink(actViewText.this, obj, bookName, nt4);
                    } catch(Exception ex) {
                        return false;
                    }

                    try {
                        String caption     = textViewOf(actViewText.this).getLinkText();
                        Typeface typeFace = textViewOf(actViewText.this).getTextView().getTypeface();
                        // bookSub is reassigned above, so the anonymous listener and the lambda
                        // need this final copy.
                        final String linkSub = bookSub;
                        new ConfirmDialog(actViewText.this, caption, mainScanned, typeFace, new ConfirmDialog.ConfirmListener() {

                            private void openLink(String arg) {
                                openTextFileOf(actViewText.this, arg);
                            }

                            @Override
                            public void onCancelled(ConfirmDialog dialog2) {
                                super.onCancelled(dialog2);
                            }

                            @Override
                            public void onConfirmed(ConfirmDialog dialog2) {
                                try {
                                    showMessage(actViewText.this, currentFile);
                                    if(textViewOf(actViewText.this).isTtsAppCloseEnabled()) {
                                        openTextFileOf(actViewText.this, linkSub);
                                    } else {
                                        if(!linkSub.isEmpty()) {
                                            textViewOf(actViewText.this).setOnRunOnce(() -> openLink(linkSub));
                                        }
                                        textViewOf(actViewText.this).followLink(ntr);
                                    }
                                } catch(Exception ex) {
                                }
                            }
                        }).show();
                        // Returns true whatever the user picks in the dialog, and also when
                        // building the dialog throws.
                        return true;
                    } catch (Exception ex) {
                        return true;
                    }
            }

            @Override
            public boolean onCommandLongPress(MotionEvent e, ActionCommand cmd) { return handleTouch(actViewText.this, e, cmd, false); }  // Long touch

            @Override
            public void onFileOpened(String path) {
                try {
                    // The page info is laid out and the view moves to the position the file opened at.
                    textViewOf(actViewText.this).reloadTheme(true);
                } catch (Exception e) {}
                try {
                    MyApp.controller.setCurrentFile(actViewText.this, path);
                    MyApp.controller.lastFileName = path;
                    MyApp.controller.hasTtsTemp(getBaseContext());
                    MyApp.controller.clearTtsOldPos(getBaseContext());
                    View view = getToolbarView(actViewText.this);
                    if(view!=null) {
                        AppUtils.setText(view.findViewById(2131298278), "");
                    }
                    getSettings(actViewText.this).reset(getBaseContext());
                    try {
                        if(getProgressBar(actViewText.this)!=null) getProgressBar(actViewText.this).reset();
                    } catch (Exception e) {}
                    sendEvent(actViewText.this, MessageCode.CODE_UPDATE_SEEK_BAR, new String[0]);
                    updateTitle(actViewText.this, path);
                    refreshBookmarks(actViewText.this);
                    refreshInfo(actViewText.this);
                    setFileChanged(actViewText.this, true);
                    setNeedRedraw(actViewText.this, true);
                    updateProgress(actViewText.this);
                    updateButtons(actViewText.this);
                    // start reading aloud right after opening, when enabled
                    if(!hasNextResultOf(actViewText.this) && textViewOf(actViewText.this)!=null && MyApp.controller.isTtsAutoStart()) {
                        setTtsActive(actViewText.this, true);
                        setLastProgress(actViewText.this, -1);
                        textViewOf(actViewText.this).getTTS().start();
                        postMessageDelayedOf(actViewText.this, MessageCode.WM_TOUCH_TTS_PLAY_CUR_TEXT_SELECT, 200, new String[0]);
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onFileReset(String path) {
                try {
                    MyApp.controller.setCurrentFile(actViewText.this, path);
                    setFileChanged(actViewText.this, true);
                    setSearchText(actViewText.this, "");
                    setSearchKey(actViewText.this, "");
                    actViewText.this.getStatusView().setStatusMessage("");
                    try {
                        textViewOf(actViewText.this).clearFile();
                    } catch (Exception e) {}
                    ThreadUtil.runOnUiThread(actViewText.this, () -> resetAfterLoad());
                } catch (Exception e) {}
            }

            @Override public boolean onTouchAction(final MotionEvent e, final InputSource src, final PointerButton dir, final TouchGesture gesture, final boolean flag) {
                return handleViewTouch(textViewOf(actViewText.this), e, src, dir, gesture, flag);
            }

            @Override
            public boolean onLinkTap(MotionEvent e, String call) {
                // A non-null, non-empty call is posted as a show-image message with a 100 delay.
                // The tap is never reported as consumed.
                if(call!=null && !call.isEmpty()) {
    try {
                    postMessageDelayedOf(actViewText.this, MessageCode.WM_MSG_SHOW_IMAGE, 100, new String[]{call});
}catch (Exception ignored) {
}
                }
                return false;
            }

            @Override
            public boolean onTextTap(MotionEvent e, String txt, int s, int f) {
                try {
                    textViewOf(actViewText.this).getCharHeight();
                    int hs=(int) textViewOf(actViewText.this).getCharHeight();
                    List<String> menuList = AppUtils.getStringList(getBaseContext(),R.array.txt_select_menus);
                    View decorView = getWindow().getDecorView();
                    ViewGroup contentView= decorView.findViewById(android.R.id.content);
                    View v = new View(getBaseContext());

                    // invisible anchor for the popup at the touched text
                    v.setLayoutParams(new ViewGroup.LayoutParams(1, hs));
                    v.setBackgroundColor(0);
                    contentView.addView(v);

                    v.setX(e.getX());
                    v.setY(e.getY());

                    PopupMenu menu = new PopupMenu(getBaseContext(), v, Gravity.CENTER);
                    Menu menu2 = menu.getMenu();
                    for(int i=0;i< menuList.size();i++) {
                        // Each entry is a format string with the tapped text filled in. An entry
                        // of the form "Copy %s" with txt "word" shows "Copy word". Entries without
                        // a specifier show as they are, because String.format ignores extra
                        // arguments.
                        menu2.add(11, i, 0, String.format(Locale.getDefault(), (String)menuList.get(i), txt));
                    }
                    menu.setOnDismissListener(mm -> onMenuClosed(mm));
                    menu.setOnMenuItemClickListener(m -> menu2Handle(v, txt, s, f, m));

                    menu.show();
                } catch (Exception exception) {
                }
                // Always returns false, even after the popup was shown.
                return false;
            }
    });

                getTextView().setup();
                getTextView().prepare();
                // These repeat the handler, base view and title view assignments from above. Keep
                // them after setup() and prepare().
                getTextView().setRootHandler(getHandler());
                getTextView().setBaseView(rootLayout);
                getTextView().setTextView(findTitleView());


                boolean readerMode = MyApp.controller.isReaderMode(this);
                getTextView().setReaderMode(readerMode);
                // Reader mode is set and refreshed before the individual layout and font settings
                // below.
                refreshReader(false);

                getTextView().setLineSpace(MyApp.controller.getLineSpacing());
                getTextView().setCharSpace(MyApp.controller.getCharSpace());
                getTextView().setSpaceSize(MyApp.controller.getSpaceSize());
                getTextView().setMarginRightSame(MyApp.controller.isMarginWidthSame());
                getTextView().setMargins(MyApp.controller.getMarginWidth(), MyApp.controller.getMarginRight());
                getTextView().setMarginTop   (MyApp.controller.getMarginTop   ());
                getTextView().setMarginBottom(MyApp.controller.getMarginBottom());
                getTextView().setMarginSplit(MyApp.controller.getMarginSplit());
                getTextView().setFontSize(MyApp.controller.getFontSize());
                getTextView().setFontScale(MyApp.controller.getFontScale());
                // The user font path is applied only when the font family is FONT_USER.
                if(MyApp.controller.getFontName()==FontFamily.FONT_USER)
                    ViewerSettingsPanel2.setUserFontPath(this, MyApp.controller.getUserFontPath(), getSettingsListener());
                applyFontAndBackColor(MyApp.controller.getTextColor(), MyApp.controller.getBackColor());
                getTextView().setFontBold(MyApp.controller.isFontBold());
                getTextView().setFontItalic(MyApp.controller.isFontItalic());
                getTextView().setFontShadow(MyApp.controller.isFontShadow());
                getTextView().setPagePrevLine(MyApp.controller.isPagePrevLine());
                getTextView().setPageLastCheck(MyApp.controller.isPageLastFill());
                getTextView().setTrimLeft(MyApp.controller.isTrimLeft());
                getTextView().setTrimRight(MyApp.controller.isTrimRight());
                getTextView().setPageSkipBlankLine(MyApp.controller.isSkipBlankLine());
                getTextView().setWordWrapType(MyApp.controller.getWordWrapType());
                getTextView().setWordWrapNatural(MyApp.controller.isWordWrapNatural());
                getTextView().setIndentSize(MyApp.controller.getIndentSize());
                getTextView().setViewDirect(MyApp.controller.getTextViewRight());
                getTextView().setSplitMode(MyApp.controller.getSplitType());
                getTextView().setSplitLine(MyApp.controller.isSplitLine());

                getTextView().setVerticalMode(MyApp.controller.getVerticalMode());

                getTextView().setChangeHanja(MyApp.controller.isChangeHanja());
                getTextView().setChangeJapan(MyApp.controller.isChangeJapan());
                getTextView().setTextArrange_LineType(MyApp.controller.getArrangeType());
                getTextView().setTextArrange_ForceLineType(app.viewer.option.SpacingMode.fromValue(MyApp.controller.getArrangeForceType().getIndex()));
                getTextView().setTextArrange_Gal_Use(MyApp.controller.isGalmuriArrange());
                getTextView().setTextArrange_TextReplace_Use(MyApp.controller.isArrangeReplace());
                getTextView().setTextArrange_HtmlTag_Del(MyApp.controller.isHtmlTagArranged());
                getTextView().setTextArrange_Space_Del(MyApp.controller.isArrangeSpaceOn());
                getTextView().setTextArrange_LangDelete(MyApp.controller.getDeleteLang());
                getTextView().setTextAlign(MyApp.controller.getTextAlign());
                getTextView().setTextProcessingType(MyApp.controller.getTextProcessingType());
                getTextView().setRubyType(MyApp.controller.getRubyType());
                getTextView().setRubyUse(MyApp.controller.isChangeRuby());
                getTextView().setRubyTextColor(MyApp.controller.getRubyColorText());
                // the ruby dictionary's words and readings, the glosses generated furigana shows
                getTextView().setGlossDictionary(MyApp.controller.getRubyDictionary(this));
                getTextView().setGenFuri(MyApp.controller.isRubyGenerate());

                getTextView().setImageShowType(MyApp.controller.getEpubImageShow());
                getTextView().setAutoCropType(MyApp.controller.getAutoCropType());
                getTextView().setEpubImageSize(MyApp.controller.getEpubImageSize());
                getTextView().setEpubImagePageCut(MyApp.controller.isEpubImageCutOn());
                getTextView().setStretch(MyApp.controller.isViewStretch());
                getTextView().setEpubFontStyle(MyApp.controller.isEpubFontStyleOn());
                getTextView().setEpubFontColor(MyApp.controller.isEpubFontColorOn());
                getTextView().setEpubTextAlign(MyApp.controller.isEpubTextAlign());

                getTextView().setTTS_TextColor(MyApp.controller.getTtsTextColor());

                getTextView().setAutoScrollType(MyApp.controller.getAutoScrollType());
                getTextView().setAutoScrollTime(MyApp.controller.getAutoScrollTime());

                getTextView().setBackImageAlpha(MyApp.controller.getBackImageAlpha().percent());

                BackgroundLayout backImageType2 = MyApp.controller.getBackImageMode();
                getTextView().setBackImageMode(backImageType2);

                getTextView().setBackImageBW(MyApp.controller.isImageBackBw());

                getTextView().setBackImageRes(MyApp.controller.getBackImageRes());
                getTextView().setBackImageFile(MyApp.controller.getBackImagePath());

                // applyAll and applyColors have their own try, so a failure there still lets the
                // state be saved and the layout refreshed.
                try {
                getTextView().refreshAll();
                applyColors();
                } catch (Exception e) {}

                // Saved after all the setters above, so the stored state reflects them.
                ViewerSettingsPanel2.saveStateTo(this, getSettingsListener());
                getTextView().redrawLayout();
        } catch(Exception ex) {
        } finally {
            // Runs even when any step above throws, so the layout is always finished.
            getTextView().finishLayout();
        }

    }
    /**
     * Shared by every instance. When a link opens as an image, it is set to the current time plus
     * 5000 ms; a link opened at 1000000 stores 1005000.
     */
    /** The direction of the latest page key. */
    static final class TextSettings {
        static boolean forward;

        static void setFlag(TtsController settings, boolean flag) { forward = flag; }
    }

    /** True when any image effect is on. */
    private static boolean isAnyEffectOn() {
        return MyApp.prefs.isViewEffectBlur() || MyApp.prefs.isViewEffectBold() || MyApp.prefs.isViewEffectContrast() || MyApp.prefs.isViewEffectDark()
                || MyApp.prefs.isViewEffectGamma() || MyApp.prefs.isViewEffectGray() || MyApp.prefs.isViewEffectInvert() || MyApp.prefs.isViewEffectSepia() || MyApp.prefs.isViewEffectSharp();
    }

    /** A file is ready when the text view holds a loaded buffer. */
    private boolean hasLoadedText() {
        return getTextView() != null && getTextView().getFileBufLen() > 0;
    }

    /** The auto-scroll gesture button stands as its own panel. */
    private View findPanelA() {
        return findViewById(R.id.btn_gesture_autoscroll);
    }

    private View findTopPanel() {
        return getToolbarContainer();
    }

    /** Text handed in from outside is kept as the pending text. */
    private void processText(String value) {
        pendingText = value;
    }

    static void hideProgress(actViewText act) { act.dismissProgress(); }

    static void setLastProgress(actViewText act, int index) { getSettings(act).lastIndex = index; }

    static void updateSystemBars(actViewText act) { MyApp.controller.refreshSystemBars(act); }

    static StatusView getProgressBar(actViewText act) { return act.statusView; }

    /** The view reports the file it has opened: it becomes the current entry, so openEpubEntry does not open it again. */
    static void openFileRecord(actViewText act, FileRecord record, int index) {
        if (record == null) return;
        act.currentPath = record.encodeWithIndex(index);
    }

    /** The text the link points at: the buffer decoded, from the anchor named after '#' when it is found. */
    static String resolveLink(actViewText act, TextBuffer buffer, String bookName, String link) {
        String text = buffer.toString();
        int hash = link == null ? -1 : link.lastIndexOf('#');
        if (hash >= 0) {
            int at = text.indexOf("id=\"" + link.substring(hash + 1) + "\"");
            if (at >= 0) text = text.substring(at);
        }
        return text;
    }

    public static long imageOpenTime;

    /**
     * Static, so it outlives any single activity; onFinishCleanup resets it to "".
     */
    private static String lastText = "";
    private boolean compactMode;
    private boolean extendedMode;
    private ViewerSession viewerSession;
    private int baseSize;
    private int stepSize;
    private final NavigationHistory linkHistory = new NavigationHistory();
    private int gapSize;
    private BookmarkManager bookmarkManager;
    protected boolean running;
    private ToolbarPanel toolbarPanel;
    private int mode;
    private boolean pending;
    private PenRemoteController penRemote;
    private PenGestureListener penListener;
    private CallStateMonitor callMonitor;
    private String pendingPath;
    private ImageView overlayImage;
    private BluetoothMediaKeys.MediaKeyCallback mediaKeyCallback;
    private PdfViewDialog viewDialog;
    private boolean wasPaused;
    private boolean ttsActive;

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
                    viewMode,
                    new CallEventListener()
                    {
                        @Override
                        public void onCallIdle(String number)
                        {
                            try {
                                // Each guard returns early, and the finally block still clears the
                                // pause flag on those paths.
                                if (ttsController == null) {
                                    return;
                                }
                                if (ttsController.getCallback(actViewText.this.getBaseContext()) == null) {
                                    return;
                                }
                                if (!ttsController.isPlaying()) {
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
                                postMessageDelayedOf(actViewText.this, MessageCode.TTS_SPEAK_RESUME, 0, new String[0]);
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
                                if (ttsController == null) {
                                    return;
                                }
                                if (ttsController.getCallback(actViewText.this.getBaseContext()) == null) {
                                    return;
                                }
                                if (!ttsController.isPlaying()) {
                                    return;
                                }
                                // Speech must be both playing and actually speaking; otherwise no
                                // pause is posted and the flag stays false.
                                if (ttsController.isSpeaking() == false) {
                                    return;
                                }
                                CallStateMonitor.pausedByCall = true;
                                postMessageDelayedOf(actViewText.this, MessageCode.TTS_SPEAK_PAUSE, 0, new String[0]);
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
                BaseDialog2.applyBackground(this, rootView, true, true);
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
            } else if (MyApp.app.isDarkTheme(this)) {
                AppUtils.setViewAlpha(rootView, 1.0f);
                BaseDialog2.applyBackground(this, rootView, true, true);
                ThemeUtils.tintTextViews(this, optionMenu);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131298715), 2131230957);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296710), 2131230957);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296708), 2131230957);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296709), 2131230957);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296711), 2131230957);
                AppUtils.setBackgroundResTagged(optionMenu.findViewById(2131296712), 2131230957);
            }
            EditText editText = (EditText) findViewById(R.id.findText);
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
        host.startTtsPlayback();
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
                    setIconEnabled((ImageView) child, false);
                }
            }
            ImageButton preview = (ImageButton) parent.findViewById(2131296659);
            if (preview != null) {
                preview.setOnClickListener(actViewText.this::onPagePreviewClick);
                setIconEnabled(preview, MyApp.app.isPagePreview());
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
    private boolean hasNextResult() {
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
            getTextView().flickerFree = MyApp.app.isTextFlickerFree();
            getTextView().resetLayout();
            getTextView().resetLayout();
            getTextView().refreshView();

            if (refresh) {
                getTextView().requestRedraw();
            }
        } catch (Exception ignore) {
        }
    }

    private void toggleTouchReverse(View view) {
        try {
            AppController controller = MyApp.app;
            // Flips the stored value and saves it at once, so the change survives even if the
            // activity is killed right after.
            controller.setTextTouchReverse(!controller.isImageTouchReverse());
            MyApp.app.save(this.getBaseContext());
            MessageDispatcher.showMessage(
                    this.getBaseContext(),
                    LogFilter.SYSTEM,
                    2131821830,
                    false
            );
        } catch (Exception ignore) {
        }
    }

    private void updateStatusBar() {
        try {
            String theme_name = MyApp.app.readThemeName(this.getBaseContext());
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

    private boolean hasPreviousResult() {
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
                                        textViewOf(actViewText.this).setPos(filePath2.getMinPage());
                                        return;
                                    }
                                }
                            } catch (Exception ignore) {
                            }
                            textViewOf(actViewText.this).openPath(path, -1);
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
            if (ttsController.isPlaying()) {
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
                            MessageDispatcher.showText(actViewText.this.getApplicationContext(), LogFilter.ERROR, message);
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
                MessageDispatcher.showText(getBaseContext(), LogFilter.ERROR, e.getMessage());
            } catch (Exception ignore) {
            }
        } catch (Exception e) {
            try {
                if (e.getMessage() == null || e.getMessage().isEmpty()) return;
                MessageDispatcher.showText(getBaseContext(), LogFilter.ERROR, e.getMessage());
            } catch (Exception ignore) {
            }
        }
    }

    private void clearOverlays() {
    }

    static void setSearchText(actViewText host, String value) {
        host.searchText = value;
    }

    static ViewerSettingsPanel2.SettingsListener viewerSettingsListenerOf(actViewText host) {
        return host.getSettingsListener();
    }

    static void syncDownloadOf(actViewText host) {
        host.reopenFile();
    }

    private void setIconEnabled(ImageView icon, boolean visible)
    {
        AppUtils.setEnabledState(icon, visible);
    }

    private void resetSessionPause() {
        try {
            getSearchPanel().close();
        } catch (Exception ignore) {
        }
    }

    private void bindLinkButtons() {
        try {
            View prev = linkHistory.getBackButton(this);
            if (prev != null) {
                prev.setOnClickListener(actViewText.this::onGoLinkPrev);
            }
            View next = linkHistory.getForwardButton(this);
            if (next != null) {
                next.setOnClickListener(actViewText.this::onGoLinkNext);
            }
            View option = linkHistory.getReloadButton(this);
            if (option != null) {
                option.setOnClickListener(actViewText.this::onOptionLinkMenu);
            }
            View close = linkHistory.getStopButton(this);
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
                MyApp.app.removeViewer(viewMode);
                if (this.isFinishing()) {
                    TaskRunner.reset();
                }
                releaseWakeLock();
                dismissProgress();
                releaseReceivers();
                searchText = "";
                lastText = "";
                new ttsService().release(this);
                new ttsService().stop(this);
                // Speech is stopped here, well before its callback is cleared further down.
                ttsController.stopEngine();
                TtsManager.shutdown();
                MyApp.app.clearTtsTemp(getBaseContext());
                MyApp.app.clearTtsOldPos(getBaseContext());
                saveViewType();
                releaseCallMonitor();
                stopUpdateTimer();
                ttsController.clearCallback();
                FileListCache.clearAllLists();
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

            MyApp.app.rememberLastFile(this, getCurrentFileName());

            if (getTextView() != null) {
                getTextView().resetLayout();
                getTextView().reset();
                getTextView().release();
                getTextView().pageState.callback = null;
                getTextView().finish();
                getTextView().hide();
            }
            // Posted last, after the viewer has been removed and the text view torn down.
            MyApp.app.sendMessage(MessageCode.CODE_UPDATE_NAVI_BAR.getCode(), new String[0]);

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
        host.speakIndexPending = value; // the flag isAutoScroll reads: read-aloud goes on from the chosen index once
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

    /** The text and back colours the settings hold, applied to the page as the settings apply does. */
    private void applySettingsColors() {
        applyFontAndBackColor(MyApp.controller.getTextColor(), MyApp.controller.getBackColor());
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
            bookmarkManager.setAnchorVisible(this, show);
        } catch (Exception ignore) {
        }
    }

    static void setRetryCount(actViewText host, int value) {
        host.chosenSpeakIndex = value;
    }

    static TextView titleViewOf(actViewText host) {
        return host.findTitleView();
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
        gotoPage(page);
    }

    private void onResumeSetup() {
        MyApp.app.applyLayout(this);
        restartTimers();
        initNavButtons(true);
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
            manager.setAnchorVisible(this, manager.contains(start, end));
        } catch (Exception ignore) {
        }
    }

    static String filePathOf(actViewText host) {
        return host.getCurrentFileName();
    }

    static TEzViewText textViewOf(actViewText host) {
        return host.getTextView();
    }

    static void refreshStatusOf(actViewText host) {
        host.refreshTtsButton();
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
            if (!MyApp.app.isSpenUsed())
            {
                dismissProgress();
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
                        actViewText.runPenAction(actViewText.this, MyApp.app.getSPenAirHorz(), isFirst, (dx > 0f));
                    }

                    @Override
                    public void onVerticalMove(boolean isFirst, float dy) {
                        actViewText.runPenAction(actViewText.this, MyApp.app.getSPenAirVert(), isFirst, (dy > 0f));
                    }

                    @Override
                    public void onShortPress() {
                        // Button presses always pass true for both flags. The short and long press
                        // differ only in which configured action they run.
                        actViewText.runPenAction(actViewText.this, MyApp.app.getSPenButton(), true, true);
                    }

                    @Override
                    public void onLongPress() {
                        actViewText.runPenAction(actViewText.this, MyApp.app.getSpenButton(), true, true);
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
        SystemBarUtils.applyIconStyle(getTextView(), prev);
        SystemBarUtils.applyIconStyle(getTextView(), (ImageView) findViewById(2131297123));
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
                    AppUtils.toggleGone(icon, getTextView().hasBookmark(getCurrentFileName()));
                }
            }
            ImageView chapterIcon = (ImageView) rootView.findViewById(2131296484);
            ImageView highlightIcon = (ImageView) rootView.findViewById(2131296488);
            // Chapter and highlight icons appear only for text files. The highlight icon is shown,
            // and marked selected, only while there is a selection.
            if (getTextView() != null && FileType.isTextFile(getCurrentFileName())) {
                boolean hasSelection = getTextView().isSelectionActive();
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
                    ShortcutAction s = MyApp.app.getNextButtonMode();
                    runMediaKeyAction(actViewText.this, s, MediaKeyAction.NEXT, doubleTap);
                    return true;
                }

                @Override
                public boolean onPause(boolean doubleTap) {
                    // Play and pause read the same configured action and differ only in the
                    // MediaKeyAction they pass.
                    ShortcutAction s = MyApp.app.getTextPlayPauseButton();
                    runMediaKeyAction(actViewText.this, s, MediaKeyAction.PAUSE, doubleTap);
                    return true;
                }

                @Override
                public boolean onPlay(boolean doubleTap) {
                    ShortcutAction s = MyApp.app.getTextPlayPauseButton();
                    runMediaKeyAction(actViewText.this, s, MediaKeyAction.PLAY, doubleTap);
                    return true;
                }

                @Override
                public boolean onPrevious(boolean doubleTap) {
                    ShortcutAction s = MyApp.app.getTextPrevButton();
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
            new ttsService().start(this, getTtsCallback());
        } catch (Exception ignore) {
        }
    }

    private void setNextButtonState(boolean visible) {
        ImageView next = (ImageView) findViewById(2131297125);
        AppUtils.toggleGone(next, visible);

        SystemBarUtils.applyIconStyle(getTextView(), next);
        SystemBarUtils.applyIconStyle(getTextView(), (ImageView) findViewById(2131297123));
    }

    static boolean movePageOf(actViewText host, boolean forward, int step, boolean largeStep) {
        return host.movePage(forward, step, largeStep);
    }

    static boolean openSectionOf(actViewText host, String path) {
        return host.jumpToSection(path);
    }
    private StatusView statusView;
    private boolean isSkipMode;

    /**
     * This is static, so the last file name is shared by every instance of this activity.
     */
    static void setLastFileName(String fileName) {
        actViewText.defaultText = fileName;
    }

    private void updateProgress(ViewGroup panel, int currentPos, int totalPos, int currentIdx, int totalIdx, boolean isDetailPanel) {
        if (panel == null)
            return;

        try {
            ToolbarPanel holder = getToolbarHolder();
            ProgressBar seekBar = holder.findSeekBar(panel);
            if (seekBar != null) {
                // A negative position is clamped to 0 before it reaches the bar or the search.
                int progress = currentPos;
                if (progress < 0)
                    progress = 0;

                // Progress is zero-based, so the maximum is one less than the total: 10 pages
                // gives a max of 9 and progress 0..9. The max is only set when it differs from the
                // current one.
                if (seekBar.getMax() != totalPos - 1) {
                    seekBar.setMax(totalPos - 1);
                }

                // An open search dialog restarts from the new position before the bar moves.
                if (getSearchDialog().isVisible()) {
                    searchFrom(progress);
                }

                seekBar.setProgress(progress);
            }

            TextView textView = (TextView) panel.findViewById(R.id.textPageStatus);
            if (textView != null) {
                String pageStatus = MyApp.app.formatPageStatus(currentPos, totalPos, currentIdx, totalIdx, "", true, true);
                // With percent display on, the index pair is shown as a percentage; otherwise the
                // formatted page status is shown.
                AppUtils.setText(textView, MyApp.app.isShowPercent() ? MyApp.app.formatPercent(currentIdx, totalIdx, "%") : pageStatus);
            }

            View infoPanel = getToolbarHolder().getRootView().findViewById(R.id.folderInfoPanel);
            AppUtils.toggleInvisible(infoPanel, true);

        } catch (Exception e) {
        }
    }

    private ViewGroup findTopBar() {
        try {
            return (ViewGroup) findViewById(R.id.systemInfoPanel);
        } catch (Exception e) {
        }
        return null;
    }

    private void setupViews() {
        // Each step has its own try, so a missing view or a failed step does not stop the later
        // ones.
        try {
            MyApp.app.applyScreenSettings(this);

            ThemeUtils.initTheme(this);

            try {
                // If the color string does not parse, backgroundColor keeps its previous value.
                backgroundColor = Color.parseColor(MyApp.app.getBackgroundColor());
            } catch (Exception e) {
            }

            MyApp.app.applyViewSettings(this, rootLayout, screenWakeLock, viewMode, true, true);

            MyApp.app.updateStatusBar(this);

            try {
                if (getTextView() != null)
                    getTextView().updateTextInfo();
            } catch (Exception e) {
            }

            try {
                View statusPanel = findViewById(R.id.fileMenu);
                statusPanel.setOnClickListener(view -> onFileMenuClick(view));
                statusPanel.setOnLongClickListener(view -> onFileMenuLongClick(view));

                initNavButtons(true);
            } catch (Exception e) {
            }

            try {
                View fabButton2 = (FloatingActionButton) findViewById(R.id.fileMenu_DeleteOpenNext);
                if (fabButton2 != null) {
                    AppUtils.hideView(fabButton2);
                    fabButton2.setOnClickListener(this::onFileMenu_DeleteOpenNext);
                    AppUtils.setTooltipFromResource(fabButton2, R.string.delete_and_open_next_file);
                }
            } catch (Exception e) {
            }

            try {
                View panel2 = findViewById(R.id.readMenuPanel);
                if (panel2 != null) {
                    AppUtils.hideView(panel2);
                }

                View fabButton3 = (FloatingActionButton) findViewById(R.id.fileMenu_ReadDone);
                if (fabButton3 != null) {
                    AppUtils.hideView(fabButton3);
                    fabButton3.setOnClickListener(this::onFileMenu_ReadDone);
                    AppUtils.setTooltipFromResource(fabButton3, R.string.move_to_done);
                }

                View fabButton1 = (FloatingActionButton) findViewById(R.id.fileMenu_Close);
                if (fabButton1 != null) {
                    fabButton1.setOnClickListener(this::onFileMenu_Close);
                    AppUtils.setTooltipFromResource(fabButton1, R.string.menu_close);
                }
            } catch (Exception e) {
            }

            MyApp.app.refreshScreen(getBaseContext());

        } catch (Exception e) {
        }
    }

    private void checkAutoPage() {
        try {
            // When auto paging is not available everything is set up again. Otherwise the bottom
            // panel is hidden unless auto read is on and TTS is playing.
            if (!isAutoPagingAvailable()) {
                setupAll();
                return;
            }

            if (!MyApp.app.isAutoReadEnabled()) {
                hideBottomPanel();
                return;
            }

            if (!ttsController.isPlaying()) {
                hideBottomPanel();
                return;
            }

            // The sleep timer is checked (its update timer stops unless a deadline stands) and the
            // TTS display refreshed only when auto paging is on and the controller is not looping.
            if (autoPageEnabled && !TtsController.isLoopingFlag(ttsController)) {
                checkSleepTimer();
                updateTtsDisplay();
            }
        } catch (Exception e) {
        }
    }

    /**
     * These static wrappers let other classes in the package call private methods of this
     * activity.
     */
    static boolean callSetPageTurnMode(actViewText activity, boolean checkAutoScroll, boolean pauseAutoScroll) {
        return activity.movePageWithTts(checkAutoScroll, pauseAutoScroll);
    }

    static void callInitFileManager(actViewText activity) {
        activity.initFileManager();
    }

    private void prevPageAction() {
        if (getTextView() != null) {
            getTextView().increaseSpeed();
        }
    }

    private void refreshMenu() {
        pauseTtsIfPlaying();
    }

    private ViewGroup findPreviewStatus() {
        return (ViewGroup) findViewById(R.id.statusForPreview);
    }

    private void refreshToolbar() {
        setupToolbarButtons(false);
    }

    private void showExitDialog(ReaderState state) {
        showConfirmDialog(state, "");
    }

    static boolean callScrollHalfPage(actViewText activity, boolean checkAutoScroll, boolean pauseAutoScroll) {
        return activity.scrollHalfPage(checkAutoScroll, pauseAutoScroll);
    }

    static void callAttachHelper(actViewText activity) {
        activity.attachHelper();
    }

    private void nextPageAction() {
        if (getTextView() != null) {
            getTextView().decreaseSpeed();
        }
    }

    private void showNavButtons(boolean show) {
        try {
            if (!isAutoPagingAvailable() || !MyApp.app.isAutoReadEnabled()) {
                return;
            }

            View backwardBtn = findNavPanel().findViewById(R.id.autoBackward);
            if (backwardBtn != null) {
                AppUtils.toggleInvisible(backwardBtn, true);
            }

            View forwardBtn = findNavPanel().findViewById(R.id.autoForward);
            if (forwardBtn != null) {
                AppUtils.toggleInvisible(forwardBtn, true);
            }
        } catch (Exception e) {
        }
    }

    private ViewGroup findNavPanel() {
        return (ViewGroup) findViewById(R.id.bottomSettingsLayout);
    }

    private void setupToolbarButtons(boolean isExiting) {
        try {
            ViewGroup toolbarContainer = getToolbarContainer();
            if (toolbarContainer != null) {
                ImageButton taskButton2 = toolbarContainer.findViewById(R.id.addBookmark);
                if (taskButton2 != null) {
                    taskButton2.setOnClickListener(this::onBookmark_AddClick);
                    taskButton2.setLongClickable(true);
                    taskButton2.setOnLongClickListener(this::showMenu);
                }
                AppUtils.setTooltipFromResource(taskButton2, R.string.book_view_options);

                ImageButton searchBtn2 = toolbarContainer.findViewById(R.id.menuFind);
                if (searchBtn2 != null) {
                    searchBtn2.setOnClickListener(this::onMenu_TextFind);
                }
                AppUtils.setTooltipFromResource(searchBtn2, R.string.search_from_current);

                ImageButton eyeButton = toolbarContainer.findViewById(R.id.readerMode);
                if (eyeButton != null) {
                    eyeButton.setOnClickListener(this::onViewOptionClick);
                }
                AppUtils.setTooltipFromResource(eyeButton, R.string.switch_reading_mode);

                ImageButton skipButton = toolbarContainer.findViewById(R.id.readerMode_Image);
                if (skipButton != null) {
                    skipButton.setOnClickListener(view -> {
                        showOptionMenu(view);
                    });
                }

                try {
                    ImageButton taskButton3 = toolbarContainer.findViewById(R.id.readerMode_Close);
                    if (taskButton3 != null) {
                        AppUtils.setTooltipFromResource(taskButton3, R.string.reader_mode_close);
                        taskButton3.setOnClickListener(view -> {
                            showFileInfoDialog(view);
                        });
                        // The close button is shown only when the view reports a skip target for
                        // the current file.
                        AppUtils.toggleGone(taskButton3, getTextView().getSkipTarget(getCurrentFileName()));
                    }

                    ImageView imageButton2 = toolbarContainer.findViewById(R.id.imageButton2);
                    if (imageButton2 != null) {
                        AppUtils.setTooltipFromResource(imageButton2, R.string.more);
                        imageButton2.setOnClickListener(view -> {
                            onClickMenuButton(view);
                        });
                    }

                    ImageView imageButton3 = toolbarContainer.findViewById(R.id.imageButton3);
                    if (imageButton3 != null) {
                        AppUtils.setTooltipFromResource(imageButton3, R.string.replace_file);
                        imageButton3.setOnClickListener(this::onFileSave);
                    }
                } catch (Exception e) {
                }

                ViewGroup toolbarLayout = toolbarContainer.findViewById(R.id.textTopLayout);

                ThemeUtils.applyTheme(this, toolbarLayout);
                ThemeUtils.applyTheme(this, getToolbarHolder().getBarGroup1());

                bindControls(getToolbarHolder().getBarGroup1());

                try {
                    // The alternative theme sets the backgrounds and clears bar group 1.
                    // Otherwise, a tinted theme only recolors the text views.
                    if (MyApp.app.isWhiteTheme(this)) {
                        AppUtils.setViewAlpha(toolbarContainer, 1.0f);

                        BaseDialog2.applyBackground(this, toolbarContainer, true, true);
                        BaseDialog2.applyBackground(this, toolbarLayout, true, true);

                        AppUtils.setBackgroundResTagged(toolbarLayout, 2131099804);

                        ViewGroup toolbar1 = toolbarContainer.findViewById(R.id.topText1);
                        AppUtils.setBackgroundResTagged(toolbar1, 2131099804);

                        ViewGroup toolbar2 = toolbarContainer.findViewById(R.id.topText2);
                        AppUtils.setBackgroundResTagged(toolbar2, 2131099804);

                        clearGroup(getToolbarHolder().getBarGroup1());
                    } else if (MyApp.app.isDarkTheme(this)) {
                        AppUtils.setViewAlpha(toolbarContainer, 1.0f);
                        ThemeUtils.tintTextViews(this, toolbarLayout);
                        ThemeUtils.tintTextViews(this, (ViewGroup) toolbarContainer.findViewById(R.id.folderInfoPanel));
                        ThemeUtils.tintTextViews(this, (ViewGroup) toolbarContainer.findViewById(R.id.fileInfoPanel));
                        ThemeUtils.tintTextViews(this, (ViewGroup) toolbarContainer.findViewById(R.id.topText1));
                        ThemeUtils.tintTextViews(this, (ViewGroup) toolbarContainer.findViewById(R.id.topText2));
                        ThemeUtils.tintTextViews(this, getToolbarHolder().getBarGroup1());
                    }
                } catch (Exception e) {
                }

                // This runs only when a toolbar container exists.
                setLayoutMode(isExiting);
            }

        } catch (Exception e) {
        }
    }

    private void showConfirmDialog(ReaderState state, String title) {
        try {
            // The state is stored before the dialog opens because the listener reads it back
            // through keyBindingsOf when the user acts.
            readerState = state;

            String message = "";
            boolean showFooter = false;

            // Only OPEN_NEXT shows the footer. A state not listed here gets an empty message.
            if (state == ReaderState.APP_EXIT) {
                message = getString(R.string.confirm_exit_app);
                showFooter = false;
            } else if (state == ReaderState.VIEW_EXIT) {
                message = getString(R.string.confirm_exit_view);
                showFooter = false;
            } else if (state == ReaderState.OPEN_LAST) {
                message = getString(R.string.last_book_is_first);
                showFooter = false;
            } else if (state == ReaderState.OPEN_NEXT) {
                message = getString(R.string.next_book);
                showFooter = true;
            } else if (state == ReaderState.OPEN_TEXT_SELECT) {
                message = getString(R.string.warn_end_book);
            }

            // Any open dialogs are closed first, so this one is the only one showing.
            BaseDialog2.closeAll();

            AboutDialog2 dialog = new AboutDialog2(this, "", message, title, showFooter, new AboutDialog2.ActionListener() {
                @Override
                public void onUrlAction(AboutDialog2 dialog, String fileUri) {
                    // For both exit states the action reloads the view instead of opening the
                    // given location.
                    if (actViewText.this.readerState == ReaderState.APP_EXIT ||
                            actViewText.this.readerState == ReaderState.VIEW_EXIT) {
                        reloadView(actViewText.this);
                        return;
                    }

                    openLocationWithFlag(actViewText.this, fileUri, ContentType.AUTO, true);
                }

                @Override
                public void onSecondaryAction(AboutDialog2 dialog) {
                    sendEvent(actViewText.this, MessageCode.WM_VIEW_CLOSE, new String[0]);
                }
            });

            dialog.show();

        } catch (Exception e) {
        }
    }

    static boolean callOpenEpubEntry(actViewText activity, FileRecord selectedPath, int resourceId) {
        return activity.openEpubEntry(selectedPath, resourceId);
    }

    static void callSetupAll(actViewText activity) {
        activity.setupAll();
    }

    private String getCurrentFileName() {
        // Without a view there is no file name to report.
        if (getTextView() == null)
            return "";

        String fileName = getTextView().getFileName();
        try {
            FileRecord fileInfo = FileRecord.parse(fileName);
            if (fileInfo == null)
                return fileName;

            // This has a side effect. A start index above 0 is written into the record's minimum
            // page, and the rebuilt name is stored back on the view. An unparseable name is
            // returned unchanged, and with no view the result is "".
            int startIndex = getTextView().getStartIndex(-1);
            if (startIndex > 0) {
                fileInfo.setMinPage(startIndex);
                fileName = fileInfo.toString();
                getTextView().setFileName(fileName);
            }
        } catch (Exception e) {
        }
        return fileName;
    }

    private void updateBookmarkIcon() {
        try {
            int iconRes = ttsController.lastSpeakTime > 0 ? R.drawable.bookmark_1 : R.drawable.bookmark_0;
            AppUtils.setImageRes(findBookmarkIcon(), iconRes);
            AppUtils.toggleGone(findBookmarkIcon(), MyApp.app.isBookmarkShown());
        } catch (Exception e) {
        }
    }

    private ImageView findBookmarkIcon() {
        try {
            ViewGroup navPanel = findNavPanel();
            return (ImageView) navPanel.findViewById(R.id.imageDownloadError);
        } catch (Exception e) {
        }
        return null;
    }

    private boolean isEpubOrChm() {
        return getTextView() != null
                && (getTextView().getFileType() == FileType.EPUB || getTextView().getFileType() == FileType.CHM);
    }

    private void refreshPageState() {
        releaseWakeLock();
    }

    private void updatePageDisplay() {
        showSection(false);
    }

    static boolean callGotoPage(actViewText activity, int pageNumber) {
        return activity.gotoPage(pageNumber);
    }

    static void callInitReader2(actViewText activity) {
        activity.initReader2();
    }

    private int getCurrentPage() {
        if (getTextView() == null)
            return 0;

        return getTextView().getInfo_Page();
    }

    private void restartWakeLockTimeout() {
        scheduleWakeLockTimeout();
    }

    private PreviewPanel getPreviewPanel() {
        // The panel is created lazily on first use and reused afterwards.
        if (pagePreviewPanel == null) {
            pagePreviewPanel = new PreviewPanel(this, findNavPanel(), findPreviewStatus(), createQuickMenuListener());
        }
        return pagePreviewPanel;
    }

    private boolean isLastPage() {
        try {
            if (getTextView() == null)
                return false;

            if (!FileProcessor.getInstance().isAtEnd(getBaseContext()))
                return false;

            int currentPage = getCurrentPage();
            // With zero pages the last index is -1, so any current page counts as the last one.
            // The result is always false when the end check is disabled.
            int lastPageIndex = getPageCount() - 1;
            return currentPage >= lastPageIndex;
        } catch (Exception e) {
        }
        return false;
    }

    private void requestPage(int pageIndex) {
        postMessageDelayed(MessageCode.WM_VIEW_SET_PAGE, 50, String.valueOf(pageIndex));
    }

    private void updatePageContent(boolean immediate, boolean isStartup) {
        if (getTextView() == null)
            return;

        try {
            if (!getTextView().isLoaded())
                return;

            if (getCurrentFileName().isEmpty())
                return;

            FileRecord currentFile = FileRecord.parse(getCurrentFileName());
            if (currentFile == null)
                return;

            int currentPage = getTextView().getStartIndex(-1);
            int pageNum = getTextView().getInfo_Page();
            int nextPageToDisplay = pageNum + 1;
            int maxPages = getTextView().getInfo_PageMax();

            // On the last page (for example pageNum 119 with maxPages 120), the saved index is the
            // indexer's last position rather than the page's start index, so reopening lands at
            // the end of the book.
            if (nextPageToDisplay == maxPages) {
                currentPage = getTextView().pageIndexer.getLastPosition();
            }

            // The key combines the file and the index, and it is compared with bookPath below. The
            // read position is only saved again when this key changes; an empty bookPath means
            // nothing has been saved yet this session.
            String bookKey = currentFile.encodeWithIndex(currentPage);
            actViewText.setLastFileName(getCurrentFileName());
            getTextView().setSkip(false);

            if (nextPageToDisplay <= 1 && maxPages <= 1) {
                getTextView().updateTextInfo();
            }

            if (!getTextView().isPreview()) {
                if (bookPath.isEmpty() || !bookPath.equalsIgnoreCase(bookKey)) {
                    bookPath = bookKey;

                    // The recent-file list, its change notice and the section refresh all run only
                    // when saving the read position succeeded.
                    if (MyApp.app.saveReadPosition(getTextView(), currentFile, currentPage)) {
                        try {
                            String filePathStr = currentFile.toString();
                            MyApp.app.addRecentFile(getBaseContext(), filePathStr, true, false, false);
                            MyApp.app.getRecentList().notifyChanged();

                            // The epub entry is reopened only on the startup pass of an immediate
                            // update, when auto scroll is not running and single-file mode is off.
                            if (immediate && !isReaderLoading() && !MyApp.app.isSingleFileMode(getBaseContext())) {
                                if (isStartup) {
                                    openEpubEntry(currentFile, currentFile.getMinPage());
                                }
                            }
                        } catch (Exception e) {
                        }
                        updatePageDisplay();
                    }

                    // Keep-screen and scrolling are skipped once the activity is finishing.
                    if (!isFinishing()) {
                        MyApp.app.resumeDisplay(this, rootLayout, screenWakeLock);
                        scrollToPosition(currentPage);
                    }
                }
            }

            boolean renderForFile = MyApp.app.isShowPercent();
            // This string decides whether the status work below is needed, for example
            // "12/120#false". The percent flag is part of it, so toggling percent mode forces a
            // refresh even when the page is unchanged.
            String pageInfo = String.valueOf(nextPageToDisplay) + "/" + String.valueOf(maxPages) + "#" + renderForFile;

            if (renderForFile) {
                // In percent mode the buffer offset and length replace the page numbers, for
                // example "5120/40960#true".
                pageInfo = String.valueOf(getTextView().getBufPos(-1)) + "/" + String.valueOf(getTextView().getFileBufLen()) + "#" + renderForFile;
            }

            // The position save above has already happened at this point. Only the title, status
            // bar and progress updates are skipped when nothing visible changed.
            if (bookTitle.equals(pageInfo))
                return;

            bookTitle = pageInfo;
            updateSplitButtons(true);

            if (!getTextView().isPreview() && !isReaderLoading()) {
                try {
                    MyApp.app.updateTitleBar(this);
                } catch (Exception e) {
                }

                View statusPanel = getStatusView();
                if (statusPanel != null) {
                    int statusHeight = statusPanel.getHeight();

                    String bgColor2New = getTextView().getBackImageColor();

                    if (!backgroundColor2.equals(bgColor2New)) {
                        backgroundColor2 = bgColor2New;
                    }

                    // A status bar height that differs from the stored one means the bar is
                    // re-applied and auto scroll is restarted.
                    if (statusHeight != MyApp.app.getStatusBarHeight()) {
                        MyApp.app.updateStatusBar(this);
                        getTextView().onAutoScrollStart();
                    }
                }
            }

            int bufPos = getTextView().getBufPos(-1);
            int bufLen = getTextView().getFileBufLen();
            String pageStatus = MyApp.app.formatStatusText(pageNum, maxPages, bufPos, bufLen, FileProcessor.getInstance().getFileIndex());
            setStatusText(this, pageStatus);

            updateProgress(getToolbarHolder().getBarGroup1(), pageNum, maxPages,
                    bufPos, bufLen, isStartup);

            // Only non-immediate updates flag the TTS controller as finishing and re-check auto
            // paging.
            if (!immediate) {
                if (autoPageEnabled && !TtsController.isLoopingFlag(ttsController)) {
                    TtsController.setFinishingFlag(ttsController, true);
                }

                checkAutoPage();
            }
        } catch (Exception e) {
        }
    }

    static boolean callDispatchAction(actViewText activity, ShortcutAction target, MediaKeyAction a, boolean moveLeft) {
        return activity.dispatchAction(target, a, moveLeft);
    }

    static void callReopenCurrentFile(actViewText activity) {
        activity.reopenCurrentFile();
    }

    private int getPageCount() {
        if (getTextView() == null)
            return 0;

        return getTextView().getInfo_PageMax();
    }

    // Moves the view to the front of the open view list
    private void removeFocusView(View showNavigation, boolean showBars) {
        try {
            try {
                AppUtils.hideKeyboardForView(getCurrentFocus());
            } catch (Exception e) {
            }

            // The keyboard is hidden even when no view is given. The finally block still refreshes
            // the nav buttons from the list's emptiness on every path.
            if (showNavigation == null) {
                return;
            }

            View targetView = showNavigation;

            try {
                // With showBars set, back handling runs before the list is reordered.
                if (showBars) {
                    handleBackPressed(false, false);
                }

                // The scan runs from the end and removes only the last matching entry before the
                // view is re-inserted at index 0, so a view appears at most once more than before.
                for (int i = shownViews.size() - 1; i >= 0; i--) {
                    if ((View) shownViews.get(i) == targetView) {
                        shownViews.remove(i);
                        break;
                    }
                }

                try {
                    if (getTextView() != null) {
                        // The status view turns skipping off and the toolbar container turns it
                        // on; any other view leaves it as it is.
                        if (targetView == findViewById(R.id.statusView)) {
                            getTextView().setSkip(false);
                        } else if (targetView == getToolbarContainer()) {
                            getTextView().setSkip(true);
                        }
                    }

                    if (shownViews.isEmpty()) {
                        shownViews.add(targetView);
                    } else {
                        shownViews.add(0, targetView);
                    }
                } catch (Exception e) {
                }

                AppUtils.showView(targetView);
            } catch (Exception e) {
            }
        } finally {
            initNavButtons(shownViews.isEmpty());
        }
    }

    private StatusView getStatusView() {
        if (statusView == null) statusView = (StatusView) findViewById(R.id.statusView);
        return statusView;
    }

    private boolean isAutoPagingAvailable() {
        // Rules in order: with neither auto read nor auto scroll enabled the answer is false. Auto
        // scroll counts only while the view is actually scrolling. Auto read counts only while TTS
        // is playing.
        if (!MyApp.app.isAutoReadEnabled() && !MyApp.app.isAutoScrollEnabled())
            return false;

        if (MyApp.app.isAutoScrollEnabled() && isReaderLoading()) {
            return true;
        }

        if (MyApp.app.isAutoReadEnabled()) {
            return ttsController.isPlaying();
        }

        return false;
    }

    private void refreshToolbarState() {
        try {
            MyApp.app.applyViewSettings(this, rootLayout, screenWakeLock, viewMode, true, true);
            setupToolbarButtons(isBottomBarVisible());
        } catch (Exception e) {
        }
    }

    private void showDetailPanel() {
        try {
            DisplayStatus.refreshControls(this, null, null, null);
        } catch (Exception e) {
        }
    }

    public void openFileDialog(boolean isSecondSelection) {
        try {
            String fileName = getCurrentFileName();
            MyApp.app.showFileList(this, isSecondSelection, fileName, false, new FileBrowser.ListingListener() {
                @Override
                public void onSelected(String filePath) {
                    try {
                        if (filePath.isEmpty())
                            return;

                        openFileByMode(actViewText.this, filePath, ContentType.AUTO);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    public void showFileBrowser(String imagesUris) {
        try {
            closeAllViews();

            final List fileInfos = FileProcessor.getInstance().getImageList(getBaseContext());

            AttributeMap linksFileModified = FileProcessor.getInstance().getLinkStore().getMap();
            // Entries are copied into a new map here, and the dialog's callbacks look links up in
            // this copy.
            final AttributeMap linksFile = new AttributeMap();

            for (int i1 = 0; i1 < linksFileModified.size(); i1++) {
                linksFile.put(linksFileModified.keyAt(i1), linksFileModified.valueAt(i1));
            }

            boolean zoomImage = false;
            if (getTextView() != null)
                zoomImage = getTextView().isZoomImage(false);

            ImageViewerDialog viewerDialog = new ImageViewerDialog(this, zoomImage, fileInfos, imagesUris, new ImageViewerDialog.Listener() {
                @Override
                public String resolvePath(String uri) {
                    String fullFilePathSource = uri;
                    String linkedFileName = linksFile.get(fullFilePathSource);
                    // Without a link entry the uri itself is used. Link-style sources are resolved
                    // as relative paths; others go through the linked-file lookup. A null or empty
                    // result keeps the previous value.
                    if (linkedFileName.isEmpty())
                        linkedFileName = fullFilePathSource;

                    String fullFilePath = KssmScorer.isLink(fullFilePathSource) ?
                            FileProcessor.getInstance().resolveRelativePath(getBaseContext(), fullFilePathSource) : FileProcessor.getInstance().findLinkedFile(getBaseContext(), linkedFileName);

                    if (fullFilePath != null && !fullFilePath.isEmpty())
                        fullFilePathSource = fullFilePath;

                    // Any non-empty path that is still not absolute is resolved relative once more
                    // before it is returned.
                    if (!fullFilePathSource.isEmpty() && !fullFilePathSource.startsWith("/")) {
                        fullFilePathSource = FileProcessor.getInstance().resolveRelativePath(getBaseContext(), fullFilePathSource);
                    }

                    return fullFilePathSource;
                }

                @Override
                public void refreshState() {
                    // The dialog's refreshState and onStateChanged callbacks switch the shared
                    // auto-start flag on and off.
                    actViewText.autoStartEnabled = true;
                }

                @Override
                public boolean isSaved(String imageWithPath) {
                    try {
                        String filePath = FileProcessor.getInstance().findImageFile(getBaseContext(), imageWithPath);
                        // The call returns false when the image file is not found or the current
                        // file cannot be parsed. The list is only extended while it is not locked,
                        // and the current file is then reopened through a threaded open event.
                        if (filePath.isEmpty())
                            return false;

                        FileRecord currentFile = FileRecord.parse(getCurrentFileName());
                        if (currentFile == null)
                            return false;

                        List files = currentFile.getSegments();

                        if (!FileProcessor.getInstance().listLocked) {
                            FileProcessor.getInstance().addToList(getBaseContext(), files, filePath);
                        }

                        String[] paths = {currentFile.toString()};
                        actViewText.sendEvent(actViewText.this, MessageCode.WM_FILE_OPEN_REQ_AUTO_THREAD, paths);
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean isBookmarked(String fileWithPage) {
                    try {
                        return textViewOf(actViewText.this).hasBookmark(fileWithPage);
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onStateChanged() {
                    actViewText.autoStartEnabled = false;
                }
            });

            viewerDialog.show();
        } catch (Exception e) {
        }
    }

    public boolean handleMotionEvent(MotionEvent event) {
        if (getTextView() == null)
            return false;

        try {
            if (!MyApp.app.isTouchEnabled())
                return false;

            // Touch state is prepared before every event. Disabled touch or a missing view reports
            // the event as unhandled.
            getTextView().prepareTouch();
            return getTextView().handleTouch(event, true);

        } catch (Exception e) {
        }
        return false;
    }

    public boolean isReaderLoading() {
        // Returns false when there is no view or the check throws.
        try {
            if (getTextView() != null)
                return getTextView().isAutoScrolling();
        } catch (Exception e) {
        }
        return false;
    }

    public void resetReader() {
        try {
            prepareLoad();
            // -1 and "" mean no position and no file are held.
            scrollPos = -1;
            filePath = "";
            getTextView().requestRedraw();
            getStatusView().setStatusMessage("");
            getStatusView().reset();
            getStatusView().refresh();
        } catch (Exception e) {
        }
    }

    public void handlePageChange(int newPageIndex) {
        try {
            stopAutoScrollAll();
        } catch (Exception e) {

        }
    }
    private EffectsPanel effectsPanel;

    public void showFileChooser(boolean showStats) {
        try {
            this.closeAllViews();
            // No dialog is shown when there is no text view.
            if (this.getTextView() == null) return;
            ContentListDialog dialog = new ContentListDialog(this, showStats, this.getTextView(),
                    new ContentListDialog.ContentListListener() {
                @Override
                public boolean onItemClick(final ContentListDialog dialog, final String path) {
                    try {
                        FileRecord currentRecord = FileRecord.parse(getCurrentFileName());
                        FileRecord newRecord = FileRecord.parse(path);
                        // An unparsable path leaves the dialog's selection unhandled.
                        if (newRecord == null) return false;
                        FileType.detect(newRecord.getPathString());
                        if (!textViewOf(actViewText.this).isMultiFile()) {
                            showMessage(actViewText.this, getCurrentFileName());
                            openFileByMode(actViewText.this, path, ContentType.AUTO);
                        } else {
                            // A different file, compared case-insensitively on the encoded path,
                            // is opened fresh; a null current record falls through to the
                            // same-book chapter lookup.
                            if (currentRecord != null && !currentRecord.getPathEncoded(true).equalsIgnoreCase(newRecord.getPathEncoded(true))) {
                                showMessage(actViewText.this, getCurrentFileName());
                                openFileByMode(actViewText.this, path, ContentType.AUTO);
                            } else {
                                // Same book: try to jump to the chapter by its marker, then its name, then its page
                                int offset = -1;
                                try {
                                    String name = newRecord.getName();
                                    final String key = "@@~" + name;
                                    offset = textViewOf(actViewText.this).findChapter(key);
                                } catch (Exception ignored) {
                                }
                                // An offset of 0 counts as not found for the marker and name
                                // lookups, but the page lookup result below is accepted at 0.
                                if (offset <= 0) {
                                    offset = textViewOf(actViewText.this).findChapter(newRecord.getName());
                                }
                                if (offset <= 0) {
                                    offset = textViewOf(actViewText.this).findPage(newRecord.getMinPage());
                                }
                                // Only a found offset moves inside the open book; if all three
                                // lookups fail the file is reopened instead.
                                if (offset >= 0) {
                                    String oldFileName = getCurrentFileName();
                                    showMessage(actViewText.this, oldFileName);
                                    textViewOf(actViewText.this).setFileName(path);
                                    textViewOf(actViewText.this).setPos(offset);
                                    String updateLine = textViewOf(actViewText.this).getTitle(titleIndexOf(actViewText.this));
                                    MyApp.options.updateFileNameLabel(actViewText.this, updateLine);
                                    refreshPanels(actViewText.this);
                                    return true;
                                }
                                showMessage(actViewText.this, getCurrentFileName());
                                openFileByMode(actViewText.this, path, ContentType.AUTO);
                            }
                        }
                        return true;
                    } catch (Exception ex) {
                        return false;
                    } finally {
                        // Runs on every exit, including the false return and a swallowed
                        // exception, so the content pane is always hidden after a selection.
                        AppUtils.hideView(actViewText.this.findViewById(R.id.content_pane));
                    }
                }

                @Override
                public boolean onItemLongClick(ContentListDialog dialog, String path) {
                    boolean result = false;
                    try {
                        FileRecord record = FileRecord.parse(path);
                        if (record == null) return false;
                        ContentType contentType;
                        contentType = ContentType.TEXT;
                        FileType fileType = FileType.detect(record.getName());
                        if (FileType.isImage(fileType) || FileType.isImageArchive(fileType))
                            contentType = ContentType.IMAGE;
                        record.setMinPage(-6);
                        // Image files and image archives open as images, everything else as text.
                        openLocationFrom(actViewText.this, record.toString(), contentType);
                        result = true;
                    } catch (Exception ignored) {
                    }
                    return result;
                }

                @Override
                public void onBeforeLoad() {
                    // Paired with onReady so the delayed progress indicator is closed after
                    // loading.
                    sendEvent(actViewText.this, MessageCode.WM_MSG_PROGRESS_DELAY, new String[0]);
                }

                @Override
                public void onReady() {
                    sendEvent(actViewText.this, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    public void onTtsDone(int delay) {
        try {
            this.ttsController.ensureEngine(this.getBaseContext());
            // Delays up to 10 are handled at once; longer ones are re-posted as TTS_SPEAK_DONE
            // with that delay.
            if (delay <= 10) {
                this.ttsController.speakNext(this.getBaseContext());
            } else {
                this.postMessageDelayed(MessageCode.TTS_SPEAK_DONE, delay);
            }
        } catch (Exception ex) {
        }
    }

    public void onTtsError(int delay) {
        try {
            onTtsStop(delay);
        } catch (Exception ex) {
        }
    }

    public void onTtsPause(int delay) {
        try {
            this.onTtsPause();
        } catch (Exception ex) {
        }
    }

    public void onTtsResume(int delay) {
        try {
            this.ttsController.ensureEngine(this.getBaseContext());

            this.onTtsResume();
        } catch (Exception ex) {
        }
    }

    public void onTtsStart(int delay) {
        try {
            this.ttsController.ensureEngine(this.getBaseContext());
            // Same threshold as onTtsDone: up to 10 starts at once, longer delays re-post
            // TTS_SPEAK_START.
            if (delay <= 10) {
                this.onTtsStart();
            } else {
                this.postMessageDelayed(MessageCode.TTS_SPEAK_START, delay);
            }
        } catch (Exception ex) {
        }
    }

    public void refreshTextMode() {
        try {
            // Without voice support for text, speech is left untouched.
            if (!app.viewer.TtsController.isVoiceSupported(DisplayCondition.TEXT)) {
                return;
            }

            app.viewer.TtsController.pause(app.viewer.TtsController.unwrapActivity(this));
        } catch (Exception ex) {
        }

    }

    public void onTtsStop(int delay) {
        try {
            this.onTtsStop();
        } catch (Exception ex) {
        }
    }

    public void applyTtsMode(boolean enabled) {
        try {
            prepareTtsView();
            getTextView().setTtsMode(enabled);
        } catch (Exception ex) {
        }
    }

    public void movePage(boolean forward) {
        try {
            // Clears the spoken index before paging so speech does not resume from the old page's
            // index.
            this.ttsController.speakIndex = -1;
            this.ttsController.applyVoice(this.getBaseContext(), ttsController.speakIndex);
            int lines = MyApp.options.getPageLineCount();
            // A non-positive page line count falls back to a full page move.
            if (lines <= 0) {
                this.turnPage(forward, true);
                return;
            }

            if (lines < 1) {
                lines = 1;
            }

            // Backward paging subtracts the lines; from row 40 with 20 lines the target is row 20.
            if (!forward) {
                lines = -lines;
            }

            int targetRow = this.getTextView().getRow() + lines;
            // Targets outside 0..count-1, such as row 10 minus 20 lines, fall back to a full page
            // move.
            if (targetRow < 0) {
                this.turnPage(forward, true);
                return;
            }

            if (targetRow >= this.getTextView().getCount()) {
                this.turnPage(forward, true);
                return;
            }

            this.getTextView().moveToPosition(this.getTextView().getRow() + lines, true, true, true);
        } catch (Exception ex) {
        }

    }

    // Stops speech while the page changes and resumes it afterwards if it was speaking
    public boolean movePageWithTts(boolean forward, boolean force) {
        boolean wasSpeaking = false;
        try {
            try {
                // Speaking state is read only when playback is on and a handler exists, since only
                // then can it be resumed.
                if (this.ttsController.isPlaying() && this.getHandler() != null) {
                    wasSpeaking = this.ttsController.isSpeakingNow();
                } else {
                    wasSpeaking = false;
                }
                try {
                    this.sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }
            return this.turnPage(forward, force);
        } finally {
            // Resumes in finally so speech restarts even if the page move throws.
            if (wasSpeaking) {
                try {
                    this.resumeTts(false);
                } catch (Exception ex) {
                }
            }
        }
    }

    // Moves the view by the given number of rows from the spoken position, pausing speech meanwhile
    public void moveRowsWithTts(int rows) {
        boolean wasSpeaking = false;
        try {
            int position;
            try {
                if (!this.ttsController.isPlaying() || this.getHandler() == null) {
                    wasSpeaking = false;
                    position = -1;
                } else {
                    wasSpeaking = this.ttsController.isSpeakingNow();
                    position = this.getTextView().getTTS().getCurrentIndex();
                }
                try {
                    this.sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
                position = -1;
            }
            // Pushes the move two rows further away from zero, so 5 becomes 7 and -3 becomes -5; a
            // request of 0 still moves 2 rows forward.
            int offset = rows < 0 ? rows - 2 : rows + 2;
            // Starts from the index being spoken when speech was playing, otherwise from the
            // view's current position.
            int start = position < 0 ? this.getTextView().getCurrentPosition(-1) : position;
            int row = this.getTextView().positionToRow(start, false, true) + offset;
            // Clamps the target into 0..count-1; with count 100 a computed row of 120 becomes 99,
            // and an empty view ends on row 0.
            if (row >= this.getTextView().getCount()) {
                row = this.getTextView().getCount() - 1;
            }
            int targetRow = row < 0 ? 0 : row;
            this.getTextView().setRow(targetRow);
        } finally {
            if (wasSpeaking) {
                try {
                    this.resumeTts(false);
                } catch (Exception ex) {
                }
            }
        }
    }

    public void sendTtsAction(MessageCode messageCode) {
        dispatchAction(messageCode, 0);
    }

    public boolean showMenu(View view) {
        try {
            new SwitchOptionDialog(this).show();
        } catch (Exception ex) {
        }
        return true;
    }

    public void dispatchAction(MessageCode messageCode, int delay) {
        try {
            // Off the main thread, the same code and delay are re-posted through
            // postMessageDelayed, so the handlers below only ever run on the main thread.
            if (!ThreadUtil.checkMainThread(false)) {
                this.postMessageDelayed(messageCode, delay);
                return;
            }

            switch (messageCode) {
                case TTS_SPEAK_ERROR:
                    onTtsError(delay);
                    break;
                case TTS_SPEAK_DONE:
                    onTtsDone(delay);
                    break;
                case TTS_SPEAK_PAUSE:
                    onTtsPause(delay);
                    break;
                case TTS_SPEAK_RESUME:
                    onTtsResume(delay);
                    break;
                // A close message is handled by onTtsStopAndReset, not by the stop path.
                case TTS_SPEAK_CLOSE:
                    onTtsStopAndReset();
                    break;
                case TTS_SPEAK_STOP:
                    onTtsStop(delay);
                    break;
                case TTS_SPEAK_START:
                    onTtsStart(delay);
                    break;
                // Codes other than the TTS speech codes are ignored.
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the context before the activity attaches it, so resources resolve through the
        // wrapped context.
        super.attachBaseContext(ContextHolder.wrap(context));
    }

    public void btnControl_TTS_PlayCurClick(View view) {
        try {
            this.getTextView().clearSelection();
            this.stubUpdate();
            // While speaking, a click restarts speech by finishing and then starting the next
            // part.
            if (this.ttsController.isPlaying()) {
                this.onTtsStop();
                this.onTtsStart();
                return;
            }
        } catch (Exception ex) {
        } finally {
            // Looping and finishing flags are cleared on every exit, and playback stops unless the
            // TTS control button option is on.
            TtsController.setLoopingFlag(this.ttsController, false);
            TtsController.setFinishingFlag(this.ttsController, false);

            try {
                this.stubUpdate();
                if (!MyApp.options.isTtsControlButton()) {
                    this.stopPlayback();
                }
            } catch (Exception ex) {
            }
        }

    }

    public void btnControl_TTS_PlayCur_TextSelect(View view) {
        try {
            this.ttsController.speakIndex = this.chosenSpeakIndex;
            // A negative retryCount leaves the voice index unapplied before reading starts.
            if (this.ttsController.speakIndex >= 0) {
                this.ttsController.applyVoice(this.getBaseContext(), this.ttsController.speakIndex);
            }

            this.speakIndexPending = true;
            this.startReading(false);
        } catch (Exception ex) {
        } finally {
            TtsController.setLoopingFlag(this.ttsController, false);
            TtsController.setFinishingFlag(this.ttsController, false);

            try {
                this.stubUpdate();
                if (!MyApp.options.isTtsControlButton()) {
                    this.stopPlayback();
                }
            } catch (Exception ex) {
            }
        }

    }

    public void btnControl_TTS_PlayNextClick(View view) {
        try {
            // Error messages stay suppressed for the whole skip and are re-enabled in finally.
            MessageDispatcher.errorSuppressed = true;
            this.getTextView().clearSelection();
            this.stubUpdate();
            if (this.ttsController.isPlaying()) {
                boolean wasPlaying = this.ttsController.isPlaying();
                int index = ttsController.speakIndex;
                int nextIndex = this.getTextView().getTTS().getNextIndex();
                // Falls back to the current speak index when the TTS has no next index.
                if (nextIndex >= 0) {
                    index = nextIndex;
                }

                // Playback is disabled while finishing so the stop does not trigger its own
                // follow-up, then restored; inside this branch it is always restored to true.
                this.ttsController.isPlaybackEnabled = false;
                this.getTextView().setReading(false);
                this.onTtsStop();
                this.ttsController.isPlaybackEnabled = wasPlaying;
                this.speakIndexPending = true;
                // retryCount, endIndex and the TTS index are all set to the same index before
                // speaking resumes from it.
                this.chosenSpeakIndex = index;
                this.ttsController.endIndex = index;
                this.getTextView().getTTS().setIndex(this.chosenSpeakIndex);
                this.ttsController.applyVoice(this.getBaseContext(), this.chosenSpeakIndex);
                this.onTtsStart();
            }
        } catch (Exception ex) {
        } finally {
            MessageDispatcher.errorSuppressed = false;
            TtsController.setLoopingFlag(this.ttsController, false);
            TtsController.setFinishingFlag(this.ttsController, false);

            try {
                this.stubUpdate();
                if (!MyApp.options.isTtsControlButton()) {
                    this.stopPlayback();
                }
            } catch (Exception ex) {
            }
        }

    }

    public void btnControl_TTS_PlayPrevClick(View view) {
        try {
            MessageDispatcher.errorSuppressed = true;
            this.getTextView().clearSelection();
            this.stubUpdate();
            if (this.ttsController.isPlaying()) {
                boolean wasPlaying = this.ttsController.isPlaying();
                // The target index for stepping back is taken from the speechPitch field.
                int previousIndex = this.ttsController.lastIndex;
                this.getTextView().setReading(false);
                this.onTtsStop();
                this.ttsController.isPlaybackEnabled = wasPlaying;
                this.speakIndexPending = true;
                this.getTextView().moveTtsTo(previousIndex);
                // If moving to that index flagged a TTS error, speech stays stopped.
                if (!this.getTextView().getTTS_error()) {
                    int index = this.getTextView().getTTS().getCurrentIndex();
                    this.speakIndexPending = true;
                    this.chosenSpeakIndex = index;
                    this.ttsController.endIndex = index;
                    this.getTextView().getTTS().setIndex(this.chosenSpeakIndex);
                    this.ttsController.applyVoice(this.getBaseContext(), this.chosenSpeakIndex);
                    this.onTtsStart();
                }
            }
        } catch (Exception ex) {
        } finally {
            MessageDispatcher.errorSuppressed = false;
            TtsController.setLoopingFlag(this.ttsController, false);
            TtsController.setFinishingFlag(this.ttsController, false);

            try {
                this.stubUpdate();
                if (!MyApp.options.isTtsControlButton()) {
                    this.stopPlayback();
                }

            } catch (Exception ex) {
            }
        }

    }

    public void btnControl_TTS_PosRestoreClick(View view) {
        try {
            // Speech resumes from the current position only when saveReadPositionIfOpen reports success.
            if (this.saveReadPositionIfOpen()) {
                this.ttsController.resumeFromCurrentPosition();
            }
        } catch (Exception ex) {
        }

    }

    public void btnControl_TTS_TimerClick(View view) {
        try {
            // A positive lastSpeakTime means a timer is set; the click cancels it, and with none
            // set it opens the settings dialog instead.
            if (this.ttsController.lastSpeakTime > 0L) {
                try {
                    this.ttsController.lastSpeakTime = 0L;
                    this.resetTimers();
                } catch (Exception ex) {
                }
            } else {
                this.showSettingsDialog(view);
            }

            // The icon is refreshed whichever branch ran.
            this.updateBookmarkIcon();
        } catch (Exception ex) {
        }

    }

    public void btnFileDown_CancelClick(View view) {
        MyApp.options.checkWindow(this);
    }

    public void btnOptionClick(View view) {
        // Reading state is saved and the callback detached before the options activity is started,
        // so leaving this screen keeps the position.
        saveReadingState(true);
        bookmarkStore2.setCallback(null);
        closeAllViews();
        try {
            Intent intent = new Intent(getBaseContext(), actOption.class);
            intent.addFlags(AppController.getIntentFlags());
            startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public void btnQuickMenu_AutoScrollClick(View view) {
        try {
            // Speech is stopped first so auto scroll and TTS do not run together.
            if (this.ttsController.isPlaying()) {
                this.sendTtsAction(MessageCode.TTS_SPEAK_STOP);
            }

            this.getTextView().prepareAutoScroll();
            // Toggles auto scroll; the reader is reinitialised only when starting.
            if (this.getTextView().isAutoScrolling()) {
                this.getTextView().stopAutoScroll();
            } else {
                this.initReader2();
                this.getTextView().startAutoScroll();
            }
        } catch (Exception ex) {
        }

    }

    public void btnQuickMenu_AutoScroll_OptionClick(View view) {
        try {
            FontSettingsDialog dialog = new FontSettingsDialog(this, 2131821927, true, new FontSettingsDialog.SettingsListener() {
                @Override
                public boolean onToggled(boolean show) {
                    if (!show) {
                        setPagePosition(actViewText.this, false);
                    } else {
                        actViewText activity = actViewText.this;
                        setPagePosition(activity, activity.canShowPagePosition());
                    }

                    return true;
                }

                @Override
                public boolean onColorChanged(ScrollUnit scrollUnit) {
                    try {
                        textViewOf(actViewText.this).setAutoScrollType(scrollUnit);
                    } catch (Exception ex) {
                    }

                    return false;
                }

                @Override
                public boolean onOffsetChanged(int speed) {
                    // Speed changes are dropped while no reader view exists.
                    if (textViewOf(actViewText.this) != null) {
                        textViewOf(actViewText.this).setAutoScrollSpeed(speed);
                    }

                    return false;
                }

                @Override
                public void onDismissed() {
                    // Closing the dialog reapplies the auto scroll settings to this activity.
                    applyAutoScrollSettings(actViewText.this);
                }

                @Override
                public void onClose() {
                    try {
                        // Copies the saved speed and step into AutoScrollSettings.
                        AutoScrollSettings.setSpeed(MyApp.options.getAutoScrollTime());
                        AutoScrollSettings.setStep(MyApp.options.getAutoScrollRepeat());
                    } catch (Exception ex) {
                    }
                }
            });

            dialog.show();
        } catch (Exception ex) {
        }

    }

    public void btnQuickMenu_TTSClick(View view) {
        // With auto start on and nothing playing, the settings dialog is shown instead of opening
        // speech.
        if (MyApp.options.isTtsAutoStart() && !this.ttsController.isPlaying()) {
            this.showSettingsDialog(view);
        } else {
            this.syncOpen();
        }

    }
    /**
     * Counts live instances across the process. It is incremented in onCreate and decremented,
     * with a floor of zero, in onDestroy.
     */
    public static int instanceCount;
    /**
     * This is cleared while the speech dialog is hidden and set again when it is shown and on
     * create.
     */
    public static boolean uiRefreshEnabled = true;
    private static String lastValue = "";
    private boolean primaryFlag;
    private boolean secondaryFlag;
    private List entries;
    private IntentLauncher intentLauncher;
    private int pageStep;
    private int scaleMode;
    private boolean useCache;
    private int initialOffset;
    private int timeoutSeconds;
    private List items;
    private AttributeMap attributes;
    private String label;
    private int defaultIndex;
    protected boolean ttsControlVisible;
    private int delayMs;
    private PowerManager.WakeLock screenLock;

    private boolean searching;
    private boolean searchForward;

    private BroadcastReceiver receiver;

    private String pendingMessage;
    private PenGestureListener penGestureListener;
    private boolean loaded;

    private boolean backKeyPressed;
    private TouchAction2 touchAction;

    private int selectedLine;

    private boolean optionShown;
    private boolean closeRequested;

    public void btnQuickMenu_TTS_OptionClick(View v) {
        try {
            final String engineName = TtsManager.engineName;

            new SpeechSettingsDialog(actViewText.this, false, new SpeechSettingsDialog.SettingsListener() {

                // Only a set flag is applied, and it is always applied with false.
                private void applyFlagIfSet(boolean flag) {
                    if (flag) {
                        refreshTtsDisplay(actViewText.this, false);
                    }
                }

                public IntentLauncher getTtsChecker() {
                    return ttsSettingsLauncherOf(actViewText.this);
                }

                public boolean canOpenTtsSettings() {
                    try {
                        return getSettings(actViewText.this).isPlaying();
                    } catch (Exception e) {
                    }
                    return false;
                }

                public void applyDefaults() {
                    try {
                        TtsManager.setAvailable(MyApp.app.isBtPlayDisabled());
                        TtsManager.setPaused(MyApp.app.isResumeButtonDisabled());
                    } catch (Exception e) {
                    }
                }

                // Hiding the dialog turns UI refresh off. Showing it turns refresh back on and
                // recomputes control visibility from the speech settings.
                public void onDialogHidden() {
                    actViewText.uiRefreshEnabled = false;
                }

                public void onDialogShown() {
                    actViewText.this.ttsControlVisible = MyApp.app.isTtsEnabled() && MyApp.app.isTtsControlButton();
                    actViewText.uiRefreshEnabled = true;
                    refreshControls(actViewText.this);
                }

                public void onAutoOptionChanged(SpeechSettingsDialog dlg, boolean flag) {
                    try {
                        updateTts(actViewText.this);
                        final Runnable r = new Runnable() {

                            public void run() {
                                applyFlagIfSet(flag);
                            }
                        };

                        // a changed engine is reloaded before the flag is applied
                        if (!engineName.isEmpty() && !TtsManager.engineName.isEmpty() && !engineName.equalsIgnoreCase(TtsManager.engineName)) {
                            MyApp.app.showLoadingDialog(actViewText.this, r);
                        } else {
                            r.run();
                        }
                    } catch (Exception e) {
                    }
                }

                public boolean onSpeakNameChanged(SpeechSettingsDialog dlg, boolean flag) {
                    try {
                        refreshTtsButtonOf(actViewText.this);
                    } catch (Exception e) {
                    }
                    return super.onSpeakNameChanged(dlg, flag);
                }

                public boolean onReadAloudChanged(SpeechSettingsDialog dlg, boolean flag) {
                    try {
                        // Turning read-aloud on resets state and the side panel. Turning it off
                        // only refreshes the text mode.
                        if (flag) {
                            resetState(actViewText.this);
                            updateSidePanel(actViewText.this);
                        } else {
                            refreshTextMode();
                        }
                    } catch (Exception e) {
                    }
                    return super.onReadAloudChanged(dlg, flag);
                }

                public void onModeChanged(PauseMark mode) {
                    super.onModeChanged(mode);
                }

                public boolean onPlaybackOptionChanged(SpeechSettingsDialog dlg, boolean flag) {
                    try {
                        refreshTtsButtonOf(actViewText.this);
                    } catch (Exception e) {
                    }
                    return super.onPlaybackOptionChanged(dlg, flag);
                }

                public boolean onSpeedValueChanged(int value) {
                    try {
                        getSettings(actViewText.this).setSpeechRate(value);
                    } catch (Exception e) {
                    }
                    return false;
                }

                // the pitch list reports its pitch here (see PitchPickListener)
                public boolean onRateChanged(SpeechSettingsDialog dlg, TextView v, int rate) {
                    try {
                        getSettings(actViewText.this).setSpeechPitch(rate);
                    } catch (Exception e) {
                    }
                    return false;
                }

                public boolean onColorChanged(String color) {
                    try {
                        textViewOf(actViewText.this).setTTS_TextColor(color);
                        textViewOf(actViewText.this).redraw();
                    } catch (Exception e) {
                    }
                    return super.onColorChanged(color);
                }

                public boolean onVolumeChanged(int volume) {
                    try {
                        getSettings(actViewText.this).applyVolume();
                    } catch (Exception e) {
                    }
                    return false;
                }

                public void onVoiceNameChanged(String name) {
                    try {
                        // When no speech language is set, the app language is used and speech is
                        // re-initialised before the engine is touched.
                        if (MyApp.app.getTtsLang().isEmpty()) {
                            MyApp.app.setTtsLang(MyApp.app.getLanguage());
                            MyApp.app.initTts(getBaseContext());
                        }

                        // Settings are pushed only to an existing, ready engine. Speaking starts
                        // 200 ms later, after language, pitch, rate and volume are in place.
                        if (TtsController.getEngine(getSettings(actViewText.this)) != null && getSettings(actViewText.this).isEngineReady()) {
                            TtsController.getEngine(getSettings(actViewText.this)).setLanguage(ContextUtils.toApplicationContext(getBaseContext()), MyApp.controller.getTtsLanguage(), false);

                            // This language call has its own try block, so a failure here still
                            // lets pitch and rate be set.
                            try {
                                TtsController.getEngine(getSettings(actViewText.this)).setLanguage(ContextUtils.toApplicationContext(getBaseContext()), MyApp.app.getTtsLang(), false);
                            } catch (Exception e) {
                            }

                            try {
                                TtsController.getEngine(getSettings(actViewText.this)).setPitch(MyApp.app.getTtsPitch());
                                TtsController.getEngine(getSettings(actViewText.this)).setSpeechRate(MyApp.app.getTtsSpeed());
                            } catch (Exception e) {
                            }

                            getSettings(actViewText.this).applyVolume();
                            actViewText.this.postMessageDelayed(MessageCode.TTS_SPEAK_START, 200);
                        }
                    } catch (Exception e) {
                    }
                }
            }).show();
        } catch (Exception e) {
        }

    }

    public void btnQuickMenu_TTS_PauseClick(View v) {
        togglePauseTts();
    }

    public void btnShortcutClick(View v) {
        try {
            if (getTextView() == null) {
                return;
            }
            // Shortcuts are created only from API level 26. On older versions the click does
            // nothing.
            if (Build.VERSION.SDK_INT >= 26) {
                FileRecord fr = FileRecord.parse(getCurrentFileName());

                // Without a parsable file record there is nothing for the shortcut to point at.
                if (fr == null) {
                    return;
                }

                String fn = fr.getFileName();

                int p2 = fn.lastIndexOf(".");

                if (p2 > 0) {
                    fn = TextUtils2.substringSafe(fn, 0, p2);
                }

                MyApp.app.createShortcut(getBaseContext(), StorageHelper.trimPath(getBaseContext(), fr.getFirstSegment()));
            }
        } catch (Exception e) {
        }

    }

    public void btnTextFindNextClick(View v) {
        try {
            boolean r = findText(true);

            // A load follows only when the search state is ready. An empty field does nothing.
            if (!r) {
                return;
            }

            startLoad(true);
        } catch (Exception e) {
        }

    }

    public void btnTextFindPrevClick(View v) {
        try {
            boolean r = findText(false);

            if (!r) {
                return;
            }

            startLoad(false);
        } catch (Exception e) {
        }

    }

    public void btnTextFindResetClick(View v) {
        try {
            resetReader();
            AppUtils.setText(findViewById(R.id.findText), "");
        } catch (Exception e) {
        }

    }

    public void btnTextFindStopClick(View v) {
        try {
            prepareLoad();
            getResultPanel().invalidateView();
        } catch (Exception e) {
        }

    }

    public void btnTextFindType_AllClick(View v) {
        try {
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(this);
            final actViewText self = actViewText.this;

            builder.setTitle(R.string.txt_search_in_page)
                    .setNegativeButton(self.getCurrentScopeLabelResId(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            self.onNegativeClick(dialog, which);
                        }
                    })
                    .setPositiveButton(self.getWholeScopeLabelResId(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            self.onPositiveClick(dialog, which);
                        }
                    });

            builder.show();
        } catch (Exception e) {
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // State is recorded on key down only, so a key up cannot clear the back flag. Any key
            // also drops a pending touch action, and the event always reaches default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                backKeyPressed = (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK);
                touchAction = TouchAction2.NONE;
            }
        } catch (Exception e) {
        }

        return super.dispatchKeyEvent(event);
    }

    public boolean openFile() {
        try {
            String lastPath = ViewState.lastPath;
            int lastPage = ViewState.lastPage;
            // The pending path and page are copied out and the shared state is reset before any
            // check. A request that returns false below is therefore consumed and is not retried
            // on the next call.
            ViewState.reset();
            if (getTextView() == null) {
                return false;
            }

            if ((lastPath != null) && (!lastPath.isEmpty())) {
                getTextView().setRootHandler(getHandler());
                TextUtils2.initialize(getBaseContext());

                if (ttsController.isPlaying()) {
                    sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                }

                getTextView().setLoading(false);
                getTextView().setLoading(false);
                pageLoadQueue.clearTasks();
                // Cancelling may not finish at once. While the view still reports loading or busy,
                // this returns false and posts nothing, so two loads never run against the same
                // view.
                if (getTextView().isLoading()) {
                    return false;
                }

                if (getTextView().isLoading()) {
                    return false;
                }

                // True is returned only once the load is posted to the background queue. If
                // posting throws, a redraw is sent so the view leaves the progress state shown
                // just above.
                try {
                    postMessage(MessageCode.WM_MSG_PROGRESS_DELAY);
                    pageLoadQueue.post(new Runnable() {
                        public void run() {
                            loadPageAsync(lastPath, lastPage);
                        }
                    });
                    return true;
                } catch (Exception e) {
                    getTextView().postCommandNow(Command.CMD_REDRAW_OPEN);
                }

            }
        } catch (Exception e) {
        }

        return false;
    }

    public void showEditDialog(View v, String selectedText, final int start, final int end) {
        try {
            final boolean editable = FileType.isEditable(getCurrentFileName());
            String desc = getTextView().getDescription(selectedLine);

            TextEditDialog dlg = new TextEditDialog(this, getTextView(), desc, selectedText, editable, new TextEditDialog.TextEditListener() {

                public void onCancel(TextEditDialog dialog) {
                    super.onCancel(dialog);
                }

                public boolean onConfirm(TextEditDialog dialog, String text, boolean deleteMode) {
                    if (!FeatureGate.ensureAccess(actViewText.this)) {
                        return true;
                    }

                    if (!editable) {
                        return true;
                    }

                    // Every path returns true, whether or not the text was changed.
                    if (!deleteMode) {
                        return true;
                    }

                    if (textViewOf(actViewText.this) == null) {
                        return true;
                    }
                    try {
                        // start and end were captured when the dialog opened and index the text as
                        // it was then. The text is reflowed before the position is set, so start
                        // is located in the new layout.
                        textViewOf(actViewText.this).textBuffer.replaceRange(start, end, text);
                        textViewOf(actViewText.this).setModified(true);
                        updateToolbarIconsOf(actViewText.this);
                        textViewOf(actViewText.this).clearSelection();
                        textViewOf(actViewText.this).redrawLayout();
                        textViewOf(actViewText.this).setPos(start);
                        textViewOf(actViewText.this).redraw();
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
            dlg.show();
        } catch (Exception e) {
        }

    }

    public void showReplaceDialog(View v, String findText) {
        try {
            if (!FileType.isEditable(getCurrentFileName())) {
                MessageDispatcher.showResource(this, LogFilter.ERROR, R.string.msg_text_no_edit);
                return;
            }

            // With no search text given, the current selection is used instead.
            if (findText.isEmpty()) {
                findText = getTextView().getSelectedText(false, false);
            }

            new InputDialog3(this, findText, new InputDialog3.InputListener() {

                public boolean onSubmit(InputDialog3 dlg, String find, String replace, boolean flag) {
                    try {
                        if (!FeatureGate.ensureAccess(actViewText.this)) {
                            return true;
                        }

                        // The position is read before replacing so the view returns to the same
                        // place after reflow.
                        int p = textViewOf(actViewText.this).getLineOffset(-1);
                        TextSplitMode block2 = textViewOf(actViewText.this).getBlockInfo();
                        // A partial replace starts at the current block when there is one,
                        // otherwise at the current line. Replace-all always starts at offset zero.
                        int startOffset = (block2 != null) ? block2.start : p;
                        int pos = textViewOf(actViewText.this).getLineOffset(-1);
                        int count = 0;

                        if (flag) {
                            count = textViewOf(actViewText.this).textBuffer.replaceAllStrings(0, find, replace, true, false);
                        } else {
                            count = textViewOf(actViewText.this).textBuffer.replaceAllStrings(startOffset, find, replace, true, false);
                        }

                        // The modified state and the count message are set only when something was
                        // replaced. Selection, layout and position are refreshed either way.
                        if (count > 0) {
                            textViewOf(actViewText.this).setModified(true);
                            updateToolbarIconsOf(actViewText.this);
                            String msg = "[" + count + "] replaced";
                            MessageDispatcher.showTextWithFlag(getBaseContext(), LogFilter.NORMAL, msg, false);
                        }

                        textViewOf(actViewText.this).clearSelection(false);
                        textViewOf(actViewText.this).redrawLayout();
                        textViewOf(actViewText.this).setPos(pos);
                        textViewOf(actViewText.this).redraw();
                    } catch (Exception e) {
                    }

                    return super.onSubmit(dlg, find, replace, flag);
                }
            }).show();
        } catch (Exception e) {
        }

    }

    public boolean findText(boolean forward) {
        try {
            EditText f_text = (EditText) findViewById(R.id.findText);
            if (f_text == null) {
                return false;
            }
            String key = f_text.getText().toString();
            boolean r = startSearch(key, forward);
            return r;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null or empty key returns false without touching the search state. True means the search
     * state is ready, not that a match was found.
     */
    public boolean startSearch(String key, boolean forward) {
        if ((key == null) || (key.isEmpty())) {
            return false;
        }

        try {
            // a new keyword or direction restarts the search
            if ((searchForward != forward) || filePath.isEmpty() || (!filePath.equals(key))) {
                searchForward = forward;
                filePath = key;
                dragOffset = -1;
            }

            // A negative position means the search has no anchor. It is re-anchored at the offset
            // of the current row, and old highlights and results are cleared so they never mix
            // with the new keyword.
            if (dragOffset < 0) {
                prepareLoad();
                dragOffset = getTextView().getLineOffset(getTextView().getRow());
                getTextView().clearHighlight();
                getResultPanel().setKeyword(filePath);
                getResultPanel().clearResults();
                getResultPanel().invalidateView();
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean handleViewTouch(View view, MotionEvent event, InputSource source, PointerButton direction,
                                   TouchGesture touchGesture, boolean longPressed) {
        if (view == null) {
            return false;
        }

        try {
            // Only a left click can open the view option. Other directions fall through to other
            // handlers.
            if (direction != PointerButton.LEFT) {
                return false;
            }
            InputGesture runType = MyApp.app.getRunType();

            // The configured gesture type must match. BUTTON disables touch here, LONG_PRESS and
            // TOUCH accept only their own gesture, and any other type accepts both.
            if (runType == InputGesture.BUTTON) {
                return false;
            }

            if (runType == InputGesture.LONG_PRESS && touchGesture != TouchGesture.LONG_PRESS) {
                return false;
            }

            if (runType == InputGesture.TOUCH && touchGesture != TouchGesture.SINGLE_TAP) {
                return false;
            }

            // Touches on any edge are left unhandled so that edge actions keep working.
            if (TouchEdges.isLeftEdge(event, view.getWidth())) {
                return false;
            }
            if (TouchEdges.isRightEdge(event, view.getWidth())) {
                return false;
            }
            if (TouchEdges.isTopEdge(event, view.getHeight())) {
                return false;
            }
            if (TouchEdges.isBottomEdge(event, view.getHeight())) {
                return false;
            }

            // A long press that passes every check is consumed without showing the option dialog.
            if (longPressed) {
                return true;
            }

            postMessageDelayed(MessageCode.WM_TOUCH_VIEW_OPTION, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            CacheManager cache = FileBrowser.getCache();
            // The cache handler sees the result first, then sync. If either one consumes it, this
            // returns before the receiver is unregistered.
            if (cache.handleActivityResult(this, requestCode, resultCode, data)) {
                return;
            }
            // A failure in sync handling is swallowed so that the unregister and default handling
            // below still run.
            try {
                if (SyncManager.onActivityResult(this, requestCode, resultCode, data)) {
                    return;
                }
            } catch (Exception e) {
            }

            ConnectCounter.detach(getApplicationContext(), receiver);
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }

    }

    public void onBookmarkDel(View v) {
        bookmarkManager.showRemoveDialog(this, new BookmarkManager.ActionListener() {
            public boolean onRemove(String filePath) {
                try {
                    FileRecord fr = FileRecord.parse(filePath);
                    // Choosing a bookmark moves the view to its first page before default handling
                    // runs.
                    if (fr != null) {
                        textViewOf(actViewText.this).setPos(fr.getMinPage());
                    }
                } catch (Exception e) {
                }
                return super.onRemove(filePath);
            }
        });
    }

    public void onBookmark_AddClick(View v) {
        saveBookmark(MyApp.app.isBookmarkAddDirect());
    }

    public void onBookmark_ListClick(View v) {
        try {
            new BookmarkTab(actViewText.this, getCurrentFileName(), new BaseListDialog.SelectionListener() {

                public boolean onItemSelected(String value) {
                    try {
                        // The prompt flag is cleared while the choice is handled and set again
                        // just before the chosen path is opened.
                        SyncManager.skipPrompt = false;
                        setStatusText(actViewText.this, getCurrentFileName());

                        // An empty choice leaves the current file open and only refreshes the
                        // status text.
                        if (value.isEmpty()) {
                            return false;
                        }

                        // A bookmark of the open file moves the view to its place (as a link back
                        // does); another file's bookmark opens that file at its place.
                        FileRecord chosen = FileRecord.parse(value);
                        FileRecord current = FileRecord.parse(getCurrentFileName());
                        if (chosen != null && current != null && chosen.getPathEncodedWith(true, false)
                                .equalsIgnoreCase(current.getPathEncodedWith(true, false))) {
                            textViewOf(actViewText.this).setPos(chosen.getMinPage());
                            return true;
                        }

                        // Reading is stopped and old results are cleared before the new path
                        // opens.
                        getSettings(actViewText.this).forceStop();
                        resultPanelOf(actViewText.this).clearResults();
                        String path = MyApp.app.resolvePath(actViewText.this.getBaseContext(), value);
                        String cp = getCurrentFileName();
                        showMessage(actViewText.this, cp);
                        SyncManager.skipPrompt = true;

                        FileBrowser.getCache().openEntry(actViewText.this, getHandler(actViewText.this), new CacheManager.CancelSignal() {
                        }, path, ContentType.AUTO, true);
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onClosed() {
                    setStatusText(actViewText.this, getCurrentFileName());
                }
            }).show();
        } catch (Exception e) {
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Nothing is rebuilt for an activity that is already finishing.
        if (isFinishing()) {
            return;
        }

        try {
            // A true result skips the whole rebuild below.
            if (MyApp.app.checkDensityChange(this)) {
                return;
            }
            closeAllViews();
            MyApp.app.loadLocale(this);
            PendingMessageHolder.initLibrary(getBaseContext());
            MyApp.app.init(this);
            setupLinkHandler();
            refreshToolbarState();
            startSession();
        } catch (Exception e) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApp.attach(this);
        ActivityTracker.isViewingText();

        openCount++;
        ActivityTracker.onPausedHook(this);
        startTime = 0;
        uiRefreshEnabled = true;
        closeRequested = false;
        TtsManager.ready = false;
        try {
            MyApp.app.startedFlag = true;
        } catch (Exception e) {
        }

        try {
            AppController.initApp(this);
            MyApp.app.initSettings(this);
            MyApp.app.loadLocale(this);
            FileBrowser.setMode(ViewMode.TEXT, this);
        } catch (Exception e) {
        }

        // The screen is kept on here only while the main activity is not active.
        setKeepScreenOn(!ActivityTracker.isMainActive());
        MyApp.app.applyKeepScreenOn(this);

        setContentView(R.layout.activity_view_text);

        if (screenLock == null) {
            screenLock = MyApp.app.acquireWakeLock(this);
        }
        rootLayout = (ViewGroup) findViewById(R.id.Layout_View);

        try {
            rootLayout.setKeepScreenOn(true);
            rootLayout.setSystemUiVisibility(128);
        } catch (Exception e) {
        }
        MyApp.app.applyWindowSettings(this, rootLayout, true);

        ContextUtils.setPrimaryActivity(this);
        MyApp.app.onResumeHook(this);
        MyApp.app.onLayoutChanged(this, false);
        MyApp.app.onBatteryChanged(this, null);
        scheduleLoadPage();
        FontInit.init(this);
        config2.ImageSettings.init(this);
        BitmapUtils.clearCache();
        MyApp.app.setPageViewer(this);
        initViewer();

        hideSplitViews();
        initHandler();

        onResumeSetup();
        applyReaderSettings();
        setupMenu();
        refreshToolbar();

        onViewOptionCloseClick(null);
        setupLinkHandler();
        keyBindings.loadBindings();
        SyncManager.clearSyncTimes();
        MyApp.app.clearViewerCache();
        MyApp.app.onSettingsReset();
        BookPreloader.prepare();
        PagePrefetcher.reset();
        MyApp.app.hasTtsTemp(getBaseContext());
        // -1 marks that no speech end position is set.
        ttsController.endIndex = -1;
        MyApp.app.clearTtsOldPos(getBaseContext());
        saveProgress();
        refreshTextMode();
        initSwipeDetector();
        setResult(Activity.RESULT_CANCELED);

        // When the app is not enabled, the view closes with an error after 100 ms and no file is
        // opened.
        if (!MyApp.app.isEnabledFlag()) {
            postMessageDelayed(MessageCode.WM_VIEW_CLOSE_ERROR, 100);
            return;
        }

        // restore the last opened file from the saved state, if any
        String lastPath = "";
        String inst = "";
        if (savedInstanceState != null) {
            try {
                inst = savedInstanceState.getString("LAST_FILE", "");
                try {
                    // The last file read is taken when it is the saved file's (or nothing was saved).
                    if (inst != null) {
                        FileRecord rr = MyApp.app.pickNewerVersion(getBaseContext(), inst);
                        if (rr != null) {
                            String dd = MyApp.app.getDictionaryName(this);
                            if (!dd.isEmpty()) {
                                inst = dd;
                            }
                        }
                        getTextView().ttsStartRequested = savedInstanceState.getBoolean("TTS_START");
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        } else {
            MyApp.app.hasTtsTemp(this);
        }

        // A saved file takes priority. For a TTS_START intent the current page name is the
        // fallback, and speech is requested only when some path results.
        try {
            if (inst != null) {
                lastPath = inst;
            }

            if (getIntent() != null && getIntent().getAction().contains("TTS_START")) {
                if (lastPath.isEmpty()) {
                    lastPath = MyApp.app.getCurrentPageName(getBaseContext());
                }

                if (!lastPath.isEmpty()) {
                    getTextView().ttsStartRequested = true;
                }
            }
        } catch (Exception e) {
        }

        FileBrowser.OpenCallback callback = new FileBrowser.OpenCallback() {

            public void onOpen(String path, boolean flag) {
                try {
                    FileRecord fr = FileRecord.parse(path);

                    // A path that does not parse is dropped silently. Only an exception falls
                    // through to onError.
                    if (fr == null) {
                        return;
                    }

                    MyApp.app.stopNotice(getBaseContext());
                    MyApp.app.clearViewerCache();
                    MyApp.app.sendMessage(MessageCode.WM_VIEW_CLOSE_ERROR.getCode(), new String[0]);

                    if (MyApp.app.isTouchAreaShow()) {
                        new LineSettingDialog(actViewText.this, new Runnable() {
                            public void run() {
                            }
                        }).show();
                    }

                    postMessageDelayedOf(actViewText.this, MessageCode.WM_FILE_OPEN_REQ_AUTO_THREAD, 0, new String[]{path});
                    return;
                } catch (Exception e) {
                }

                this.onError();
            }

            public void onError() {
                // The view is closed with an error only when no file is ready.
                if (hasLoadedTextOf(actViewText.this)) {
                    return;
                }
                sendEvent(actViewText.this, MessageCode.WM_VIEW_CLOSE_ERROR, new String[0]);
            }
        };

        // A known path is opened directly through the callback. Otherwise the browser picks one
        // and calls back.
        if (lastPath != null && !lastPath.isEmpty()) {
            callback.onOpen(lastPath, false);
        } else {
            FileBrowser.openPath(this, getHandler(),
                    callback);
        }
    }

    @Override
    public void onDestroy() {
        try {
            openCount--;
            // The count is clamped so that an unmatched destroy cannot drive the shared count
            // below zero.
            if (openCount < 0) {
                openCount = 0;
            }

            ActivityTracker.onPausedHook(this);
            onFinishCleanup();
        } finally {
            FileBrowser.release(ViewMode.TEXT);
            // what this screen posted to itself (speech steps, timers) ends with it
            if (handler != null) handler.removeCallbacksAndMessages(null);
            super.onDestroy();
        }
    }

    public void onFileConvert(View view) {
        try {
            if (getTextView() == null) {
                return;
            }
            getTextView().convertFile(getCurrentFileName());
        } catch (Exception e) {
        }

    }

    public void onFileListClick(View v) {
        showFileChooser(false);
    }

    public void onFileMenu_Close(View v) {
        setBottomBarVisible(false);
    }
    //<editor-fold desc="static">
    private static String m_Book_Name = "";
    /**
     * Set on pause and cleared to 0 on restart.
     */
    public static long m_Last_Action_Time;
    private boolean is_DesktopMode;
    private TtsController m_Voice;
    private ToolbarPanel m_Mini_Toolbar;
    private boolean keyDownStarted;
    private boolean useDefaultBackKey = true;
    private TouchAction2 mouseBackAction = TouchAction2.NONE;
    private boolean close;
    //</editor-fold>

    //<editor-fold desc="onFileMenu">

    // ******************************************************************************************
    //ファイルメニューの[元ファイルを消す]ボタンがクリックされた時の処理
    // ******************************************************************************************
    public void onFileMenu_DeleteOpenNext(View v) {
        // Nothing happens without a text view, and errors from the delete prompt are ignored.
        if (getTextView() == null) {
            return;
        }

        try {
            MyApp.controller.showDeleteConfirm(this, getHandler(), getCurrentFileName());
        } catch (Exception ignored) {
        }
    }

    // ******************************************************************************************
    //ファイルメニューの[既読ファイルに移す]ボタンがクリックされた時の処理
    // ******************************************************************************************
    public void onFileMenu_ReadDone(View v) {
        if (getTextView() == null) {
            return;
        }

        try {
            MyApp.controller.addToHistory(this, getHandler(), getCurrentFileName());
        } catch (Exception ignored) {
        }
    }

    // ******************************************************************************************
    //ファイルメニューの[上書き保存]ボタンがクリックされた時の処理
    // ******************************************************************************************
    public void onFileSave(View v) {
        try {
            if (getTextView() == null) {
                return;
            }

            FileRecord matchResult = FileRecord.parse(getCurrentFileName());
            if (matchResult == null) {
                return;
            }

            // Only the first segment of the parsed name is saved, and only when its file type is
            // editable.
            final String st = matchResult.getFirstSegment();
            if (FileType.isEditable(st) == false) {
                return;
            }

            final String prefix_folder_path = AppUtils.getParentPath(st);
            final String k = AppUtils.getFileName(st);

            new CheckDialog(actViewText.this, st, new CheckDialog.CheckListener() {
                @Override
                public boolean onConfirm(CheckDialog dialog, boolean isChecked) {
                    // Returning true here skips the save without opening the progress indicator.
                    if (FeatureGate.ensureAccess(actViewText.this) == false)
                        return true;

                    // The progress indicator is opened before the save is queued; the finally
                    // block in saveToFile always closes it.
                    sendEvent(actViewText.this, MessageCode.WM_MSG_PROGRESS_DELAY, new String[]{});

                    //保存処理はバックグラウンドで行う
                    Runnable do_apply = () -> saveToFile(k, isChecked, prefix_folder_path);
                    // The write runs on the background queue; only updateToolbarIconsOf is sent back to the UI
                    // thread.
                    getBackgroundQueue(actViewText.this).post(do_apply);

                    return super.onConfirm(dialog, isChecked);
                }

                private void onSaved() {
                    try {
                        updateToolbarIconsOf(actViewText.this);
                    } catch (Exception ignored) {
                    }
                }

                private void saveToFile(String k, boolean isChecked, String prefix_folder_path) {
                    boolean bResult = false;
                    try {
                        //チェックが無い場合は別名で保存する
                        if (isChecked != true) {
                            k = "" + AppUtils.getStringRes(getBaseContext(), R.string.txtFileBackupPrefix) + "_" + k;
                        }

                        final String returnText = AppUtils.joinPath(prefix_folder_path, k);

                        final TextBuffer textBuffer = textViewOf(actViewText.this).textBuffer;

                        // The modified flag is cleared only after the write reports success, so a
                        // failed save leaves the book marked as changed.
                        if (FileUtils.writeCharsFile(getBaseContext(),
                                returnText, textBuffer.chars, textBuffer.size())) {
                            bResult = true;
                            textViewOf(actViewText.this).setModified(false);
                            ThreadUtil.runOnUi(actViewText.this, () -> onSaved());
                        }
                    } catch (Exception ignored) {
                    } finally {
                        sendEvent(actViewText.this, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, new String[]{});

                        // Exactly one result message is shown, whether the write failed, succeeded
                        // or threw.
                        if (bResult == false) {
                            MessageDispatcher.showResource(getBaseContext(), LogFilter.SYSTEM, R.string.msg_file_save_err);
                        } else {
                            MessageDispatcher.showResource(getBaseContext(), LogFilter.SYSTEM, R.string.msg_file_save_ok);
                        }
                    }
                }
            }).showDialog();
        } catch (Exception ignored) {
        }
    }

    // ******************************************************************************************
    //ファイルメニューの[フォルダ一覧]ボタンがクリックされた時の処理
    // ******************************************************************************************
    public void onFolderListClick(View v) {
        showFileChooser(true);
    }
    //</editor-fold>

    //<editor-fold desc="onFuriPopup">

    // ******************************************************************************************
    //ルビメニューの[除外辞書]がクリックされた時の処理
    // ******************************************************************************************
    public void onFuriPopup_DicExclude(View v) {
        try {
            new ListEditDialog(this, true, new ListEditDialog.Callback() {
                @Override
                public boolean check(boolean changed) {
                    if (changed) {
                        try {
                            // Cached furigana is cleared before relayout so the changed dictionary
                            // is used; the menu is refreshed even when there is no reader view.
                            if (textViewOf(actViewText.this) != null) {
                                textViewOf(actViewText.this).clearFurigana();
                                textViewOf(actViewText.this).redrawLayout();
                            }
                            getMenuController(actViewText.this).refresh();
                        } catch (Exception ignored) {
                        }
                    }
                    return super.check(changed);
                }
            }).showDialog();
        } catch (Exception ignored) {
        }
    }

    // ******************************************************************************************
    //ルビメニューの[名前辞書]がクリックされた時の処理
    // ******************************************************************************************
    public void onFuriPopup_DicName(View v) {
        try {
            new EditItemDialog(this, true, new EditItemDialog.ResultListener() {
                @Override
                public boolean onResult(boolean changed) {
                    if (changed) {
                        try {
                            if (textViewOf(actViewText.this) != null) {
                                textViewOf(actViewText.this).clearFurigana();
                                textViewOf(actViewText.this).redrawLayout();
                            }
                            getMenuController(actViewText.this).refresh();
                        } catch (Exception ignored) {
                        }
                    }
                    return super.onResult(changed);
                }
            }).showDialog();
        } catch (Exception ignored) {
        }
    }

    // ******************************************************************************************
    //ルビメニューの[ルビ生成]がクリックされた時の処理
    // ******************************************************************************************
    public void onFuriPopup_Gen(View v) {
        try {
            // The setting is refreshed before the menu so the menu shows the new state.
            boolean generate = !MyApp.controller.isRubyGenerate();
            MyApp.controller.setChangeRubyGenerate(generate);
            MyApp.controller.refreshSettings(getBaseContext());
            getReaderSettingsListener().onRefreshRequested();
            // the view generates furigana as the setting now stands (locked in the free edition),
            // with the ruby dictionary's words as they are now
            getTextView().setGlossDictionary(MyApp.controller.getRubyDictionary(this));
            getTextView().setGenFuri(MyApp.controller.isRubyGenerate());
        } catch (Exception ignored) {
        }
    }
    //</editor-fold>

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // The first hover enter or exit switches the back key to the mouse action; clearing the
        // flag makes this read the setting only once.
        try {
            //マウスが検出されたら、戻るキーにマウス用の動作を使う
            if ((event.getAction() == MotionEvent.ACTION_HOVER_EXIT
                    || event.getAction() == MotionEvent.ACTION_HOVER_ENTER) && useDefaultBackKey) {
                useDefaultBackKey = false;
                mouseBackAction = MyApp.controller.getMouseBackButton();
            }
        } catch (Exception ignored) {
        }
        return super.onGenericMotionEvent(event);
    }

    //<editor-fold desc="Link">
    public void onGoLinkNext(View v) {
        // The link handler is set up before each navigation so the history always has one to use.
        setupLinkHandler();
        linkHistory.goForward(this);
    }

    public void onGoLinkPrev(View v) {
        setupLinkHandler();
        linkHistory.goBack(this);
    }

    public void onHideLinkMenu(View v) {
        setupLinkHandler();
        linkHistory.hideToolbar(this);
    }
    //</editor-fold>

    // ******************************************************************************************
    //[履歴]リストがクリックされた時の処理
    // ******************************************************************************************
    public void onHistory_ListClick(View v) {
        try {
            new HistoryDialog(this, new BaseListDialog.SelectionListener() {
                @Override
                public boolean onItemSelected(String path) {
                    try {
                        // An empty path returns false, so the selection is not taken.
                        if (path.isEmpty()) {
                            return false;
                        }
                        // Running tasks are cancelled and the page cache cleared before the new
                        // file opens, so pages of the previous book cannot be shown.
                        getTaskRunner(actViewText.this).cancel();
                        getPageCache(actViewText.this).clear();
                        CacheManager cache = FileBrowser.getCache();
                        cache.openFile(actViewText.this, getRootLayout(actViewText.this),
                                new CacheManager.OpenCallback() {}, path, ContentType.AUTO, true);
                        return true;
                    } catch (Exception ex) {
                        return false;
                    }
                }
            }).showDialog();
        } catch (Exception ignored) {
        }
    }

    public void onImageFileListClick(View v) {
        hideMenus();
        try {
            openImageList(getTextView().getCurrentImage());
        } catch (Exception ignored) {
        }
    }

    //<editor-fold desc="Key">
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            keyDownStarted = true;
            // The result is reset before handleKeyDown so a value left from the previous key
            // cannot make this key look consumed.
            keySkipState = SkipState.NONE;
            if (event.getAction() == KeyEvent.ACTION_DOWN && getTextView() != null) {
                // The command returned on key down is not used here; onKeyUp acts on the command
                // returned for ACTION_UP.
                getTextView().keyToAction(keyCode, event);
            }
            if (handleKeyDown(keyCode, event)) {
                return true;
            }
            if (keySkipState == SkipState.OK) {
                return true;
            }
            if (BluetoothMediaKeys.dispatchKeyEvent(keyCode, event)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            // Long-press and repeat state is cleared on every key up, before any early return, so
            // a released key never keeps repeating.
            keyDownTime = 0L;
            BluetoothMediaKeys.longPressed = false;
            if (getTextView() != null) {
                getTextView().keyRepeat = false;
                getTextView().onKeyReleased();
            }
            SkipState result = keySkipState;
            // OK means onKeyDown already consumed this key, so the up event is swallowed and the
            // down marker is cleared.
            if (result == SkipState.OK) {
                keyDownStarted = false;
                return true;
            }
            //キーダウンを受けていない場合は何もしない
            if (!keyDownStarted) {
                return super.onKeyUp(keyCode, event);
            }
            keyDownStarted = false;
            // TIME_SKIP defers the action from the down event to the up event, so handleKeyDown
            // runs again here.
            if (result == SkipState.TIME_SKIP && handleKeyDown(keyCode, event)) {
                return true;
            }
            // Any command other than NONE consumes the key, even one that none of the branches
            // below handles.
            if (event.getAction() == KeyEvent.ACTION_UP && getTextView() != null) {
                ActionCommand command = getTextView().keyToAction(keyCode, event);
                if (command != ActionCommand.NONE) {
                    if (command == ActionCommand.PAGE_PREV) {
                        movePageWithTts(false, true);
                    } else if (command == ActionCommand.PAGE_NEXT) {
                        movePageWithTts(true, true);
                    } else if (command == ActionCommand.TTS_PLAY_PAUSE) {
                        postMessage(MessageCode.WM_TOUCH_TTS_PLAY_PAUSE);
                    } else if (command == ActionCommand.TTS_PLAY_STOP) {
                        postMessage(MessageCode.WM_TOUCH_TTS_PLAY_STOP);
                    } else if (command == ActionCommand.VIEW_OPTION) {
                        postMessageDelayed(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO, 0);
                    } else if (command == ActionCommand.AUTO_SCROLL) {
                        postMessage(MessageCode.WM_TOUCH_AUTO_SCROLL);
                    } else if (command == ActionCommand.VIEW_CLOSE) {
                        postMessage(MessageCode.WM_VIEW_CLOSE);
                    }
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                boolean useDefault = this.useDefaultBackKey;
                if (!useDefault) {
                    TouchAction2 action = this.mouseBackAction;
                    if (action != TouchAction2.NONE) {
                        handleKeyAction(action);
                        return true;
                    }
                }
                // The exit-page mode applies only when the default back key is in use and no mouse
                // action is set; in every other case the key falls through to the platform
                // handling below.
                if (useDefault && this.mouseBackAction == TouchAction2.NONE) {
                    ExitPageMode mode = MyApp.controller.getTextBackKey();
                    if (mode == ExitPageMode.PAGE_LAST) {
                        //最終ページなら閉じる
                        if (getTextView() != null) {
                            // The page index is zero-based, so adding 1 compares a page number
                            // with the count. With index 8 of 10, 9 < 10 keeps PAGE_LAST and the
                            // view jumps to the last page; with index 9, 10 >= 10 switches to
                            // CLOSE.
                            if (getTextView().getInfo_Page() + 1 >= getTextView().getInfo_PageMax()) {
                                mode = ExitPageMode.CLOSE;
                            }
                        } else {
                            mode = ExitPageMode.CLOSE;
                        }
                    } else if (mode == ExitPageMode.PAGE_LAST_FIRST) {
                        //先頭ページ以外なら閉じる
                        if (getTextView() != null) {
                            // Worked example for this mode: page index 0 of 5 gives page 1, which
                            // is neither above 1 nor at least 5, so the mode stays PAGE_LAST_FIRST
                            // and the view jumps to page index 4 instead of closing. A one-page
                            // book closes because page 1 >= pageMax 1.
                            int page = getTextView().getInfo_Page() + 1;
                            int pageMax = getTextView().getInfo_PageMax();
                            if (page > 1 || page >= pageMax) {
                                mode = ExitPageMode.CLOSE;
                            }
                        } else {
                            mode = ExitPageMode.CLOSE;
                        }
                    }
                    // The close path tries the view's own back handling first, then open panels,
                    // and only then the activity's back action; each earlier step that consumes
                    // the key stops the rest.
                    if (mode != ExitPageMode.PAGE_LAST && mode != ExitPageMode.PAGE_LAST_FIRST) {
                        if (getTextView() != null && getTextView().handleBack()) {
                            return true;
                        }
                        if (closePanels(true)) {
                            return true;
                        }
                        handleBackKey();
                    } else if (getTextView() != null) {
                        getTextView().setPage(getTextView().getInfo_PageMax() - 1);
                    }
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    //</editor-fold>

    //<editor-fold desc="onMenu">

    // ******************************************************************************************
    //メニューの[自動スクロール]ボタンがクリックされた時の処理
    // ******************************************************************************************
    public void onMenu_TextAutoScroll(View v) {
        try {
            // Speech is stopped before auto-scroll starts.
            if (m_Voice.isPlaying()) {
                sendTtsAction(MessageCode.TTS_SPEAK_STOP);
            }

            showQuickMenu();

            // Nothing starts while a book is loading; any running scroll is stopped before
            // auto-scroll begins.
            if (isReaderLoading() == false) {
                initReader2();
                getTextView().stopAllScroll();
                getTextView().startAutoScroll();
            }
        } catch (Exception ignored) {
        }
    }

    // ******************************************************************************************
    //メニューの[検索]ボタンがクリックされた時の処理
    // ******************************************************************************************
    public void onMenu_TextFind(View v) {
        // The view options are closed before the search bar is used.
        onViewOptionCloseClick(null);

        try {
            ViewGroup parent = findTopBar();
            if (parent == null) {
                return;
            }

            applyTheme();
            removeFocusView(parent, true);

            // The keyboard is requested through a message delayed by 10 ms, and only when the
            // input state is 0.
            if (getResultPanel().getInputState() == 0) {
                postMessageDelayed(MessageCode.WM_SHOW_KEYBOARD, 10);
            }
        } catch (Exception ignored) {
        }
    }

    // ******************************************************************************************
    //メニューの[ルビ]ボタンがクリックされた時の処理
    // ******************************************************************************************
    public void onMenu_TextFurigana(View v) {
        try {
            List<String> items = new ArrayList<>();

            items.add(MyApp.controller.getStringSafe(getBaseContext(), R.string.txt_Menu_Item_Exclude));
            items.add(MyApp.controller.getStringSafe(getBaseContext(), R.string.txt_Menu_Item_Dic));
            items.add(MyApp.controller.getStringSafe(getBaseContext(), R.string.txt_Menu_Item_Gen));

            //リスト表示
            AppUtils.showDialogList(v, items, new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int index) {
                    // Each entry does what it is labelled: index 1 opens the name dictionary, 0 the
                    // exclude dictionary; index 2 (or any other value) toggles ruby generation.
                    if (index == 1) {
                        onFuriPopup_DicName(v);
                    } else if (index == 0) {
                        onFuriPopup_DicExclude(v);
                    } else {
                        onFuriPopup_Gen(v);
                    }
                    return super.onItemSelected(index);
                }
            });
        } catch (Exception ignored) {
        }
    }
    //</editor-fold>

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        try {
            // Overlays are cleared after super has handled the mode change.
            clearOverlays();
        } catch (Exception ex) {
        }
    }

    public void onMyBannerClick(View v) {
        getSearchDialog().hideContent();
        MyApp.controller.showDebugNotice(getBaseContext());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // setIntent makes later getIntent calls return this intent instead of the one that
            // first started the activity.
            setIntent(intent);
            // A pending close-on-error message is cancelled so it cannot close the book being
            // opened by this intent.
            MyApp.controller.cancelMessage(MessageCode.WM_VIEW_CLOSE_ERROR.getCode(), new String[0]);
            MyApp.controller.reloadState(getBaseContext());
            if (handleIntentAction(intent)) {
                return;
            }
            FileBrowser.openFromIntent(this, getHandler(), new FileBrowser.OpenListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onOpen(String path, boolean flag) {
                    try {
                        // Only paths that FileRecord can parse are opened; the current book is
                        // closed before the open request is posted.
                        if (FileRecord.parse(path) != null) {
                            textViewOf(actViewText.this).closeBook();
                            postMessageDelayedOf(actViewText.this, MessageCode.WM_FILE_OPEN_REQ_AUTO_THREAD, 0, new String[]{path});
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void onNoActionClick(View v) {
        //非表示にする
        AppUtils.hideKeyboardForView(getCurrentFocus());
        getSearchDialog().hideContent();
    }

    public void onOptionLinkMenu(View v) {
        try {
            BaseDialog2 dialog = new ToggleDialog(this);
            dialog.setDismissListener(di -> onMenuDismissed(v, di));
            dialog.showDialog();
        } catch (Exception ignored) {
        }
    }

    // ******************************************************************************************
    //[ページプレビュー]ボタンがクリックされた時の処理
    // ******************************************************************************************
    public void onPagePreviewClick(View v) {
        try {
            if (getTextView() == null) {
                return;
            }
            //リーダーモードではプレビューを使わない
            if (MyApp.controller.isReaderMode(getBaseContext())) {
                MyApp.controller.setPagePreview(false);
                MyApp.controller.refreshSettings(getBaseContext());
                setIconEnabled((ImageView) findViewById(2131296659), false);
                MessageDispatcher.showResource(getBaseContext(), LogFilter.ERROR, 2131822439);
                hidePagePreview();
                return;
            }
            // The setting is toggled and refreshed first, so the icon and the ON/OFF message read
            // the new value.
            MyApp.controller.setPagePreview(!MyApp.controller.isPagePreview());
            MyApp.controller.refreshSettings(getBaseContext());
            setIconEnabled((ImageView) findViewById(2131296659), MyApp.controller.isPagePreview());
            String stTitle = MyApp.controller.getStringSafe(getBaseContext(), 2131822438) + " ";
            String stMessage = stTitle + (MyApp.controller.isPagePreview() ? "ON" : "OFF");
            MessageDispatcher.showTextWithFlag(getBaseContext(), LogFilter.SYSTEM, stMessage, false);
            if (MyApp.controller.isPagePreview()) {
                showPagePreview(getCurrentPage());
                getTextView().requestRedraw();
            } else {
                hidePagePreview();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        try {
            ensureOpenCount();
            MyApp.controller.checkBannerDate(this);
            // Returning early still runs the finally block, so super.onPause is always called as
            // Android requires.
            if (!bookmarkStore2.consumeFlagB()) {
                return;
            }
            m_Last_Action_Time = System.currentTimeMillis();
            MyApp.controller.init(getBaseContext());
            try {
                // Banners are paused only when the activity is not finishing.
                if (!isFinishing()) {
                    fileInfo.pauseAll(getBaseContext());
                }
            } catch (Exception ignored) {
            }
            // TTS keeps running only when background playback is enabled and speech is active;
            // otherwise it is stopped on pause.
            if (!MyApp.controller.isTtsBackground() || !MyApp.controller.isTtsActive()) {
                stopTts();
            }
            try {
                if (getTextView() != null && getTextView().isAutoScrolling()) {
                    getTextView().pauseAutoScroll();
                    updatePageState();
                }
            } catch (Exception ignored) {
            }
            //開いているファイルの位置を保存する
            if (MyApp.controller.isSavePosition()) {
                FileRecord record = FileRecord.parse(getCurrentFileName());
                // The position is stored only for a parsable record with a page above 0.
                if (record != null && record.getCurrentPage() > 0) {
                    openEpubEntry(record, record.getCurrentPage());
                    MyApp.controller.saveHistory(getBaseContext());
                }
            }
            MyApp.controller.onHostStop(getBaseContext());
            applyAutoMode();
        } catch (Exception ignored) {
        } finally {
            super.onPause();
        }
    }

    @Override
    protected void onRestart() {
        // Cleared before super.onRestart, so code running during the restart does not see the time
        // stored by onPause.
        m_Last_Action_Time = 0;

        super.onRestart();
        try {
            ensureOpenCount();
            MyApp.controller.init(getBaseContext());
            StorageHelper.ensureInitialized(getBaseContext());

            // The busy flag is set before window, brightness and screen settings are reapplied.
            MyApp.controller.setBusy(true);

            MyApp.controller.applyWindowSettings(this, rootLayout, false);

            SyncManager.clearSyncTimes();
            registerAll();
            MyApp.controller.applyBrightness(this, viewMode);
            MyApp.controller.initDefaults(getBaseContext());

            MyApp.controller.applyScreenPolicy(this, rootLayout, screenWakeLock, viewMode, true, true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            ensureOpenCount();
            ContextUtils.setPrimaryActivity(this);
            PendingMessageHolder.initLibrary(this);
            MyApp.controller.checkBannerDate(this);

            // Returning early here still runs the finally block, so the theme check below happens
            // on every resume.
            if (bookmarkStore2.consumeFlagA() == false) {
                return;
            }

            if (m_Last_Action_Time > 0) {
                System.currentTimeMillis();
            }

            MyApp.controller.init(getBaseContext());
            BookPreloader.prepare();

            MyApp.controller.startDisplay(this, rootLayout, screenWakeLock);

            try {
                MessageDispatcher.init(getBaseContext(), viewType);

                setKeepScreenOn(false);

                MyApp.controller.onHostStart(this);
                FileBrowser.getCache().attachActivity(this);

                SyncManager.clearSyncTimes();
                SyncManager.canShowDialog(this);
            } catch (Exception ignored) {
            }

            try {
                fileInfo.resumeAll(getBaseContext(), false);
                scheduleLoadPage();
            } catch (Exception ignored) {
            }

            applyFontSettings();

            MyApp.controller.applyScreenPolicy(this, rootLayout, screenWakeLock, viewMode, true, true);
            updateStatusBar();

            refreshBookmarks();

            registerAll();
            setupLinkHandler();

            keyBindings.loadBindings();
            try {
                boolean canUseReaderMode = MyApp.controller.isReaderMode(this);
                if (getTextView() != null) {
                    getTextView().setReaderMode(canUseReaderMode);

                    // When the screen was off or TTS is playing, the page is reloaded; scrolling
                    // is stopped only when TTS is not playing.
                    if (getTextView().isScreenOff() || m_Voice.isPlaying()) {
                        getTextView().setScreenOff(false);

                        getTextView().reload();
                        if (m_Voice.isPlaying() == false) {
                            getTextView().stopAllScroll();
                        }
                        getTextView().redrawLayout();

                        getTextView().requestRedraw();
                    } else if (getTextView().isRefreshNeeded()) {
                        getTextView().stopAllScroll();
                        getTextView().redrawLayout();

                        getTextView().requestRedraw();
                    }

                    refreshTtsButton();
                }
            } catch (Exception ignored) {
            }

            initStorage();
        } catch (Exception e) {
        } finally {
            //テーマの変更を反映する
            if (close == false) {
                if (ThemeUtils.isThemeChanged(this, MyApp.controller.appliedTheme)) {
                    postMessageDelayed(MessageCode.WM_OPTION_CHANGE_THEME_ALL, 200);
                }
            } else {
                this.close = false;
                postMessageDelayed(MessageCode.WM_OPTION_CHANGE_THEME, 200);
            }
        }
    }

    // permission request result
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Only request code 30003 is handled, and only the first grant result is checked.
            if (requestCode == 30003) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (CacheManager.activeProtocol == Protocol.GDRIVE) {
                        //Google Drive読み込み
                        FileBrowser.initCache(getBaseContext());

                        FileBrowser.getCache().loadAccounts(getBaseContext());
                        FileBrowser.getCache().getAuthHelper().attach(this);

                        ConnectionProfile p = new ConnectionProfile();
                        p.setProtocol(Protocol.GDRIVE);
                        FileBrowser.getCache().connect(this, p);

                        try {
                            FileBrowser.getCache().loadAccounts(getBaseContext());
                            FileBrowser.getCache().getAuthHelper().attach(this);
                        } catch (Exception ignored) {
                        }

                        FileBrowser.getCache().connect(this, p);
                    } else if (CacheManager.activeProtocol == Protocol.ONEDRIVE) {
                        //OneDrive読み込み
                        if (OneDriveService.isOreoOrLater() != true) {
                            MessageDispatcher.showResource(getBaseContext(), LogFilter.ERROR, R.string.text_msg_not_auth);
                        } else {
                            FileBrowser.initCache(getBaseContext());

                            ConnectionProfile p = new ConnectionProfile();
                            p.setProtocol(Protocol.ONEDRIVE);
                            FileBrowser.getCache().connect(this, p);
                            // The auth helper is attached after connect, and authStarted is set
                            // before signIn is called.
                            FileBrowser.getCache().getAuthHelper().attach(this);

                            FileBrowser.getCache().getAuthHelper().authStarted = true;
                            FileBrowser.getCache().getOneDriveClient().signIn();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
    public static boolean closeDialogsOnStop = true;
    private OneShotFlags windowFlags;
    private IntentLauncher bookmarkListLauncher;
    private IntentLauncher dictionaryLauncher;
    private IntentLauncher settingsLauncher;
    private String lastFileName;
    private PenRemoteController penController;

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        try {
            try {
                // Old keys are cleared first, so any early return below leaves no stale file to
                // reopen after recreation.
                bundle.remove("LAST_FILE");
                bundle.remove("TTS_START");
            } catch (Exception ignored) {
            }

            try {
                if (this.getTextView() == null) {
                    return;
                }

                FileRecord record = MyApp.app.getLastPage(this);
                if (record == null) {
                    // With no stored last page, the record is rebuilt from the current file name.
                    record = FileRecord.parse(this.getCurrentFileName());
                }

                if (record == null) {
                    return;
                }

                if (record.getMinPage() == 0) {
                    return;
                }

                if (record.getOriginalSize() == 0L) {
                    return;
                }

                String lastFile = record.toString();
                // Remember the open file so it can be reopened after the activity is recreated
                if (lastFile != null && !lastFile.isEmpty()) {
                    bundle.putString("LAST_FILE", lastFile);
                    // The speaking state is saved with the file so reading aloud can resume after
                    // recreation.
                    bundle.putBoolean("TTS_START", this.ttsController.isSpeakingNow());
                }
            } catch (Exception ignored) {
            }
        } finally {
            // In finally, so the framework always saves its own state even when building the entry
            // fails or returns early.
            super.onSaveInstanceState(bundle);
        }
    }

    public void onScreenRotateClick(View anchorView) {
        try {
            if (this.getTextView() == null) {
                return;
            }

            AppUtils.showStringDialog(anchorView, getResources().getStringArray(R.array.screen_setting_options), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int position) {
                    try {
                        // Orientation is stored, the config reloaded, then applied with the
                        // current view type; applying before the reload would use the old setting.
                        MyApp.app.setImageScreenOrientation(position);
                        MyApp.app.reloadState(actViewText.this.getBaseContext());
                        MyApp.app.applyOrientation(actViewText.this, actViewText.textViewOf(actViewText.this).getViewType());
                    } catch (Exception ignored) {
                    }

                    return true;
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStart() {
        try {
            lastActionTime2 = 0L;
            // The busy counter is read before super.onStart() and again after beginBusy(). The
            // idle-to-busy change below is only seen when this start is the first one to mark the
            // app busy.
            boolean _busy = BusyCounter.isIdle();
            super.onStart();
            BusyCounter.beginBusy();
            boolean _busy2 = BusyCounter.isIdle();
            CallStateMonitor.enabled = false;
            this.refreshOnStart();
            // Coming back from the background asks for the fingerprint again
            if (_busy && !_busy2 && MyApp.app.isAppPassCheckAlways()) {
                MyApp.app.passUnlocked = false;
                this.postMessageDelayed(MessageCode.WM_AUTH_FINGER_REQ, 0);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        try {
            // Balances the beginBusy() in onStart(), so the next onStart() can again tell whether
            // the app was idle.
            BusyCounter.endBusy();
            this.onStopCleanup();

            try {
                if (this.getTextView() != null) {
                    this.getTextView().setScreenOff(this);
                }
            } catch (Exception ignored) {
            }

            MyApp.app.init(this.getBaseContext());
            MyApp.app.setBusy(false);
            // Runs only on API 30 and later, only with the keep-screen-on lock set, and only while
            // the activity is not finishing.
            if (Build.VERSION.SDK_INT >= 30 && MyApp.app.isKeepScreenOnLocked() && !this.isFinishing()) {
                MyApp.app.applyWindowSettings(this, this.contentGroup, false);
            }

            // With the flag set, stopping also resets dialog state, unregisters listeners and
            // closes the view options.
            if (closeDialogsOnStop) {
                BaseDialog2.closeAll();
                this.registerAll();
                this.onViewOptionCloseClick(null);
            }

            MyApp.app.initFonts(this.getBaseContext());
        } catch (Exception ignored) {
        } finally {
            // In finally, so the framework's onStop always runs even if a cleanup step throws.
            super.onStop();
        }
    }

    public void onTitleListClick(View anchorView) {
        try {
            this.registerAll();
            if (this.getTextView() == null) {
                return;
            }

            new TitleListDialog(this, false, this.getCurrentFileName(), this.getTextView().textBuffer, this.getTextView().offsetOf(-1), new TitleListDialog.ItemCallback() {
                @Override
                public boolean onItemChosen(String label, int pageIndex) {
                    try {
                        String filePath = actViewText.this.getCurrentFileName();
                        actViewText.showMessage(actViewText.this, filePath);
                        actViewText.textViewOf(actViewText.this).setPos(pageIndex);
                        actViewText.refreshAfterJump(actViewText.this);
                    } catch (Exception ignored) {
                    }

                    return true;
                }
            }).show();
        } catch (Exception ignored) {
        }
    }

    public void onTouchSettingClick(View anchorView) {
        try {
            // Set before the dialog is built so it opens full screen.
            BaseBottomSheet.sFullscreen = true;
            (new ActionDialog2(this, false, new SettingsPanel.SettingsListener() {
                @Override
                public androidx.appcompat.app.AppCompatActivity getActivity() {
                    return actViewText.this;
                }

                @Override
                public void onTouchModeChanged() {
                    try {
                        if (actViewText.getPlayerControl(actViewText.this) != null) {
                            actViewText.getPlayerControl(actViewText.this).refreshTouchMode();
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onMapChanged() {
                    try {
                        if (actViewText.getPlayerControl(actViewText.this) != null) {
                            actViewText.getPlayerControl(actViewText.this).refreshMap();
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onLayoutChanged() {
                    try {
                        if (actViewText.getPlayerControl(actViewText.this) != null) {
                            actViewText.getPlayerControl(actViewText.this).refreshLayout();
                        }
                    } catch (Exception ignored) {
                    }
                }
            })).show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        try {
            // A lastTouchTime of 0 means no touch recorded yet, so the first interaction always
            // refreshes the display.
            MyApp.app.touchLastActivity();
            // Refresh the screen timeout at most every five seconds
            if (MyApp.app.lastTouchTime == 0L || System.currentTimeMillis() - MyApp.app.lastTouchTime > 5000L) {
                MyApp.app.startDisplay(this, this.contentGroup, this.screenWakeLock);
                MyApp.app.lastTouchTime = System.currentTimeMillis();
            }
        } catch (Exception ignored) {
        }
    }

    public void onViewMenuClick(View anchorView) {
        try {
            // Returns before registerAll() when the menu is already open, so a second tap leaves
            // the open menu alone.
            if (this.getTextView() != null && this.getTextView().isMenuOpen()) {
                return;
            }

            this.registerAll();
            if (this.getTextView() == null) {
                return;
            }

            ViewGroup _toolbar = this.getToolbarContainer();
            AppUtils.hideView(_toolbar);
            if (_toolbar != null) {
                this.removeFocusView(_toolbar, true);
                this.setLayoutMode(true);
            }
        } catch (Exception ignored) {
            // On any failure the toolbar is still hidden.
            AppUtils.hideView(this.getToolbarContainer());
        }
    }

    public void onViewMenuCloseClick(View anchorView) {
        this.handleBackPressed(false, false);
    }

    public void onViewOptionClick(View anchorView) {
        if (this.getTextView() != null) {
            (new ViewOptionDialog(this, true, new BottomSheetDialog.ActionCallback() {
                @Override
                public void onAction() {
                    actViewText.this.btnOptionClick(null);
                }
            }, this.getPageSettingsListener(), this.getSettingsListener(), this.getBackgroundListener(), this.getEffectsListener(), this.getLoaderCallback(), this.getReaderSettingsListener())).show();
        }
    }

    public void onViewOptionCloseClick(View anchorView) {
        this.onCloseView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.isFinishing()) {
            return;
        }

        try {
            // The screen policy and layout below are applied only when consume() returns true;
            // otherwise the focus change does nothing more.
            if (!this.windowFlags.consumeFlagC()) {
                return;
            }

            MyApp.app.applyScreenPolicy(this, this.contentGroup, this.screenWakeLock, this.viewMode, true, true);
            MyApp.app.applyLayout(this);

            try {
                if (this.getTextView() != null) {
                    this.getTextView().updateTextInfo();
                }
            } catch (Exception ignored) {
            }

            // Bookmarks are refreshed only on gaining focus, not on losing it.
            if (hasFocus) {
                this.refreshBookmarks();
            }
        } catch (Exception ignored) {
        }
    }

    public void onTtsStopAndReset() {
        try {
            this.ttsController.stopAndReset(this.getBaseContext());
        } catch (Exception ignored) {
        }

        // Under TTS auto start, clearing lastSpeakTime and resetting timers lets the next start
        // happen fresh; onTtsStop() has the same tail.
        if (MyApp.app.isTtsAutoStart()) {
            try {
                this.ttsController.lastSpeakTime = 0L;
                this.resetTimers();
                this.updateBookmarkIcon();
                this.postMessageDelayed(MessageCode.WM_TITLE_BAR_UPDATE_DATE, 0);
            } catch (Exception ignored) {
            }
        }
    }

    public void onTtsStart() {
        try {
            this.ttsController.speakFromStart(this.getBaseContext());
        } catch (Exception ignored) {
        }
    }

    public void onTtsStopRequested() {
        try {
            this.onTtsStop();
        } catch (Exception ignored) {
        }
    }

    public void onTtsPause() {
        try {
            this.ttsController.pauseSpeaking(this.getBaseContext());
        } catch (Exception ignored) {
        }
    }

    public void onTtsResume() {
        try {
            this.ttsController.resumePlayback(this.getBaseContext());
        } catch (Exception ignored) {
        }
    }

    public void onTtsSpeakFromStart() {
        try {
            this.ttsController.speakFromStart(this.getBaseContext());
        } catch (Exception ignored) {
        }
    }

    public void onTtsStop() {
        try {
            this.ttsController.stopReading(this.getBaseContext());
        } catch (Exception ignored) {
        }

        if (MyApp.app.isTtsAutoStart()) {
            try {
                this.ttsController.lastSpeakTime = 0L;
                this.resetTimers();
                this.updateBookmarkIcon();
                this.postMessageDelayed(MessageCode.WM_TITLE_BAR_UPDATE_DATE, 0);
            } catch (Exception ignored) {
            }
        }
    }

    /** Stops listening for phone calls. */
    private void releaseCallMonitor() {
        callMonitor = CallStateMonitor.stop(this, callMonitor);
    }

    private Handler getViewHandler() {
        return getHandler();
    }

    private ViewGroup getToolbarView() {
        return getToolbarContainer();
    }

    static ViewGroup getToolbarView(actViewText act) {
        return act.getToolbarContainer();
    }

    static void setSearchKey(actViewText act, String key) {
        act.filePath = key;
    }

    /** Stops reading aloud. */
    private void stopTts() {
        ttsController.stopReading(getBaseContext());
    }

    static void updatePageButtons(actViewText act) {
        act.updateNavigationButtons();
    }

    static void updateButtons(actViewText act) {
        act.updateNavigationButtons();
    }

    static void refreshControls(actViewText act) {
        act.updateNavigationButtons();
    }

    /** The clock and battery line follow a time tick or a battery change. */
    static void updateStatusTextOf(actViewText act) {
        act.updateStatusText();
    }

    static void refreshInfo(actViewText act) {
        act.updateStatusText();
    }

    static void refreshView(actViewText act) {
        TEzViewText view = act.getTextView();
        if (view != null) view.requestRedraw();
    }

    /** The sleep-timer dialog's start with minutes set: reading starts (if stopped) and stops when they have passed. */
    static void resetSleepTimerOf(actViewText act) {
        act.resetSleepTimer();
    }

    static void refreshPageView3(actViewText act) {
        act.redrawTextLayout();
    }

    static void reloadView(actViewText act) {
        TEzViewText view = act.getTextView();
        if (view != null) view.reload();
    }

    /** The read-aloud buttons follow a change of the speech options. */
    static void refreshTtsButtonOf(actViewText act) {
        act.refreshTtsButton();
    }

    static int getPageIndex(actViewText act) {
        return act.getCurrentPage();
    }

    /** A text is loaded and laid out in the reader view. */
    private boolean isReady() {
        TEzViewText view = getTextView();
        return view != null && view.isReady();
    }

    private void updateToolbar() {
        refreshToolbar();
    }

    static boolean runMediaKeyAction(actViewText act, ShortcutAction action, MediaKeyAction key, boolean fallbackMove) {
        return act.dispatchAction(action, key, fallbackMove);
    }

    static void runPenAction(actViewText act, PenGestureAction action, boolean active, boolean forward) {
        act.handleTouchAction(action, active, forward);
    }

    private void handlePenAction(PenGestureAction action, boolean active, boolean forward) {
        handleTouchAction(action, active, forward);
    }

    private void onStopCleanup() {
        onFinishCleanup();
    }

    private void applyFontSize() {
        getSettingsListener().onFontSizeChanged();
    }

    private void applyLineSpacing() {
        getSettingsListener().onLineSpacingChanged();
    }

    /** Read-aloud starts again from a clean state. */
    static void resetState(actViewText act) {
        act.ttsController.resetState(act.getBaseContext());
    }

    private void stopAutoScrollAll() {
        TEzViewText view = getTextView();
        if (view != null) view.stopAllScroll();
    }

    /** Closes the open panels (and dialogs when asked); true when something was closed. */
    private boolean closePanels(boolean includeDialogs) {
        return closeViews(includeDialogs, false);
    }

    private boolean isBottomBarVisible() {
        return AppUtils.isVisible(findViewById(R.id.image_view_adView));
    }

    /** The sync menu's upload: the open file's record goes up at once, as the touch command sends it. */
    private void syncUpload() {
        uploadCurrentFile();
    }

    // Toolbar and menu buttons: book info, font, effects and read-aloud open their dialogs.
    static void showFileInfoDialogOf(actViewText act, View view) {
        act.showFileInfoDialog(view);
    }

    static void showViewerSettingsDialogOf(actViewText act, View view) {
        act.showViewerSettingsDialog(view);
    }

    static void showEffectsDialogOf(actViewText act, View view) {
        act.showEffectsDialog(view);
    }

    static void handleView(actViewText act, View view) {
        act.btnQuickMenu_TTSClick(view);
    }

    /** The menu (navigation) icon takes taps only while no dialog is open. */
    static void setMenuButtonEnabled(actViewText act, boolean enabled) {
        AppUtils.setEnabledState(act.findViewById(R.id.menu_view), enabled);
    }

    static void setStatusText(actViewText act, String text) {
        StatusView status = act.getStatusView();
        if (status != null) status.setStatusMessage(text);
    }

    static boolean isBarVisible(actViewText act) {
        return AppUtils.isVisible(act.getToolbarContainer());
    }

    /** The bookmark icon follows the bookmark setting. */
    static void updateFlag(actViewText act, boolean refresh) {
        if (refresh) act.updateBookmarkIcon();
    }

    static void updateTts(actViewText act) {
        act.updateTtsDisplay();
    }

    static void setNeedRedraw(actViewText act, boolean redraw) {
        TEzViewText view = act.getTextView();
        if (redraw && view != null) view.requestRedraw();
    }

    /** Opens a linked file as text. */
    static boolean openTextFileOf(actViewText act, String path) {
        return act.openTextFile(path, false);
    }

    /** Scrolls the text by count lines (the mouse wheel's line steps). */
    static void moveLines(actViewText act, boolean forward, int count, boolean animate) {
        TEzViewText view = act.getTextView();
        if (view != null) view.scrollRows(forward ? count : -count, false);
    }

    /** A whole-page move with read-aloud following it. */
    private void stopTtsAndReset(boolean forward, boolean force) {
        movePageWithTts(forward, force);
    }

    private void resumeTts(boolean forwardToActivity) {
        ttsController.resumeSpeaking(getBaseContext(), forwardToActivity);
    }

    /** Starts listening for phone calls (to pause read-aloud on a call). */
    private void initSpeech() {
        initCallMonitor();
    }

    private void refreshView() {
        refreshView(this);
    }

    private void handleViewClick(View view) {
        showFileInfoDialog(view);
    }

    /** Stops the clock and battery updates. */
    private void releaseReceivers() {
        ConnectCounter.detach(getApplicationContext(), screenReceiver);
    }

    /** The page line shows the current position. */
    private void updatePageInfo() {
        updateStatusText();
    }

    private void onMenuButtonClick(View view) {
        onClickMenuButton(view);
    }

    /** The page progress line follows the current position. */
    static void updateProgress(actViewText act) {
        act.updateStatusText();
    }

    static void updateTitle(actViewText act, String path) {
        MyApp.controller.updateTitleBar(act);
    }

    /** The font spec is name#style#shadow[#file]: the session keeps only its file, read as a font file. */
    static void setFontFileFromSpec(actViewText act, String path) {
        String[] spec = path == null ? new String[0] : path.split("#", 4);
        if (spec.length == 4) FileBrowser.getProgressDialog().fontPath = spec[3];
    }

    /** The window behind the page takes the page colour. */
    static void applyBackColor(actViewText act, int color) {
        act.getWindow().getDecorView().setBackgroundColor(color);
    }

    static void applyBarColor(actViewText act, int color) {
        SystemBarUtils.applyBarColor(act, color, false);
    }

    /** The activity's handler hands each message to the message dispatch. */
    private boolean handleUiMessage(Message msg) {
        return handleViewMessage(msg);
    }

    /** The control group (read-aloud / auto-scroll buttons) is on screen. */
    private boolean isGroupVisible() {
        return AppUtils.isVisible(findNavPanel());
    }

    /** Page scrolling is held (or released) while another file opens. */
    private void setScrollLock(boolean locked) {
        TEzViewText view = getTextView();
        if (view != null) view.pageLocked = locked;
    }

    static void setFileChanged(actViewText act, boolean changed) {
        FileBrowser.getProgressDialog().setChanged(changed);
    }

    private void setControlsVisible(boolean visible) {
        initNavButtons(visible);
    }

    private void updateTitleBar() {
        MyApp.controller.updateTitleBar(this);
    }

    private void showNotice(String message) {
        MessageDispatcher.showText(getBaseContext(), LogFilter.NORMAL, message);
    }

    private void refreshViewState() {
        pauseTtsIfPlayingOf(this);
    }

    /** Asks before the current file is deleted. */
    private void confirmDeleteFile() {
        MyApp.controller.showDeleteConfirm(this, getHandler(), getCurrentFileName());
    }

    static void setTitle(actViewText act, String title) {
        setBookTitle(act, title);
    }

    /** The group holding the page slider (the toolbar's seek bar). */
    private ViewGroup getSliderView() {
        ToolbarPanel toolbar = getToolbarHolder();
        if (toolbar == null || toolbar.getSeekBar() == null) return null;
        // The bar holding the slider is shown and hidden as a whole (the slider's own group stays visible).
        return toolbar.getRootView();
    }

    /** A tap on the read-aloud notification brings the reader's content back on screen. */
    private void openAppScreen() {
        AppUtils.showView(rootLayout);
    }

    /** Moves ten pages back or forward (the long page keys). */
    private void setFlipEnabled(boolean forward, boolean withTts) {
        int page = getCurrentPage() + (forward ? 10 : -10);
        gotoPage(Math.max(page, 1));
    }

    public class TtsController {

        /** The text index the reader last moved to; -1 when none. */
        public int currentIndex = -1;
        /** Where the current speech ends in the text; -1 when no end is set. */
        public int endIndex = -1;

        /** The speech engine is set up and ready. */
        public boolean isActive() {
            return isEngineReady();
        }

        /** Read-aloud is switched on in the settings. */
        public boolean isTtsOn() {
            return MyApp.controller.isTtsEnabled();
        }

        /** Speech had started (and is playing). */
        public boolean isStarted() {
            return isPlaying();
        }

        /** The reader activity the read-aloud calls act for. */
        static actViewText unwrapActivity(actViewText activity) {
            return activity;
        }

        static actViewText resolveActivity(actViewText activity) {
            return activity;
        }

        /** The read-aloud service's reader goes on a moment later (after the display has changed): app.viewer.TtsController's. */
        static void resumeDelayed(actViewText activity) {
            app.viewer.TtsController.resumeDelayed(app.viewer.TtsController.unwrapActivity(activity));
        }

        /** The read-aloud service takes the new callback and shows its text again. */
        static void restart(actViewText activity, ttsService.TtsCallback callback) {
            new ttsService().restart(activity, callback);
        }

        /** Speech goes on from the given text position. */
        public void applyPosition(Context context, int position) {
            applyVoice(context, position);
        }

        static boolean isStartedFlag(TtsController controller) {
            return controller.isPlaying();
        }

        public void reset() {
            resetState(actViewText.this.getBaseContext());
        }

        public void reset(Context context) {
            resetState(context);
        }

        /** The engine's callback, made once per engine. */
        public SpeechListener createCallback(Context context) {
            return getCallback(context);
        }

        private void releaseWakeLockSafely(TtsController controller) {
            try {
                controller.releaseWakeLock();
            } catch (Exception ignored) {
            }
        }

        private final int sessionId;
        public int speakIndex;
        public int lastIndex;
        public long lastSpeakTime;
        private SpeechListener callback;
        private TtsManager engine;
        private boolean isRunning;
        private boolean userScrolled;
        private boolean isScrolling;
        private PowerManager.WakeLock wakeLock;
        private final PageType modeType;
        private final GestureSetting listener;
        public int savedIndex;
        public boolean isPlaybackEnabled;

        public TtsController(PageType modeType, GestureSetting gestureSetting) {
            this.sessionId = 200;
            // -1 in speakIndex, lastIndex and savedIndex means no reading position yet.
            this.speakIndex = -1;
            this.lastIndex = -1;
            this.lastSpeakTime = 0L;
            this.callback = null;
            this.engine = null;
            this.isRunning = false;
            this.userScrolled = false;
            this.isScrolling = false;
            this.wakeLock = null;
            this.modeType = modeType;
            this.listener = gestureSetting;
            this.gestureSetting = gestureSetting;
            this.savedIndex = -1;
            this.isPlaybackEnabled = false;
        }

        // Opens the next chapter or the next file in the folder so reading aloud can go on
        private boolean tryStartTtsFromSpine(Context context) {
            try {
                if (actViewText.textViewOf(actViewText.this) == null) {
                    return false;
                }

                if (!MyApp.app.isEpubTtsAll()) {
                    return false;
                }

                FileRecord record = FileRecord.parse(actViewText.textViewOf(actViewText.this).getFileName());
                if (record == null) {
                    return false;
                }

                String zipEntry = record.joinSegmentsWithFlags("/", false, true, true);
                if (zipEntry.isEmpty()) {
                    return false;
                }

                FileType containerType = FileType.fromPath(record.getFirstSegment());
                FileType entryType = FileType.fromPath(zipEntry);
                String fileName = AppUtils.getFileName(zipEntry);
                if (FileType.isChapter(entryType)) {
                    KeyedList spines = actViewText.textViewOf(actViewText.this).getSpineList();
                    if (spines != null && !spines.isEmpty()) {
                        int spineIdx = actViewText.textViewOf(actViewText.this).getChapterNo();
                        // Accepts chapter numbers from 1 up to size - 1; with 5 spine entries that
                        // is 1 to 4. Chapter 0 and numbers past the list fall through to the
                        // folder check.
                        if (spineIdx - 1 >= 0 && spineIdx < spines.size()) {
                            FileRecord nextRecord = actViewText.textViewOf(actViewText.this).getNextFileInfo(true);
                            if (nextRecord != null) {
                                // Speech is stopped before the open-and-speak message is sent 700
                                // ms later, so the old file is not still speaking when the new one
                                // opens.
                                this.stopEngine();
                                actViewText.postMessageDelayedOf(actViewText.this, MessageCode.WM_FILE_OPEN_TTS_SPEAK_START, 700,
                                        new String[]{nextRecord.toString()});
                                return true;
                            }
                        }
                    }
                }

                if (FileType.isContainer(containerType)) {
                    Book currentDir = FolderManager.getInstance().getCurrentFolder();
                    if (currentDir == null) {
                        return false;
                    }

                    // When the current folder is not itself a container, its parent is searched
                    // for the next file.
                    if (!FileType.isContainer(FileType.fromName(currentDir.getPath()))) {
                        currentDir = currentDir.getParent();
                    }

                    if (currentDir == null) {
                        return false;
                    }

                    // Returns false when the folder has no matching next entry, which ends reading
                    // aloud at the last file.
                    Book nextBook = currentDir.childOf(fileName, true);
                    if (nextBook == null) {
                        return false;
                    }

                    FileRecord nextRecord = FileRecord.parse(nextBook.toUri(actViewText.this.getBaseContext(), nextBook));
                    if (nextRecord != null) {
                        this.stopEngine();
                        actViewText.postMessageDelayedOf(actViewText.this, MessageCode.WM_FILE_OPEN_TTS_SPEAK_START, 700,
                                new String[]{nextRecord.toString()});
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }

            return false;
        }

        private void acquireWakeLock(Context context) {
            try {
                // createWakeLock() acquires with no timeout; the release that follows drops that
                // hold, so through this method the lock is only ever held for 60000 ms (60 s) at a
                // time.
                if (this.wakeLock == null) {
                    this.createWakeLock(context);
                }

                this.releaseHeldWakeLock();
                this.wakeLock.acquire(60000L);
            } catch (Exception ignored) {
            }
        }

        private void releaseWakeLock() {
            if (this.wakeLock == null) {
                return;
            }

            try {
                this.releaseHeldWakeLock();
                // Nulled in both paths so the next createWakeLock() builds a fresh lock.
                this.wakeLock = null;
            } catch (Exception ignored) {
                this.wakeLock = null;
            }
        }

        private boolean createWakeLock(Context context) {
            if (this.wakeLock != null) {
                return true;
            }

            try {
                PowerManager.WakeLock lock = ((PowerManager) context.getSystemService("power"))
                        .newWakeLock(805306369, ttsService.class.getName());
                // Stored before the null check; a null result leaves wakeLock null and returns
                // false.
                this.wakeLock = lock;
                if (lock == null) {
                    return false;
                }

                // Held with no timeout until releaseHeldWakeLock() or releaseWakeLock().
                lock.acquire();
                return true;
            } catch (Exception ignored) {
                // On failure no lock is kept, so a later call tries again.
                this.wakeLock = null;
                return false;
            }
        }

        private void releaseHeldWakeLock() {
            PowerManager.WakeLock lock = this.wakeLock;
            if (lock == null) {
                return;
            }

            try {
                // Releasing only when held avoids the exception a reference-counted WakeLock
                // throws when released more times than acquired.
                if (lock.isHeld()) {
                    this.wakeLock.release();
                }
            } catch (Exception ignored) {
            }
        }

        private void scrollToReadingPosition(int startIndex, int endIndex, boolean isInitial) {
            try {
                if (isInitial) {
                    // An initial call clears userScrolled; later calls are skipped while
                    // isSpeakable() is true.
                    this.userScrolled = false;
                }

                if (!isInitial && this.isSpeakable()) {
                    return;
                }

                // Set during the scroll and cleared in finally, even if scrolling throws.
                this.isScrolling = true;
                VerticalAlign pos = MyApp.app.getTtsStyle();
                if (pos == VerticalAlign.TOP) {
                    actViewText.textViewOf(actViewText.this).scrollToLine(startIndex, false, false, false);
                } else if (pos == VerticalAlign.MID) {
                    int line = startIndex - actViewText.textViewOf(actViewText.this).getPageLine() / 2;
                    int topLine = line < 0 ? 0 : line;
                    actViewText.textViewOf(actViewText.this).scrollToLine(topLine, false, false, false);
                } else if (pos == VerticalAlign.BOTTOM) {
                    int line = endIndex - actViewText.textViewOf(actViewText.this).getPageLine() + 1;
                    int topLine = line < 0 ? 0 : line;
                    actViewText.textViewOf(actViewText.this).scrollToLine(topLine, false, false, false);
                } else if (startIndex < actViewText.textViewOf(actViewText.this).getRow() || endIndex
                        >= actViewText.textViewOf(actViewText.this).getRow() + actViewText.textViewOf(actViewText.this).getPageLine()) {
                    actViewText.textViewOf(actViewText.this)
                            .scrollToLine(actViewText.textViewOf(actViewText.this)
                            .lineToPage(actViewText.textViewOf(actViewText.this).getTTS().getSpeakStart(), false, false), false, false, false);
                }
            } catch (Exception ignored) {
            } finally {
                this.isScrolling = false;
            }
        }

        public boolean startTtsForActivity(Activity activity) {
            try {
                if (this.engine != null && this.isEngineReady()) {
                    TtsManager manager = this.engine;
                    // Cleared before restartIfNeeded() so the restart asks for focus again.
                    manager.focusRequested = false;
                    return manager.restartIfNeeded(activity);
                }
            } catch (Exception ignored) {
            }

            return false;
        }

        public void setPlaybackEnabled(boolean flag) {
            this.isPlaybackEnabled = flag;
            // Turning playback off also clears the shared active flag; turning it on leaves that
            // flag unchanged.
            if (!flag) {
                TtsManager.ready = false;
            }
        }

        public void setSpeechRate(int rate) {
            try {
                if (this.engine != null && this.isEngineReady()) {
                    this.engine.setSpeechRate(rate);
                }
            } catch (Exception ignored) {
            }
        }

        public void setSpeechPitch(int pitch) {
            try {
                if (this.engine != null && this.isEngineReady()) {
                    this.engine.setPitch(pitch);
                }
            } catch (Exception ignored) {
            }
        }

        public void applyVolume() {
            try {
                TtsManager manager = this.engine;
                if (manager != null) {
                    manager.setVolume(MyApp.app.getTtsVolume());
                }
            } catch (Exception ignored) {
            }
        }

        public void speak(String text) {
            try {
                MyApp.app.refreshSettings(actViewText.this.getBaseContext());
                if (!this.isEngineReady()) {
                    return;
                }

                // The current index is kept and persisted for this file before reloadTts(), which
                // may change speakIndex.
                this.savedIndex = this.speakIndex;
                MyApp.app.saveTtsOldPosition(actViewText.this.getBaseContext(), getCurrentFileName(), this.savedIndex);
                this.ensureEngine(actViewText.this.getBaseContext());
                if (!StorageHelper.isReady()) {
                    StorageHelper.ensureInitialized(actViewText.this.getBaseContext());
                }

                MyApp.app.handleAutoSleep(actViewText.this, actViewText.getContentView(actViewText.this), actViewText.getWakeLock(actViewText.this), true);
                MyApp.app.touchLastActivity();
                if (this.engine != null && this.isEngineReady()) {
                    // Any held lock is dropped first so acquireWakeLock() starts a new 60 s hold
                    // for this utterance.
                    this.releaseHeldWakeLock();
                    this.acquireWakeLock(actViewText.this.getBaseContext());
                    // The callback is created only once and kept for later calls.
                    if (this.engine.getCallback() == null) {
                        this.engine.setCallback(this.createCallback(actViewText.this.getBaseContext()));
                    }

                    // Rate, pitch, delay and text size each have their own try, so one failing
                    // setting does not stop speech.
                    try {
                        this.setSpeechRate(MyApp.app.getTtsRate());
                        this.setSpeechPitch(MyApp.app.getTtsPitch());
                    } catch (Exception ignored) {
                    }

                    try {
                        TtsManager.setDelayTime(MyApp.app.getTtsDelayTime());
                    } catch (Exception ignored) {
                    }

                    try {
                        TtsManager.setTextSize(MyApp.app.getTtsTextSize());
                    } catch (Exception ignored) {
                    }

                    // The engine is marked ready before speak(), which needs it ready.
                    this.engine.setReady(true);
                    this.engine.speak(text);
                }
            } catch (Exception ignored) {
            }
        }

        public void stopEngine() {
            try {
                if (!StorageHelper.isReady()) {
                    StorageHelper.ensureInitialized(actViewText.this.getBaseContext());
                }

                if (this.engine != null && this.isEngineReady()) {
                    this.engine.stop(ContextUtils.toApplicationContext(actViewText.this.getBaseContext()));
                    this.releaseWakeLock();
                }

                actViewText.updatePageButtons(actViewText.this);
                // Cleared even when no engine is ready, so the shared flag never stays set after a
                // stop.
                TtsManager.ready = false;
            } catch (Exception ignored) {
            }
        }

        public boolean isSpeaking() {
            boolean speaking = false;
            try {
                if (this.engine != null && this.isEngineReady()) {
                    speaking = this.engine.isSpeaking();
                }
            } catch (Exception ignored) {
            }

            return speaking;
        }

        public void resumeSpeaking(Context context, boolean forwardToActivity) {
            try {
                if (!StorageHelper.isReady()) {
                    StorageHelper.ensureInitialized(actViewText.this.getBaseContext());
                }

                actViewText.textViewOf(actViewText.this).setBackEnabled(false);
                // An empty TTS language falls back to the app language.
                if (MyApp.app.getTtsLang().isEmpty()) {
                    MyApp.app.setTtsLang(MyApp.app.getLanguage());
                }

                MyApp.app.reloadState(actViewText.this.getBaseContext());
                if (this.engine != null && this.isEngineReady()) {
                    // The engine is stopped before language, rate, pitch and volume are set again,
                    // then speech restarts through TTS_SPEAK_START after 200 ms.
                    this.engine.stop(ContextUtils.toApplicationContext(actViewText.this.getBaseContext()));

                    try {
                        this.engine.setLanguage(ContextUtils.toApplicationContext(actViewText.this.getBaseContext()), MyApp.app.getTtsLang(), false);
                    } catch (Exception ignored) {
                    }

                    try {
                        this.engine.setSpeechRate(MyApp.app.getTtsRate());
                        this.engine.setPitch(MyApp.app.getTtsPitch());
                    } catch (Exception ignored) {
                    }

                    this.applyVolume();
                    actViewText.this.dispatchAction(MessageCode.TTS_SPEAK_START, 200);
                }

                // Runs even when no engine is ready, so the screen is updated either way.
                actViewText.afterTtsRestart(actViewText.this);
            } catch (Exception ignored) {
            }
        }

        public void resumeFromCurrentPosition() {
            try {
                this.userScrolled = false;
                // Speech start and end lines are turned into page positions, and the call counts
                // as initial so userScrolled is cleared and scrolling always happens.
                this.refreshReadingPosition(actViewText.textViewOf(actViewText.this).lineToPage(actViewText.textViewOf(actViewText.this).getTTS().getSpeakStart(), false, false),
                        actViewText.textViewOf(actViewText.this).lineToPage(actViewText.textViewOf(actViewText.this).getTTS().getSpeakEnd(), false, false),
                        true);
            } catch (Exception ignored) {
            }
        }

        public void setEngineActive(boolean active) {
            try {
                if (this.engine != null && this.isEngineReady()) {
                    this.engine.setReady(active);
                }
            } catch (Exception ignored) {
            }
        }

        public void scrollToRange(int startIndex, int endIndex) {
            this.refreshReadingPosition(startIndex, endIndex, false);
        }

        public void refreshReadingPosition(int startIndex, int endIndex, boolean isInitial) {
            // Scrolls first, then refreshes timers, page state and the TTS block before redrawing.
            this.scrollToReadingPosition(startIndex, endIndex, isInitial);

            try {
                actViewText.textViewOf(actViewText.this).restartTimers();
                actViewText.textViewOf(actViewText.this).refreshPageState();
                actViewText.textViewOf(actViewText.this).onTtsSkipped();
                actViewText.textViewOf(actViewText.this).onTtsPrevious();
                actViewText.textViewOf(actViewText.this).setBlockInfo_TTS(false);
                actViewText.textViewOf(actViewText.this).pendingLine = -1;
                actViewText.textViewOf(actViewText.this).redrawPage();
            } catch (Exception ignored) {
            }
        }

        public void stopAndReset(Context context) {
            try {
                this.isScrolling = false;
                // The message is shown only when speech had started, and before the engine is
                // stopped.
                if (this.isStarted()) {
                    MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821835, false);
                }

                // The engine is stopped, released, then reloaded, so later calls find a fresh
                // engine.
                this.stopEngine();
                this.releaseEngine();
                this.ensureEngine(context);
                actViewText.textViewOf(actViewText.this).setBackEnabled(true);
                this.setPlaybackEnabled(false);
                TtsManager.ready = false;
                this.speakIndex = -1;
                this.lastSpeakTime = 0L;
                TtsManager.setState(SpeechState.ENABLED);
                actViewText.resetReader(actViewText.this);
                actViewText.afterTtsStop(actViewText.this);
                this.speakIndex = -1;
                this.resetState(context);
                this.forceStop();
                // Layout and navigation icon are refreshed only when the current file is not open;
                // the status is always refreshed.
                if (!actViewText.this.isCurrentFileOpen()) {
                    actViewText.updateStatusTextOf(actViewText.this);
                    actViewText.setMenuButtonEnabled(actViewText.this, false);
                }

                actViewText.this.refreshTtsButton();
            } catch (Exception ignored) {
            }
        }
        private boolean canSpeak;

        private final GestureSetting gestureSetting;
        public int chunkStartIndex;
        public int resumeIndex;

        private boolean isLooping;
        private boolean finishing;

        static TtsManager getEngine(TtsController controller) {
            return controller.engine;
        }

        static boolean isLoopingFlag(TtsController controller) {
            return controller.isLooping;
        }

        static void setLoopingFlag(TtsController controller, boolean looping) {
            controller.isLooping = looping;
        }

        static boolean isFinishingFlag(TtsController controller) {
            return controller.finishing;
        }

        static void setFinishingFlag(TtsController controller, boolean finishing) {
            controller.finishing = finishing;
        }

        /**
         * Reads one chunk and moves speakIndex past it. The finally block runs on every path,
         * including the early returns and swallowed exceptions, so page info, sleep handling and
         * the playback refresh always follow a call.
         */
        public void speakNext(Context context) {
            try {
                MyApp.controller.initTts(context);

                if (!isPlaying()) {
                    sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                    return;
                }

                if (!isEngineReady()) {
                    sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                    return;
                }

                // Paused (a call, the notification) between two chunks: the next one waits for the resume.
                if (TtsManager.getState().isPaused()) return;

                // With a chosen index pending, the flag is cleared and reading continues from the
                // chosen index instead of the stored speakIndex.
                if (isSpeakIndexPending(actViewText.this)) {
                    setTtsActive(actViewText.this, false);
                    speakIndex = chosenSpeakIndexOf(actViewText.this);
                }

                String speakText = textViewOf(actViewText.this).readAloud(speakIndex);

                // Retry path: lastSpeakTime is cleared to 0 whatever the result. It is written
                // back only when the retry succeeds and the saved time is still later than now.
                // updateHeaderLabels runs before that write-back, so it receives 0.
                if (textViewOf(actViewText.this).getTTS_error()) {
                    long savedLastSpeakTime = getSettings(actViewText.this).lastSpeakTime;
                    boolean retryResult = tryStartTtsFromSpine(context);
                    getSettings(actViewText.this).lastSpeakTime = 0;
                    if (retryResult) {
                        if (savedLastSpeakTime > 0 && savedLastSpeakTime > System.currentTimeMillis()) {
                            updateBookmarkIconOf(actViewText.this);
                            MyApp.controller.updateHeaderLabels(actViewText.this, getSettings(actViewText.this).lastSpeakTime);
                            getSettings(actViewText.this).lastSpeakTime = savedLastSpeakTime;
                        }
                    } else {
                        // If shouldRetry holds, this returns early; otherwise control falls
                        // through to the same refreshLayout below. The layout is refreshed on both
                        // paths.
                        sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                        if (shouldRetry(actViewText.this)) {
                            updateStatusTextOf(actViewText.this);
                            return;
                        }
                    }
                } else {
                    // Both indices are set to the start of the chunk about to be spoken.
                    // applyVoice then stores that start before speech begins, so a stop mid-chunk
                    // resumes at its start.
                    speakIndex = textViewOf(actViewText.this).getTTS().getStartIndex();
                    chunkStartIndex = textViewOf(actViewText.this).getTTS().getStartIndex();

                    applyVoice(context, speakIndex);

                    speak(speakText);

                    // Scrolling is best effort; a failure here must not stop the chunk that is
                    // already speaking.
                    try {
                        int startPos = textViewOf(actViewText.this).toPosition(textViewOf(actViewText.this).getTTS().getStartIndex(), false, false);
                        int endPos = textViewOf(actViewText.this).toPosition(textViewOf(actViewText.this).getTTS().getEndIndex(), false, false);
                        scrollToRange(startPos, endPos);
                    } catch (Exception e) { }
                    try {
                        // StorageHelper is initialized before SvgDecoder.create, and a null
                        // decoder skips the page update.
                        if (speakIndex >= 0) {
                            if (!StorageHelper.isReady()) {
                                StorageHelper.ensureInitialized(context);
                            }

                            SvgDecoder parserHelper = SvgDecoder.create(getCurrentFileName());
                            if (parserHelper != null) {
                                int currentPage = textViewOf(actViewText.this).indexToPage(speakIndex);
                                parserHelper.setPage(textViewOf(actViewText.this).pageToData(currentPage));

                                int totalPages = parserHelper.getPageCount();
                                showDecoderPage(actViewText.this, parserHelper, totalPages);
                            }
                        }
                    } catch (Exception e) { }

                    try {
                        // speakIndex moves to the chunk end and that end is saved. The next call
                        // passes it to getSpeakText at the top of this method.
                        speakIndex = textViewOf(actViewText.this).getTTS().getEndIndex();
                        applyVoice(context, speakIndex);
                    } catch (Exception e) { }
                }
                updateStatusTextOf(actViewText.this);
            } catch (Exception e) {
            } finally {
                sendEvent(actViewText.this, MessageCode.WM_VIEW_CHANGE_PAGE_INFO, new String[0]);
                MyApp.controller.handleAutoSleep(actViewText.this, getContentView(actViewText.this), getWakeLock(actViewText.this), true);
                MyApp.controller.refreshPlayback();
            }
        }

        /**
         * The notice shows only while speaking. Engine pause errors are swallowed so the state
         * still becomes PAUSE and the UI is refreshed.
         */
        public void pauseSpeaking(Context context) {
            try {
                if (isSpeaking()) {
                    MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821832, false);
                }

                try {
                    if (!StorageHelper.isReady()) {
                        StorageHelper.ensureInitialized(context);
                    }
                    if (engine != null) {
                        engine.pause(ContextUtils.toApplicationContext(context));
                    }
                } catch (Exception e) { }

                TtsManager.setState(SpeechState.PAUSE);
                setEngineActive(false);
                refreshTtsButton();

                updateStatusTextOf(actViewText.this);
            } catch (Exception e) { }
        }

        /**
         * When playback is not enabled, this resets to ENABLED instead of resuming.
         */
        public void resumePlayback(Context context) {
            try {
                MyApp.controller.initTts(context);
                if (!isPlaying()) {
                    stopEngine();
                    TtsManager.setState(SpeechState.ENABLED);
                    refreshTtsButton();
                } else {
                    MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821833, false);
                    TtsManager.setState(SpeechState.PLAY);
                    refreshTtsButton();

                    try {
                        if (saveReadPositionIfOpenOf(actViewText.this)) {
                            resumeFromCurrentPosition();
                        }
                    } catch (Exception e) { }

                    // Resume offset lookup, in order: resumeIndex (0 counts as unset), the stored
                    // old position (-1 if absent), the saved path through loadText, then the chunk
                    // start. For example, resumeIndex 0 with nothing stored gives -1, so loadText
                    // is tried next.
                    if (resumeIndex <= 0) {
                        resumeIndex = MyApp.controller.getTempTtsOldPos(actViewText.this.getBaseContext(), getCurrentFileName(), -1L);
                    }

                    speakIndex = resumeIndex;
                    if (speakIndex < 0) {
                        loadText(context, getCurrentFileName(), false);
                    }

                    if (speakIndex < 0) {
                        speakIndex = textViewOf(actViewText.this).getTTS().getStartIndex();
                    }
                    textViewOf(actViewText.this).getTTS().setPosition(speakIndex);

                    setEngineActive(true);
                    startTtsForActivity(actViewText.this);

                    // 200 is passed in the slot where speakFrom passes its delayTime.
                    dispatchAction(MessageCode.TTS_SPEAK_DONE, 200);
                }
            } catch (Exception e) { }
        }

        public void speakFromStart(Context context) {
            speakFrom(context, 0);
        }

        /**
         * Besides stopping the engine, resetState wipes the saved position. A later resumePlayback
         * then falls back to loadText or the chunk start.
         */
        public void stopReading(Context context) {
            try {
                isLooping = false;
                if (isPlaying()) {
                    MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821835, false);
                }
                stopEngine();
                textViewOf(actViewText.this).setReading(false);
                setPlaybackEnabled(false);
                TtsManager.ready = false;
                speakIndex = -1;
                updatePageButtons(actViewText.this);

                TtsManager.setState(SpeechState.ENABLED);
                refreshTtsButton();

                try {
                    textViewOf(actViewText.this).postCommandNow(Command.CMD_REDRAW);
                } catch (Exception e) { }
                updateStatusTextOf(actViewText.this);

                speakIndex = -1;
                resetState(context);
                // The post-stop refresh and nav icon update are skipped while the reader is still
                // loading.
                if (!isReaderLoading()) {
                    refreshAfterTtsStop(actViewText.this);
                    setMenuButtonEnabled(actViewText.this, false);
                }
                updateMenuVisibilityOf(actViewText.this);
            } catch (Exception e) { }
        }

        /**
         * The engine is created, or its callback reattached, before prepareTts and the readiness
         * check. A not-ready engine returns silently, but the finally block still applies sleep
         * handling.
         */
        public void speakFrom(Context context, int delayTime) {
            try {
                try {
                    if (engine == null) {
                        ensureEngine(context);
                    } else if (engine.getCallback() == null) {
                        engine.setCallback(getCallback(context));
                    }
                } catch (Exception e) { }
                MyApp.controller.initTts(context);

                if (!isEngineReady()) {
                    return;
                }

                // The start notice is shown only when playback was off, so it is checked before
                // the state becomes PLAY.
                if (!isPlaying()) {
                    MessageDispatcher.showResourceMessage(getBaseContext(), LogFilter.NORMAL, 2131821834, false);
                }

                TtsManager.setState(SpeechState.PLAY);

                setPlaybackEnabled(true);

                refreshTtsButton();
                updateMenuVisibilityOf(actViewText.this);

                textViewOf(actViewText.this).setReading(false);
                // loadText replaces speakIndex with the position saved for this file, possibly -1.
                loadText(context, getCurrentFileName(), false);
                startTtsForActivity(actViewText.this);
                dispatchAction(MessageCode.TTS_SPEAK_DONE, delayTime);
            } catch (Exception e) { }
            finally {
                MyApp.controller.handleAutoSleep(actViewText.this, getContentView(actViewText.this), getWakeLock(actViewText.this), true);
            }
        }

        public boolean isPlaying() {
            return isPlaybackEnabled;
        }

        /**
         * Destroys the engine and drops the reference, so the next ensureEngine builds a new one.
         * The wake lock is released only when an engine existed.
         */
        public void releaseEngine() {
            try {
                TtsManager.setState(SpeechState.ENABLED);
                refreshTtsButton();
                resetState(getBaseContext());
                if (engine != null) {
                    engine.destroy(ContextUtils.toApplicationContext(getBaseContext()));
                    releaseWakeLock();
                }
                engine = null;
                updatePageButtons(actViewText.this);
            } catch (Exception e) { }
        }

        public void clearCallback() {
            callback = null;
        }

        /**
         * Unlike releaseEngine, this calls release but keeps the engine reference, so ensureEngine
         * reuses the same instance.
         */
        public void forceStop() {
            ActivityTracker.isViewingText();
            try {
                TtsManager.setState(SpeechState.ENABLED);
                refreshTtsButton();
                resetState(getBaseContext());
                if (engine != null) {
                    engine.release(ContextUtils.toApplicationContext(getBaseContext()));
                    releaseWakeLock();
                }
                updatePageButtons(actViewText.this);
            } catch (Exception e) { }
        }

        /**
         * Clears the saved speak index, temp data and old position. Storage is initialized first
         * because the clears depend on it.
         */
        public void resetState(Context context) {
            try {
                getSettings(actViewText.this).speakIndex = -1;

                if (!StorageHelper.isReady()) {
                    StorageHelper.ensureInitialized(getBaseContext());
                }
                MyApp.controller.clearTtsTemp(context);
                MyApp.controller.clearTtsOldPos(getBaseContext());
            } catch (Exception e) { }
        }

        /**
         * The listener is built once and cached; it keeps the context from the first call for its
         * later ensureEngine calls. clearCallback drops it so the next call builds a fresh one.
         */
        public SpeechListener getCallback(Context context) {
            if (callback == null) {
                callback = new SpeechListener() {

                    @Override
                    public void onStart() {
                        try {
                            super.onStart();
                            ensureEngine(context);

                            // An empty TTS language falls back to the app language before it is
                            // applied.
                            if (MyApp.controller.getTtsLanguage().isEmpty()) {
                                MyApp.controller.setTtsLang(MyApp.controller.getLanguage());
                            }

                            MyApp.controller.prepareTtsFiles(getBaseContext());

                            // An error is reported only when the engine is ready and applyBackKey
                            // fails. A not-ready engine or an exception still sends
                            // TTS_SPEAK_START.
                            if (TtsController.this.isEngineReady() && !getEngine(TtsController.this).setLanguage(ContextUtils.toApplicationContext(getBaseContext()), MyApp.controller.getTtsLanguage(), isStartedFlag(TtsController.this))) {
                                MyApp.controller.showMessageNow(actViewText.this, MessageCode.MSG_ERROR);
                                sendTtsAction(MessageCode.TTS_SPEAK_ERROR);
                            } else {
                                sendTtsAction(MessageCode.TTS_SPEAK_START);
                            }
                        } catch (Exception e) {
                            sendTtsAction(MessageCode.TTS_SPEAK_START);
                        } finally {
                            MyApp.controller.startDisplay(actViewText.this, getContentView(actViewText.this), getWakeLock(actViewText.this));
                        }
                    }

                    // Flags, page cache, wake lock and saved position are cleared before the stop
                    // is posted.
                    @Override
                    public void onStop() {
                        super.onStop();
                        setLoopingFlag(TtsController.this, false);
                        setFinishingFlag(TtsController.this, false);
                        clearPageCache(actViewText.this);
                        releaseWakeLockSafely(TtsController.this);
                        resetState(actViewText.this.getBaseContext());
                        sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                    }

                    @Override
                    public void onPause() {
                        super.onPause();
                        // Pause is forwarded only while the text view is the current screen.
                        if (!ActivityTracker.isViewingText()) {
                            return;
                        }
                        sendTtsAction(MessageCode.TTS_SPEAK_PAUSE);
                    }

                    @Override
                    public void onResume() {
                        super.onResume();
                        ensureEngine(context);
                        sendTtsAction(MessageCode.TTS_SPEAK_RESUME);
                    }

                    @Override
                    public void onError() {
                        // Cleanup runs first. It happens even when the text view is not current,
                        // in which case no error is posted.
                        super.onError();
                        setLoopingFlag(TtsController.this, false);
                        setFinishingFlag(TtsController.this, false);
                        clearPageCache(actViewText.this);
                        releaseWakeLockSafely(TtsController.this);
                        resetState(actViewText.this.getBaseContext());

                        if (!ActivityTracker.isViewingText()) {
                            return;
                        }

                        // Error code -90 also queues MSG_ERROR_MSG after 100, ahead of the general
                        // error action.
                        if (ErrorCodeHolder.getCode() == -90) {
                            dispatchAction(MessageCode.MSG_ERROR_MSG, 100);
                        }
                        sendTtsAction(MessageCode.TTS_SPEAK_ERROR);
                    }

                    @Override
                    public void onDone(String utteranceId, int resultCode) {
                        try {
                            super.onDone(utteranceId, resultCode);
                            ensureEngine(context);

                            // Values below 10 are sent as 0, so 5 becomes 0 and 150 stays 150. An
                            // exception sends 100 instead.
                            if (resultCode < 10) {
                                resultCode = 0;
                            }

                            dispatchAction(MessageCode.TTS_SPEAK_DONE, resultCode);
                        } catch (Exception e) {
                            dispatchAction(MessageCode.TTS_SPEAK_DONE, 100);
                        } finally {
                            MyApp.controller.startDisplay(actViewText.this, getContentView(actViewText.this), getWakeLock(actViewText.this));
                        }
                    }

                    @Override
                    public void onReady(boolean isSuccess) {
                        try {
                            super.onReady(isSuccess);
                            // TTS counts as enabled only when it is on and its button is visible.
                            actViewText.this.ttsEnabled = MyApp.controller.isTtsEnabled() && MyApp.controller.isTtsButtonVisible();
                            setLoopingFlag(TtsController.this, false);
                            setFinishingFlag(TtsController.this, false);
                            resetState(actViewText.this.getBaseContext());
                            updatePageButtons(actViewText.this);

                            if (!ActivityTracker.isViewingText()) {
                                return;
                            }

                            refreshReaderState(actViewText.this);
                            updateSidePanel(actViewText.this);

                            if (textViewOf(actViewText.this) != null) {
                                // View changes are handed to ThreadUtil.runOnUi instead of being
                                // made inside the callback.
                                ThreadUtil.runOnUi(actViewText.this, () -> resetUi());
                            }
                        } catch (Exception e) { }
                    }

                    private void resetUi() {
                        try {
                            // The reader view is checked again because it can change before the
                            // posted task runs.
                            if (textViewOf(actViewText.this) != null) {
                                textViewOf(actViewText.this).setPagingEnabled(false);
                                textViewOf(actViewText.this).requestRedraw();
                            }
                        } catch (Exception e) { }
                    }
                };
            }
            return callback;
        }

        public void startEngine(Context context, boolean autoStart) {
            if (!ActivityTracker.isViewingText()) {
                return;
            }

            if (textViewOf(actViewText.this) == null) {
                return;
            }

            try {
                // autoStart is recorded even when there is no engine yet and the method returns.
                isRunning = autoStart;
                if (engine == null) {
                    return;
                }

                prepareTtsStart(actViewText.this);

                try {
                    OneShotFlags.pending = false;
                    stopCallStateMonitorOf(actViewText.this);
                } catch (Exception e) { }

                openPremiumFeature();

                // Length and volume settings are pushed to TtsManager before the listener is set
                // up and speech resumes.
                TtsManager.setMaxLength(MyApp.controller.getTtsDelayTime());
                TtsManager.setVolume(MyApp.controller.getTtsTextSize());

                engine.setupListener(ContextUtils.toApplicationContext(context));
                applyVolume();

                resumeSpeaking(context, autoStart);
            } catch (Exception e) { }
        }

        /**
         * The engine gets the application context, not this activity. Any failure leaves engine
         * null, so isEngineReady reports false.
         */
        public void ensureEngine(Context context) {
            try {
                if (engine == null) {
                    engine = new TtsManager(actViewText.this.getApplicationContext(), false, getCallback(context));
                } else if (engine.getCallback() == null) {
                    engine.setCallback(getCallback(context));
                }
                applyVolume();
            } catch (Exception e) {
                engine = null;
            }
        }

        /**
         * Ready means an engine exists and reports isPlaying.
         */
        public boolean isEngineReady() {
            return engine != null && engine.isPlaying();
        }

        public boolean isSpeakingNow() {
            boolean isSpeaking = false;

            try {
                // True only when all guards pass and the engine reports speaking; exceptions give
                // false.
                if (engine != null && isPlaying() && isEngineReady() && isSpeaking()) {
                    isSpeaking = engine.isSpeaking();
                }
            } catch (Exception e) { }
            return isSpeaking;
        }

        public boolean isSpeakable() {
            return ttsEnabled && canSpeak;
        }

        public void loadText(Context context, String filePath, boolean showError) {
            try {
                if (!StorageHelper.isReady()) {
                    StorageHelper.ensureInitialized(getBaseContext());
                }

                // showError true passes 300000, false passes 0. The result replaces speakIndex
                // even when negative; an exception leaves it unchanged.
                long delay = showError ? 300000L : 0L;
                speakIndex = MyApp.controller.getTempTtsPath(context, filePath, delay);
            } catch (Exception e) { }
        }

        public void applyVoice(Context context, int startOffset) {
            // Negative offsets, such as the -1 set on stop, are never saved.
            if (startOffset < 0) {
                return;
            }
            try {
                if (!StorageHelper.isReady()) {
                    StorageHelper.ensureInitialized(getBaseContext());
                }
                MyApp.controller.saveTtsPosition(context, textViewOf(actViewText.this), startOffset);
            } catch (Exception e) { }
        }
    }
    private boolean startupFlag;
    private boolean restoreFlag;
    private int initialMode;
    private int initialOption;
    private boolean initialState;
    private int initialIndex;
    private int screenSetting;
    private String extraText;
    private int extraValue;
    private PausableTaskQueue loadQueue;
    private PausableTaskQueue saveQueue;
    protected boolean ttsEnabled;
    private ReaderSettingsPanel readerSettingsPanel;
    private PowerManager.WakeLock activeWakeLock;
    private ViewGroup contentView;
    private int currentIndex;
    private TEzViewText readerView;
    private int savedPage;
    private int savedOffset;
    private long lastTime;
    private SplitMode splitMode;
    private String lastPath;
    private boolean panelVisible;
    private ViewGroup panelView;
    private boolean panelPending;
    private PdfViewDialog pdfDialog;
    private boolean dialogShown;
    private boolean pageChanged;
    private int pageState;
    private boolean loadingDone;

    /** Until this time (ms) the reader is being handed over to the image viewer and is not closed by it. */
    public static long closeGuardUntil = 0L;

    /** Auto-scroll on or off. */
    private void setAutoScroll(boolean on) {
        if (on) scheduleSpeechInit();
        else stopAutoScrollAll();
    }

    /** The search result panel of the reader. */
    private ResultPanel getSearchPanel() {
        return getResultPanel();
    }

    private ViewGroup getSearchLayout() {
        ResultPanel panel = getSearchPanel();
        return panel == null ? null : panel.getLayout();
    }

    /** The text a link to path shows: its name when given, else the file name; added to buffer. */
    private String buildLinkText(TextBuffer buffer, String path, String name) {
        String text = name != null && !name.isEmpty() ? name : new java.io.File(path == null ? "" : path).getName();
        if (buffer != null) for (int i = 0; i < text.length(); i++) buffer.append(text.charAt(i));
        return text;
    }

    /** The page line follows the slider while it is dragged. */
    static void updatePageInfo(actViewText act, int page) {
        accessUpdatePageInfo(act);
    }

    static void showLinkPreview(actViewText act, String path) {
        act.showPagePreview(act.getCurrentPage());
    }

    static void hideLinkPreview(actViewText act) {
        act.hidePagePreview();
    }

    /** A tap on the slider shows the page preview at the current page (when preview is on). */
    private void onSeekBarClick(View view) {
        if (MyApp.app.isPagePreview()) showPagePreview(getCurrentPage());
    }

    /** A tap on the page number opens the page slider to pick a page. */
    private void onPageInfoClick(View view) {
        showPageSlider(view);
    }

    /** The page button adds a bookmark at the page. */
    private void onPageButtonClick(View view) {
        saveBookmark(MyApp.app.isBookmarkConfirm());
    }

    static void reloadFile(actViewText act) {
        act.reopenFile();
    }

    private void setMenuVisible(boolean visible) {
        if (visible) showQuickMenu();
        else hideMenus();
    }

    /** Hides the toolbar and the quick menu. */
    private void hideMenus() {
        AppUtils.toggleGone(getToolbarContainer(), false);
        updateMenuVisibility();
    }

    /** Asks, in the dialog of the given reader state (OPEN_TEXT_SELECT: open it anyway?), before the file opens. */
    static void openWithAction(actViewText act, ReaderState state, String path) {
        act.showConfirmDialog(state, path);
    }

    /** The read-aloud notification shows the reader's state again. */
    private void refreshPlayback() {
        new ttsService().restart(this, getTtsCallback());
    }

    /** A sync of the open file is due. */
    private boolean checkSync() {
        return MyApp.instance.isSyncEnabled() && SyncManager.shouldSync();
    }

    /** The toolbar panel is made with the menu on first use. */
    private void initToolbar() {
        if (toolbarPanel == null) {
            setupMenu();
            toolbarPanel = bookInfo;
        }
    }

    /** Moves step pages (at least one); largeStep turns with animation. */
    private boolean movePage(boolean forward, int step, boolean largeStep) {
        boolean moved = false;
        for (int i = 0; i < Math.max(1, step); i++) moved |= turnPage(forward, largeStep);
        return moved;
    }

    /** A tap on the file name opens the file list. */
    private void onFileMenuClick(View view) {
        openFileDialog(false);
    }

    private boolean onFileMenuLongClick(View view) {
        openFileDialog(true);
        return true;
    }

    /** Read-aloud shows its controls before the view switches to reading. */
    private void prepareTtsView() {
        updateTtsDisplay();
    }

    /** The reading position is stored; true when there was a text to store it for. */
    private boolean saveReadPositionIfOpen() {
        if (getTextView() == null || getCurrentFileName().isEmpty()) return false;
        saveReadPosition();
        return true;
    }

    private void saveReadingState(boolean immediate) {
        updatePageContent(immediate, false);
        saveReadPosition();
    }

    /** The page position line is shown or hidden. */
    static void setPagePosition(actViewText act, boolean show) {
        AppUtils.toggleGone(act.findPreviewStatus(), show);
    }

    /** The page position line may be shown: a text is open and has more than one page. */
    private boolean canShowPagePosition() {
        return getTextView() != null && getTextView().getInfo_PageMax() > 1;
    }

    /** The auto-scroll dialog's settings go to the view. */
    static void applyAutoScrollSettings(actViewText act) {
        TEzViewText view = act.getTextView();
        if (view == null) return;
        view.setAutoScrollSpeed(MyApp.options.getAutoScrollTime());
        if (view.isAutoScrolling()) view.restartTimers();
    }

    /** The text view is looked up and shown once the content is set. */
    private void initViewer() {
        TEzViewText view = getTextView();
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    private final work.TaskRunner taskRunner = new work.TaskRunner();

    /** The queue slow writes run on, made on first use. */
    static PausableTaskQueue getBackgroundQueue(actViewText act) {
        if (act.backgroundQueue == null) act.backgroundQueue = new PausableTaskQueue();
        return act.backgroundQueue;
    }

    static work.TaskRunner getTaskRunner(actViewText act) {
        return act.taskRunner;
    }

    /** The pages of the open book kept for the page list. */
    static FileListView getPageCache(actViewText act) {
        return act.getSearchDialog();
    }

    /** Shows the pictures of the book, starting at image. */
    private void openImageList(String image) {
        showFileBrowser(image);
    }

    private void showPagePreview(int page) {
        AppUtils.showView(findPreviewStatus());
        searchFrom(page);
    }

    private void hidePagePreview() {
        AppUtils.hideView(findPreviewStatus());
        searchNext();
    }

    /** Coming back to the screen: the timers and the status line run again. */
    /** On start the reader registers its clock, battery and screen receivers, media keys and call monitor (as the image viewer does). */
    private void refreshOnStart() {
        registerAll();
    }

    /** After a jump the page state, bookmark icon and position line follow the new page. */
    static void refreshAfterJump(actViewText act) {
        act.updatePageState();
        act.scrollToPosition(act.getTextView().offsetOf(-1));
    }

    /** What the touch and key settings steer: the view's options, the key map and the layout. */
    final class PlayerControl {
        void refreshTouchMode() {
            getTextView().refreshOptions();
        }

        void refreshMap() {
            keyBindings.loadBindings();
        }

        void refreshLayout() {
            stopCallStateMonitorOf(actViewText.this);
        }
    }

    static PlayerControl getPlayerControl(actViewText act) {
        return act.getTextView() == null ? null : act.new PlayerControl();
    }

    /** The buttons and the screen follow read-aloud once it restarted or stopped. */
    static void afterTtsRestart(actViewText act) {
        act.refreshTtsButton();
        act.updateMenuVisibility();
    }

    static void afterTtsStop(actViewText act) {
        act.refreshTtsButton();
        act.updateMenuVisibility();
        act.setKeepScreenOn(false);
    }

    static void refreshReaderState(actViewText act) {
        act.updatePageState();
        act.refreshTtsButton();
    }

    /** Auto paging is not on: the page bar is shown and its toolbar buttons set up. */
    private void setupAll() {
        AppUtils.toggleGone(findNavPanel(), true);
        refreshToolbar();
    }

    /** After the speech or sleep settings changed: the read-aloud display follows them; restart also restarts the playback. */
    static void refreshTtsDisplay(actViewText act, boolean restart) {
        act.updateTtsDisplay();
        if (restart) act.restartPlayback();
    }

    /** The reader's menus, made again after a setting they show changed. */
    final class MenuController {
        void refresh() {
            setupMenu();
            updateMenuVisibility();
        }
    }

    static MenuController getMenuController(actViewText act) {
        return act.new MenuController();
    }

    /** Read-aloud could not start from the next entry: try again later while the reader still loads. */
    static boolean shouldRetry(actViewText act) {
        return act.isReaderLoading();
    }

    /** Shows which page of an SVG beside the text read-aloud has reached. */
    static void showDecoderPage(actViewText act, SvgDecoder decoder, int totalPages) {
        if (decoder != null && totalPages > 1) showMessage(act, (decoder.getPage() + 1) + "/" + totalPages);
    }

    /** The reading highlight goes once read-aloud stopped. */
    static void refreshAfterTtsStop(actViewText act) {
        TEzViewText view = act.getTextView();
        if (view == null) return;
        view.setReading(false);
        view.requestRedraw();
    }

    /** The view marks the reading and the screen stays on while read-aloud speaks. */
    static void prepareTtsStart(actViewText act) {
        TEzViewText view = act.getTextView();
        if (view != null) view.setReading(true);
        act.setKeepScreenOn(true);
    }
}
