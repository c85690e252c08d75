package com.alvario.easyview;

import app.viewer.option.ActionCommand;
import app.viewer.option.DisplayCondition;
import app.viewer.option.GestureSetting;
import app.viewer.option.ViewMode;

import app.settings.EffectsPanel;
import app.settings.ListPanel;
import app.settings.MenuPanel;
import app.settings.ReaderSettingsPanel;
import app.settings.ToolbarPanel;

import app.files.FileRecord;
import app.files.FileType;

import app.image.AutoCrop;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.appcompat.app.AlertDialog;
import com.alvario.easyview.dialog.FontSizeDialog;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.dialog.ThemeDialog4;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.recyclerview.CellInfo;
import com.alvario.easyview.recyclerview.HorizontalListView;
import com.alvario.easyview.service.ttsService;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import download.PausableTaskQueue;

import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.IntentLauncher;

import app.viewer.BannerAdManager;
import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.KeyBindings;
import app.viewer.NavigationHistory;
import app.viewer.SyncManager;
import app.viewer.ThemeUtils;
import app.viewer.ViewerHelper;

import speech.SpeechState;
import speech.TtsManager;

import app.reader.settings.ButtonId;
import app.reader.settings.MediaKeyAction;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.ReaderState;
import app.reader.settings.ShortcutAction;

public class actViewText extends BaseActivity {

    private TEzViewText textView;
    private ViewGroup contentGroup;
    private ViewGroup bottomBar;
    private PdfViewDialog dialog;
    private final ViewMode viewType = ViewMode.TEXT;
    private final PageType viewMode = PageType.TEXT;
    private ToolbarPanel bookInfo;
    private MenuPanel.Listener menuListener;

    private final List bookmarks;
    private final List bookmarks2;
    private boolean isActive;
    private boolean closing;
    private String searchText;
    private int dragOffset;
    private ReaderState currentPage;

    private static ttsService.TtsCallback ttsCallback;
    public static long lastActionTime2;
    private EffectsPanel.AbstractChangeListener fileEntry;
    private ReaderSettingsPanel.BookState bookState;
    private Timer autoTimer;
    private String bookTitle;
    public static long lastActionTime;
    private boolean autoScrolling;
    private final PowerManager.WakeLock wakeLock;
    private final BroadcastReceiver screenReceiver;
    private final int fontSize;
    private final NavigationHistory dialogLauncher;
    private final BannerAdManager fileInfo;
    private final IntentLauncher bookmarkListState;
    private final TtsController ttsController ;
    private final PausableTaskQueue fontLoader;
    private final PausableTaskQueue bgLoader;
    private final int colorIndex;
    private final int lineCount;
    private final boolean autoScroll;
    private boolean haveMoved;
    private KeyBindings imageStore;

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

                restoreSettings();

            } else if(!ttsController.isPlaying()) {

                openCurrent(false);

            } else {

                togglePauseTts();
            }
        } else if (defaultAction == ShortcutAction.AUTO_SCROLL) {

            btnQuickMenu_AutoScrollClick(null);

        } else if (defaultAction == ShortcutAction.PAGE_PREV) {

            if (getTextView2() != null) {

                // fallbackMove forces a skip amount of 0, which gives a whole-page move. A
                // positive amount seeks TTS instead, so a skip amount of 3 calls seekTts(-3) here
                // and seekTts(3) for PAGE_NEXT.
                final int skipAmount = fallbackMove ? 0 : MyApp.prefs.getSkipAmount();

                // A negative configured amount is handled the same as 0.
                if (skipAmount <= 0 ) {

                    // The page is reset before TTS is stopped. The first argument of
                    // stopTtsAndReset is false here and true for PAGE_NEXT; nothing else differs.
                    getTextView2().resetPage();
                    stopTtsAndReset(false, true);

                } else {

                    seekTts(-skipAmount);
                }
            }
        } else if (defaultAction == ShortcutAction.PAGE_NEXT) {

            if (getTextView2() != null) {

                final int skipAmount = fallbackMove ? 0 : MyApp.prefs.getSkipAmount();

                if (skipAmount <= 0 ) {

                    getTextView2().resetPage();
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

                    getTextView2().cancelLoad();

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
    private int getThemeResId2() {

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
            getPagerHelper().applyBackground(getBaseContext(), getTextView2().getBackColor_Real());

        } catch (Exception ignored) { }
    }

    /**
     * Calls updateBookmarkIcon on the given instance.
     *
     * @param text The actViewText instance to refresh
     */
    static void refreshText(actViewText text) {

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

    private boolean handleBackKey2() {

        return stopTtsSpeech(false);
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
            String fn = getTextView2() == null ? "" : SyncManager.resolveLocal(getBaseContext(), getCurrentFileName());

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
            getPagerHelper().applyBackground(this, getTextView2().getBackColor_Real());
            updateBookmarkIcon();
            stubUpdate();

        } catch (Exception ignored) { }
    }

    static void applyViewSettings(actViewText actViewText) {

        actViewText.refreshViewState();
    }

    static void refreshPageView(actViewText actViewText) {

        actViewText.applySkipSetting();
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

    private boolean stopTtsSpeech(boolean tts) {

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

                        ViewerHelper.apply(DisplayCondition.TEXT);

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

            if ((getTextView2() == null) || getTextView2().isDrawingLocked()) { return; }

            if ((getTextView2() == null) || getTextView2().isEmptyPage()) { return; }

            if ((getTextView2() == null) || getTextView2().isSelectionActive()) { return; }

        } catch (Exception ignored) { }

        showDialogMessage(MessageCode.WM_TOUCH_VIEW_OPTION, 0);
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

    static boolean checkFileReady(actViewText actViewText) {

        return actViewText.hasPendingIntent();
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
            MyApp.prefs.saveSleepTimer(this, ttsController.lastSpeakTime);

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

            new FontSizeDialog(this, new TextDialogCallback(this)).dismiss2();

        } catch (Exception ignored) { }

        return false;
    }

    /**
     * Sets the visibility of the ad view.
     */
    private void setBottomBarVisible(boolean visible) {

        AppUtils.toggleGone(findViewById(R.id.image_view_adView), visible);
    }

    static boolean checkSpeakState(actViewText actViewText) {

        return actViewText.finishReading();
    }

    static void postOnUiThread(actViewText actViewText, Runnable runnable) {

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
     * Returns the main text view instance.
     * Lazily initializes the view by finding it by its ID if it hasn't been found yet.
     */
    private TEzViewText getTextView2() {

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

                                        updatePageButtons(actViewText.this);
                                    }
                                }
                            } catch (Exception ignored) {

                                // Any failure inside the tick still refreshes the page buttons.
                                updatePageButtons(actViewText.this);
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

        return actViewText.openMenu();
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
                                    handleMenuClick(actViewText.this, view);
                                    return true;

                                // These buttons are consumed without doing anything, so they never
                                // reach the default handler.
                                case BUTTON_ENCODE:
                                case BUTTON_MARGIN:
                                    return true;

                                case BUTTON_FONT:
                                    handleViewClick4(actViewText.this, view);
                                    return true;

                                case BUTTON_COLOR:
                                    handleViewClick3(actViewText.this, view);
                                    return true;

                                case BUTTON_EFFECT:
                                    handleViewOptions(actViewText.this, view);
                                    return true;

                                case BUTTON_TTS:

                                    // When auto TTS start is on and nothing is playing, the button
                                    // starts through handleView. In all other cases it goes to
                                    // refreshView.
                                    if (MyApp.prefs.isAutoTtsStart() && !getSettings(actViewText.this).isPlaying()) {

                                        handleView(actViewText.this, view);

                                    } else {

                                        refreshView(actViewText.this);
                                    }

                                    return true;

                                case BUTTON_TTS_START:
                                    syncPosition(actViewText.this);
                                    return true;

                                case BUTTON_AUTO_SCROLL:
                                    refreshRows(actViewText.this);
                                    return true;

                                case BUTTON_FIND:
                                    onMenu_TextFind(view);
                                    return true;

                                case BUTTON_SYNC_MENU:
                                    handleLongClick(actViewText.this, view);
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
                            // passed on to applyImageState.
                            ListPanel.ItemState dim = ListPanel.ItemState.ENABLED;

                            if (listView.getType() == ButtonId.BUTTON_IMAGE_LIST) {

                                if (FileBrowser.getProgressDialog().listImages(actViewText.this).size() <= 0) {
                                    dim = ListPanel.ItemState.DISABLED;
                                }

                            } else if (listView.getType() == ButtonId.BUTTON_FILE_LIST) {

                                // The file list is disabled unless the root is a ZIP with a
                                // non-empty folder list, or a folder is open.
                                if ((getReaderView(actViewText.this).getRootFileType() != FileType.ZIP || getReaderView(actViewText.this).getFolderListLast().isEmpty()) && !getReaderView(actViewText.this).isFolderOpen()) {
                                    dim = ListPanel.ItemState.DISABLED;
                                }

                            } else if (listView.getType() == ButtonId.BUTTON_EFFECT) {

                                if (MyApp.prefs.getEffectSettings().isEnabled() || (MyApp.prefs.getAutoCropMode() != AutoCrop.NONE)) {
                                    dim = ListPanel.ItemState.SELECTED;
                                }

                            } else if (listView.getType() == ButtonId.BUTTON_TTS) {

                                // The TTS button is hidden for non-text files. It is selected only
                                // while TTS is both playing and speaking.
                                if (!FileType.isTextFile(getCurrentFilePath(actViewText.this))) {
                                    dim = ListPanel.ItemState.HIDE;
                                } else if (getSettings(actViewText.this).isPlaying() && getSettings(actViewText.this).isSpeaking()) {
                                    dim = ListPanel.ItemState.SELECTED;
                                }

                            } else if (listView.getType() == ButtonId.BUTTON_AUTO_SCROLL) {

                                if (getReaderView(actViewText.this).isAutoScrolling()) {
                                    dim = ListPanel.ItemState.SELECTED;
                                }

                            } else if (listView.getType() == ButtonId.BUTTON_FURIGANA) {

                                // When furigana is turned off in preferences, the button is
                                // hidden; otherwise it is selected while furigana is visible.
                                if (MyApp.prefs.isFuriganaEnabled()) {

                                    if (getReaderView(actViewText.this).isFuriganaVisible()) {
                                        dim = ListPanel.ItemState.SELECTED;
                                    }
                                } else {
                                    dim = ListPanel.ItemState.HIDE;
                                }
                            }
                            applyImageState(actViewText.this, holder.getIconView(), dim == ListPanel.ItemState.SELECTED);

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

    static void refreshToolbar(actViewText actViewText) {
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
            getTextView2().release();

            if (getTextView2().isAutoScrolling()) {

                getTextView2().cancelLoad();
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
                        .x(MyApp.prefs.getString(getBaseContext(), 2131820959))
                        .j(s)
                        .s(MyApp.prefs.getString(getBaseContext(), 2131820720), (dialog, which) -> confirmAction(n, dialog, which))
                        .l(MyApp.prefs.getString(getBaseContext(), 2131820715), null);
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
     * Starts a sync task for the current file. If it fails, the read state is reset,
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
                    com.alvario.easyview.dialog.BaseDialog2.resetState();
                    applyAutoScroll(actViewText.this, false);

                    sendEvent(actViewText.this, MessageCode.WM_FILE_OPEN_REQ_AUTO_THREAD, new String[] { n });
                }
            });

        } catch (Exception ignored) { }
    }

    static KeyBindings getImageStore(actViewText actViewText) {

        return actViewText.imageStore;
    }

    static void refreshLayout2(actViewText actViewText) {
 actViewText.initDbHelper(); }

    static void sendMessage(actViewText actViewText, MessageCode messageCode, int a, String[] b) { actViewText.showDialogMessage(messageCode, a, b); }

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
            MyApp.prefs.sendMessageAsync(MessageCode.WM_SYNC_UPLOAD_ONE_FILE.getCode(), new String[] { getCurrentFileName() });

        } catch (Exception ignored) { }
    }

    static NavigationHistory getDialogLauncher(actViewText actViewText) { return actViewText.dialogLauncher; }

    static void setupMenuAdapter(actViewText actViewText) { actViewText.setupMenu(); }

    static void sendEvent(actViewText actViewText, MessageCode messageCode, String[] a) { actViewText.showAlertMessage(messageCode, a); }

    /**
     * Pauses or resumes TTS playback while it is playing.
     */
    private void togglePauseTts() {

        try { if (!ttsController.isPlaying()) { return; }

            if (sessionId == 0) {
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

        MyApp.prefs.showAd(this);
    }

    private void showBackColorDialog(View view, View v1) {

        try {

            // Without access, no color dialog is shown.
            if (!FeatureGate.ensureAccess(this)) { return; }

            ThemeDialog4.showWithColorHex(this, getTextView2().getBackColor_Real(), new TextSheetCallback(this, view));

        } catch (Exception ignored) { }
    }
}
