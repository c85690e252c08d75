package com.alvario.easyview;

import app.viewer.option.ActionCommand;
import viewer.AnimationType;
import app.viewer.option.PageDirection;
import app.viewer.option.ViewMode;
import viewer.ViewStyle;
import pen.gesture.PenGestureAction;
import pen.gesture.PenGestureListener;
import pen.gesture.PenRemoteController;
import app.settings.DisplayStatus;
import app.settings.FileListView;
import settings.NavigationPanel;
import app.settings.ReaderSettingsPanel;
import settings.ViewerSettingsPanel;
import app.files.FileRecord;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.FileInfoDialog;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.ezview.ResultPanel;
import com.alvario.ezlib.text.EzSimpleTextView;
import format.FileTypes;
import app.text.TextBuffer;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import download.PausableTaskQueue;
import util.AppUtils;
import app.config.IntentLauncher;
import app.config.ToastHelper;
import app.viewer.BannerAdManager;
import app.viewer.BookmarkManager;
import app.viewer.FeatureGate;
import app.viewer.KeyBindings;
import app.viewer.MessageDispatcher;
import app.viewer.NavigationHistory;
import app.doc.ReaderSession;
import app.viewer.SyncManager;
import app.viewer.SystemBarUtils;
import core.TimeFormat;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import types.OpenMode;
import app.reader.settings.PageType;
import app.reader.settings.SkipState;
import speech.TtsManager;

/**
 * Text viewer screen. Most methods wrap their work in a catch-all, so a failing step ends that
 * method without an error and leaves later steps undone.
 */
public class actViewText extends BaseActivity {
    private final ViewMode viewType = ViewMode.TEXT;
    private final PageType viewMode = PageType.TEXT;
    private final BannerAdManager fileInfo;
    private final IntentLauncher bookmarkListState;
    private final IntentLauncher dictionary;
    private final TtsController ttsController;
    private final int lineCount;
    private final boolean autoScroll2;
    private final NavigationHistory dialogLauncher;
    private final int colorIndex;
    private final List bookmarks2;
    private final PausableTaskQueue fontLoader;
    private final PausableTaskQueue autoScrollTimer2;
    private final BookmarkManager animator;
    private String filePath;
    private boolean busy;
    private String searchText;
    private String bookPath;
    private PenRemoteController bookmark;
    private PenGestureListener dialogHelper;
    private NavigationPanel.Listener menuListener;
    private ReaderSettingsPanel.Listener bookState;
    private FileListView bookmarkStore;
    private AnimationType animationType;
    private int bottomInset;
    private ImageView backImageView;
    private PdfViewDialog dialog;
    private KeyBindings imageStore;
    private SkipState keyResult;
    private long keyDownTime;
    private boolean isBusy;
    private Timer autoTimer;
    private boolean autoScroll3;
    public static long lastActionTime;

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
     * Marks the screen busy, refreshes the result count and drops pending tasks in fontLoader so
     * an older load cannot run after a new one is posted.
     */
    private void prepareLoad() {
        try {
            busy = true;
            getPopupPanel().notifyDataChanged();
            AppUtils.setText(findViewById(R.id.result_info_text), String.valueOf(getPopupPanel().getResultCount()));
            updateNavButtons(busy);
            fontLoader.clearTasks();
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
            String sectionKey = ReaderSession.getProgressDialog().getDocument().getRoot().findByKey("^^" + sectionName);
            int sectionIndex = getTextView2().getSection().indexOf(sectionKey);
            if (sectionIndex >= 0) {
                getTextView2().setPos(sectionIndex);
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

    static IntentLauncher getBookmarkListState(actViewText text) {
        return text.bookmarkListState;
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
            TtsManager.setVolume(MyApp.instance.getVolume());
            initHandler();
            // Any running page animation is stopped before speech starts or stops.
            if (getTextView2().isAnimating())
                getTextView2().stopAnimation();
            if (ttsController.isPlaying()) {
                sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                if (dialog != null)
                    dialog.close();
                return;
            }
            updatePageDisplay();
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
                if (FileTypes.typeOf(filePath) <= 1) {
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
                getPopupPanel().setListener(new ResultPanel.ResultListener() {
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
                            showMessage(actViewText.this, getReaderView(actViewText.this).getFileName());
                        } catch (Exception ex) {
                        }
                    }
                });
                // The ignoreCase flag of the popup panel picks the load task or the scroll task. A
                // null task is never posted.
                if (getPopupPanel().ignoreCase)
                    worker = buildLoadTask(autoPlay);
                else
                    worker = buildScrollTask(autoPlay);
                if (worker == null)
                    return;
                fontLoader.post(worker);
            }
        } catch (Exception ex) {
        }
    }

    private void initFileManager() {
        try {
            animator.refresh(this);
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
                    MyApp.instance.resetLoading(this.getBaseContext());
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
                    MyApp.instance.resetLoading(this.getBaseContext());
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
                    // handleBackKey2 runs before the download check. Only one download runs at a
                    // time, and a request made during a pending download only shows the wait
                    // message.
                    handleBackKey2();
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
                    MyApp.instance.resetLoading(this.getBaseContext());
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
                    MyApp.instance.resetLoading(this.getBaseContext());
                    break;
                }
                case MSG_FILE_DOWN_OK: {
                    MessageDispatcher.hideMessage();
                    MyApp.instance.resetLoading(this.getBaseContext());
                    break;
                }
                case MSG_FILE_OPEN_DOWN_OK: {
                    MessageDispatcher.hideMessage();
                    MyApp.instance.resetLoading(this.getBaseContext());
                    String fileName = AppUtils.getBundleString(ReaderSession.getMessageHolder().getBundle(), "file_name");
                    // Both callback outcomes pass their string to openFileByMode with
                    // OpenMode.AUTO.
                    SyncManager.startSyncTask(this, false, fileName, new SyncManager.SyncCallback() {
                        @Override
                        public void onSuccess(String path) {
                            super.onSuccess(path);
                            openFileByMode(actViewText.this, path, OpenMode.AUTO);
                        }

                        @Override
                        public void onFailure(String error) {
                            super.onFailure(error);
                            openFileByMode(actViewText.this, error, OpenMode.AUTO);
                        }
                    });
                    break;
                }
                case MSG_FILE_OPEN_STREAM_DOWN_OK: {
                    break;
                }
                case MSG_FILE_PREV_NEXT_OK: {
                    String fileName = AppUtils.getBundleString(ReaderSession.getMessageHolder().getBundle(), "file_name");
                    // Auto mode asks the user to choose the previous or next file. Otherwise it
                    // requests an automatic open.
                    if (MyApp.instance.isAutoMode()) {
                        showAlertMessage(MessageCode.WM_FILE_OPEN_PREV_NEXT_SELECT, fileName);
                    } else {
                        showAlertMessage(MessageCode.WM_FILE_OPEN_REQ_AUTO_THREAD, fileName);
                    }
                    break;
                }
                case MSG_FILE_DELETE_OK: {
                    List tempList = AppUtils.getBundleList(ReaderSession.getMessageHolder().getBundle(), "file_list");
                    int fileCount = AppUtils.getBundleInt(ReaderSession.getMessageHolder().getBundle(), "file_count");
                    // Nothing is done and no message is shown unless file_count is positive.
                    // Entries that FileRecord.parse rejects are skipped. Each accepted entry is
                    // removed and then updated with its isFile flag.
                    if (fileCount > 0) {
                        FileRecord recordX;
                        for (String item : (List<String>) tempList) {
                            recordX = FileRecord.parse(item);
                            if (recordX == null)
                                continue;
                            MyApp.instance.removeFile(this.getBaseContext(), item, false);
                            MyApp.instance.updateFile(this.getBaseContext(), item, recordX.isFile(), false);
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
                    MyApp.instance.resetLoading(this);
                    if (SyncManager.showErrors)
                        showUpgradeDialog();
                    break;
                }
                // Any other code hides the message, resets loading and reports the code.
                default: {
                    MessageDispatcher.hideMessage();
                    MyApp.instance.resetLoading(this.getBaseContext());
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
            SystemBarUtils.layoutFloatingButton(this.getTextView2(), viewMode, toolbarButton, backImageView, visible);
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
            if (getTextView2() == null)
                return;
            MyApp.instance.sendSyncMessage(MessageCode.WM_SYNC_UPLOAD.getCode(), new String[]{path});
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
            ActionCommand actionX = imageStore.actionForKey(keyCode, event);
            long checkTime = System.currentTimeMillis() - keyDownTime;
            if (checkTime >= 64) {
                // keyDownTime moves only when a press gets past the window, so held-key repeats
                // are measured from the last accepted press and not from the last skipped one.
                keyDownTime = System.currentTimeMillis();
                if (actionX != ActionCommand.NONE) {
                    keyResult = SkipState.OK;
                    handleTouchAction(null, actionX, false);
                    return true;
                }
                if (handleMetaKey(keyCode, event)) {
                    keyResult = SkipState.OK;
                    return true;
                }
            }
            // This is reached for a mapped key only inside the debounce window. It returns true so
            // the skipped press does not reach other handlers.
            if (actionX != ActionCommand.NONE) {
                keyResult = SkipState.TIME_SKIP;
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    private void attachHelper() {
        dialogLauncher.hideToolbar(this);
    }

    private void showDialog(View view) {
        try {
            new FileInfoDialog(this, getCurrentFileName(), new FileInfoDialog.DismissCallback()).dismiss2();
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
            SystemBarUtils.positionFloatingView(this.getTextView2(), viewMode, backImageView, toolbarButton, visible);
        } catch (Exception ex) {
        }
    }

    /**
     * bottomInset only toggles between 0 and 1. Example: last index 0 gives 1, and last index 1
     * gives 2, which resets to 0. With forward false the current bottomInset is shown again
     * without touching the stored index.
     */
    private void showSection(boolean forward) {
        if (forward) {
            bottomInset = MyApp.instance.getLastIndex() + 1;
            if (bottomInset > 1)
                bottomInset = 0;
            MyApp.instance.setIndex(bottomInset);
        }
        try {
            String lineName = getTextView2().getLineLabel(bottomInset);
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
                if (AppUtils.checkDebuggable(this.getBaseContext()) && getTextView2().getReadTime_Char_All() > 0) {
                    getTextView2().updateReadTimes();
                    TextView infoText = toolbarGroup.findViewById(R.id.info_time_text2);
                    AppUtils.setText(infoText, MyApp.instance.getString(this.getBaseContext(), R.string.Menu_display_texttime) + "> " + TimeFormat.formatDuration(this, getTextView2().getReadTime_Left_Real(), TimeUnit.MILLISECONDS));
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
            getTextView2().stopReading();
            if (getTextView2().isAnimating())
                getTextView2().stopAnimation();
        } catch (Exception ex) {
        }
    }

    /**
     * Handles a key only when not in dark mode, with no overlay view visible, and for a nonzero
     * key code. The modifier tables are checked in the order Alt, Shift, Ctrl. Alt+Shift therefore
     * uses the Alt table, and an unmatched key there returns false without trying Shift.
     */
    private boolean handleMetaKey(int keyCode, KeyEvent event) {
        if (!BaseDialog2.isDarkMode() && !isViewVisible() && keyCode != 0) {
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
                                ViewerSettingsPanel.stepIntensity(this, -1, getSettingsListener());
                                DisplayStatus.showIntensity(this);
                                return true;
                            case KeyEvent.KEYCODE_EQUALS:
                            case KeyEvent.KEYCODE_NUMPAD_ADD:
                                ViewerSettingsPanel.stepIntensity(this, 1, getSettingsListener());
                                DisplayStatus.showIntensity(this);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                getTextView2().moveLine(-1, false);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                getTextView2().moveLine(1, false);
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
                                PageDirection direction = MyApp.instance.getPageDirection();
                                NavigationPanel.setPageDirection(this, direction == PageDirection.LEFT_RIGHT ? PageDirection.RIGHT_LEFT : PageDirection.LEFT_RIGHT, getNavigationListener());
                                return true;
                            }
                            case KeyEvent.KEYCODE_E:
                            case KeyEvent.KEYCODE_F:
                                onFolderListClick(null);
                                return true;
                            case KeyEvent.KEYCODE_MINUS:
                            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                                ViewerSettingsPanel.stepIntensity(this, -1, getSettingsListener());
                                DisplayStatus.showIntensity(this);
                                return true;
                            case KeyEvent.KEYCODE_EQUALS:
                            case KeyEvent.KEYCODE_NUMPAD_ADD:
                                ViewerSettingsPanel.stepIntensity(this, 1, getSettingsListener());
                                DisplayStatus.showIntensity(this);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_UP:
                                ViewerSettingsPanel.stepOffsetY(this, -5, getSettingsListener());
                                return true;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                                ViewerSettingsPanel.stepOffsetY(this, 5, getSettingsListener());
                                return true;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                ViewerSettingsPanel.stepOffsetX(this, -5, getSettingsListener());
                                return true;
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                ViewerSettingsPanel.stepOffsetX(this, 5, getSettingsListener());
                                return true;
                            case KeyEvent.KEYCODE_GRAVE:
                                setNoneLayoutMode();
                                return true;
                            case KeyEvent.KEYCODE_LEFT_BRACKET:
                                NavigationPanel.stepMargin(this, -5, getNavigationListener());
                                return true;
                            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                                NavigationPanel.stepMargin(this, 5, getNavigationListener());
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
                                getTextView2().setPage(0);
                                return true;
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case KeyEvent.KEYCODE_PAGE_DOWN:
                            case KeyEvent.KEYCODE_NUMPAD_ADD:
                            case KeyEvent.KEYCODE_EQUALS:
                            case KeyEvent.KEYCODE_RIGHT_BRACKET: {
                                // Jumps to the last page, clamped for an empty document. Example:
                                // 10 pages gives setPage(9), and 0 pages gives -1, clamped to 0.
                                int lastPage = getTextView2().getInfo_PageMax() - 1;
                                getTextView2().setPage(lastPage < 0 ? 0 : lastPage);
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
                        if (getTextView2() != null) {
                            getTextView2().cancelPending();
                            setPageTurnMode(true, true);
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_PAGE_UP: {
                        if (getTextView2() != null) {
                            getTextView2().cancelPending();
                            setPageTurnMode(false, true);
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
                        if (getTextView2() != null) {
                            getTextView2().cancelPending();
                            // Left and right turn the page in the direction that canMove reports
                            // for that side, so the page direction setting decides which way the
                            // page goes.
                            setPageTurnMode(getTextView2().canMove(false), true);
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        if (getTextView2() != null) {
                            getTextView2().cancelPending();
                            setPageTurnMode(getTextView2().canMove(true), true);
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
                        ViewerSettingsPanel.stepLevel(this, -ViewerSettingsPanel.getIntStep(false), getSettingsListener());
                        DisplayStatus.showLevel(this);
                        return true;
                    }
                    case KeyEvent.KEYCODE_EQUALS:
                    case KeyEvent.KEYCODE_NUMPAD_ADD: {
                        ViewerSettingsPanel.stepLevel(this, ViewerSettingsPanel.getIntStep(false), getSettingsListener());
                        DisplayStatus.showLevel(this);
                        return true;
                    }
                    case KeyEvent.KEYCODE_LEFT_BRACKET: {
                        ViewerSettingsPanel.stepRatio(this, false, getSettingsListener());
                        DisplayStatus.showRatio(this);
                        return true;
                    }
                    case KeyEvent.KEYCODE_RIGHT_BRACKET: {
                        ViewerSettingsPanel.stepRatio(this, true, getSettingsListener());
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
                setViewStyle(ViewStyle.fromIndex(nextIndex < AppUtils.getStringArrayList(this.getBaseContext(), 2130903136).size() ? nextIndex : 0));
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
}
