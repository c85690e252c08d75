package com.alvario.easyview;
import app.viewer.option.ViewMode;

import app.settings.ReaderSettingsPanel;
import app.settings.ToolbarPanel;
import app.settings.ViewerSettingsPanel2;
import app.settings.EffectsPanel;
import app.files.FileRecord;

import android.os.Message;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.TextEntryDialog;
import com.alvario.easyview.ezview.ResultPanel;
import java.util.List;

import download.PausableTaskQueue;

import app.config.AppUtils;
import app.config.ActivityTracker;
import app.config.IntentLauncher;
import speech.TtsManager;
import app.viewer.BluetoothMediaKeys;
import app.viewer.MessageDispatcher;
import app.viewer.PassCodeManager;
import app.viewer.BannerAdManager;
import app.viewer.SyncManager;
import app.viewer.ThemeUtils;
import app.viewer.OneShotFlags;
import app.viewer.FileBrowser;
import app.reader.settings.PageType;
import app.reader.settings.MessageCode;
import app.reader.settings.LogFilter;
import app.reader.settings.ReaderState;
import app.text.TextBuffer;
import app.text.AttributeMap;

public class actViewText extends BaseViewerActivity {
    private int dragOffset = 0;
    private final PageType viewMode = PageType.TEXT;
    private final ViewMode viewType = ViewMode.TEXT;
    private boolean closing = false;
    private boolean isPaused = false;
    private boolean isActive = false;
    private final List bookmarks;
    /**
     * Used as the delay both for starting auto scroll and for starting speech after a file opens
     * at a position.
     */
    private static final int SPEECH_START_DELAY_MS = 500;
    /**
     * Static, set when the exit action runs while the main page is active.
     */
    public static long lastActionTime;
    private final IntentLauncher dictionary;
    private final int lineCount;
    private final int defaultFontSize;
    private final boolean keepScreenOn;
    private final BannerAdManager fileInfo;
    private final int fontSize;
    private final ResultPanel ezView;
    private final TextBuffer bookPosition;
    private final List bookmarks2;

    private final AttributeMap bookInfo2;
    private final String fileName;
    private final OneShotFlags bookmarkStore2;
    private final PausableTaskQueue fontLoader;
    private final PausableTaskQueue bgLoader;
    private ToolbarPanel bookInfo;
    private final int colorIndex;
    private final PowerManager.WakeLock screenWakeLock;

    /**
     * Static, so it is shared by every instance; cleared while the archive password dialog is open
     * and set again when the dialog closes or accepts.
     */
    public static boolean autoStartEnabled = true;
    private final TtsController ttsController;
    private ViewGroup rootLayout;
    private final boolean autoScroll2;
    private EffectsPanel.AbstractChangeListener fileEntry;
    private ReaderSettingsPanel.Listener bookState;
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
                        ProgressBar progressBar = getToolbarHolder().getProgressBar();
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
                    showSearchDialog(null);
                    return true;
                case WM_VIEW_OPTION_TEXT_COLOR:
                    showEncodingDialog(null);
                    return true;
                case WM_CALL_STATE_INIT:
                    initSpeech();
                    return true;
                case WM_APP_SHOW_TEXT:
                    if(actMain.instanceCount > 0) MyApp.controller.broadcastMessage(messageCode.getCode(), new String[]{ path });
                    else  MyApp.controller.showText(this, path, null);
                    return true;
                case WM_SHOW_KEYBOARD:
                    AppUtils.showKeyboard(this, findViewById(R.id.edt_query));
                    return true;
                case WM_FONT_DOWN_DIALOG:
                    ViewerSettingsPanel2.showConfirmThenRun(this, true, null);
                    return true;
                case WM_AUTH_FINGER_REQ:
                    PassCodeManager.startCheck(this, getHandler(), dictionary, rootLayout);
                    return true;
                case WM_PASS_CHECK_ERROR:
                    showUpgradeDialog();
                    return true;
                case WM_PASS_CHECK_OK:
                    AppUtils.showView(rootLayout);
                    return true;
                case WM_TITLE_BAR_UPDATE_DATE:
                    if(ttsController.sleepTimerEnd > 0) {
                        checkSleepTimer();
                    } else {
                        stopUpdateTimer();
                    }
                    return true;
                case WM_PAGE_ANI_PREV:
                    try {
                        AppUtils.startViewAnimation(getTextView2(), R.anim.push_right_in);
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case WM_PAGE_ANI_NEXT:
                    try {
                        AppUtils.startViewAnimation(getTextView2(), R.anim.push_right_in);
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
                            restoreSettings();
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
                    if(resultCheckError != 0)  MyApp.controller.showMessage(this, MessageCode.MSG_ERROR, resultCheckError);
                    return true;
                case COMMAND_RUN_INTENT:
                    // The activity's intent is handled again only after runCommand succeeds; a
                    // failure returns false with nothing else done.
                    if(!getTextView2().runCommand(path)) return false;
                    handleIntentAction(getIntent());
                    return true;
                case WM_FILE_OPEN_AUTO_SCROLL_START:
                    try {
                        FileRecord fileInfo2 = FileRecord.parse(path);
                        // An unparsable path still counts as handled here, unlike
                        // WM_FILE_OPEN_PREV_NEXT_SELECT.
                        if(fileInfo2 == null) return true;
                        if(getTextView2().openAt(fileInfo2.toString(), fileInfo2.getMinPage())) {
                            // Auto scroll is posted SPEECH_START_DELAY_MS (500 ms) after the file
                            // opens, and only when openAt reports success.
                            showDialogMessage(MessageCode.WM_TOUCH_AUTO_SCROLL,SPEECH_START_DELAY_MS);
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

                    getTextView2().loadFile(path);
                    clearSelection();
                    return true;
                case WM_FILE_OPEN_REQ_THREAD:
                     MyApp.controller.applyFullScreen(this, MyApp.controller.getFullScreen(), true);
                    MyApp.controller.prepareFileOpen(getBaseContext());
                    dragOffset = 0;

                    getTextView2().loadFileAsync(path, -1);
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
                    MyApp.controller.openNextFile(this, getHandler());
                    return true;
                case WM_FILE_OPEN_PREV:
                    MyApp.controller.openPrevFile(this, getHandler());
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
                        }
                    });
                    dlg3.showInput();
                    return true;
                case WM_SCREEN_CHANGE:
                    try {
                        if (getTextView2() != null) {
                            // The page cache is cleared before the layout is reset and pages are
                            // recounted, and the style is applied before drawing.
                            getTextView2().lastPage = -1;
                            getTextView2().resetLayout();
                            getTextView2().recalcPages();
                            getTextView2().updateStyle();
                            // With no canvas yet, postInvalidate asks for a draw on a later pass
                            // instead of drawing now.
                            if(getTextView2().getCanvas() != null) {
                                getTextView2().redraw();
                            } else {
                                getTextView2().postInvalidate();
                            }
                            if(getPopupPanel() != null) getPopupPanel().refresh();
                            // The recent-file entry is saved only when the position differs from
                            // the stored one.
                            if(MyApp.controller.isPositionChanged(getTextView2(), getTextView2().getPosition(-1))) MyApp.controller.saveRecentFile(getBaseContext(), getCurrentFileName(), true);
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
                        if(getTextView2().openAt(fileInfo2.toString(), fileInfo2.getMinPage())) {
                            // Speech starts SPEECH_START_DELAY_MS after a successful openAt, the
                            // same delay used for auto scroll.
                            showDialogMessage(MessageCode.TTS_SPEAK_START, SPEECH_START_DELAY_MS);
                        }
                    } catch (Exception e) {
                        // ignore
                    } finally {
                        isActive = false;
                    }
                    return true;
                case TTS_SPEAK_START:
                    // The sleep timer end is captured before onTtsNext and written back after it,
                    // so a positive timer survives whatever onTtsNext does to it, and the update
                    // timer is restarted.
                    long ft = ttsController.sleepTimerEnd;
                    onTtsNext();
                    if(ft > 0) {
                        ttsController.sleepTimerEnd = ft;
                        startUpdateTimer();
                    }
                    return true;
                case TTS_SPEAK_STOP:
                    onTtsFinished();
                    MyApp.controller.stopTtsService(this);
                    MyApp.controller.cancelTtsNotification(getBaseContext());
                    return true;
                case TTS_SPEAK_CLOSE:
                    onTtsStopped();
                    return true;
                case TTS_SPEAK_RESUME:
                    onTtsPrevious();
                    return true;
                case TTS_SPEAK_PAUSE:
                    onTtsSkipped();
                    return true;
                case TTS_SPEAK_DONE:
                    onTtsPaused();
                    return true;
                case TTS_SPEAK_ERROR:
                    onTtsResumed();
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
                    onViewMenuClick(getTextView2());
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
                    if(!ttsController.isRunning()) {
                        openCurrent(false);
                    } else {
                        togglePauseTts();
                    }
                    return true;
                case WM_TOUCH_TTS_PLAY_STOP:
                    if(!ttsController.isRunning()) {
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
                    btnQuickMenu_AutoScrollClick(getTextView2());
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
                    MyApp.controller.broadcastMessage(MessageCode.WM_TOUCH_APP_EXIT.getCode(), new String[]{ });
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
                    getTextView2().copyPage(false, false);
                    return true;
                case WM_TOUCH_COPY_PAGE_WORDWRAP:
                    getTextView2().copyPage(false, true);
                    return true;
                case WM_BRIGHT_UP:
                    MyApp.controller.changeBrightness(this, viewMode, false);
                    return true;
                case WM_BRIGHT_DOWN:
                    MyApp.controller.changeBrightness(this, viewMode, true);
                    return true;
                case WM_BRIGHT_SYSTEM:
                    MyApp.controller.useSystemBrightness(this, viewMode);
                    return true;
                case WM_TITLE_BAR_UPDATE:
                    MyApp.controller.refreshSystemBars(this);
                    checkSleepTimer();
                    refreshBookmarks();
                    return true;
                case WM_MSG_PROGRESS_DELAY_CLOSE:
                    switchDisplayMode();
                    MyApp.controller.closeProgress();
                    return true;
                case WM_MSG_CONVERT_OK:
                    MessageDispatcher.showTextWithFlag(getBaseContext(), LogFilter.SYSTEM, MyApp.controller.getResString(getBaseContext(), R.string.str_file_convert_ok), true);
                    return true;
                case WM_MSG_CONVERT_ERROR:
                    MessageDispatcher.showTextWithFlag(getBaseContext(), LogFilter.ERROR, MyApp.controller.getResString(getBaseContext(), R.string.str_file_convert_error), true);
                    return true;
                case WM_MSG_CONVERT_TYPE_ERROR:
                    MessageDispatcher.showTextWithFlag(getBaseContext(), LogFilter.ERROR, MyApp.controller.getResString(getBaseContext(), R.string.str_file_convert_type_error), true);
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
                    getPopupPanel().refresh();
                    AppUtils.setText(findViewById(R.id.tvb_option_find_list), String.valueOf(getPopupPanel().getCount()));
                    return true;
                case WM_VIEW_FIND_RESULT:
                    try {
                        if (getPopupPanel().getCount() > 0) {
                            MessageDispatcher.showResourceMessage(getBaseContext(), LogFilter.SYSTEM, R.string.msg_searchtext_ok, false);
                        } else {
                            MessageDispatcher.showResource(getBaseContext(), LogFilter.ERROR, R.string.msg_searchtext_error);
                        }
                        // The list refresh is queued after the result toast; if either throws,
                        // prepareLoad still runs below.
                        showAlertMessage(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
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
                    setPageTurnMode(false, false);
                    return true;
                case WM_VIEW_PAGE_NEXT_LONG:
                    setPageTurnMode(true, false);
                    return true;
                case WM_VIEW_PAGE_PREV:
                    setPageTurnMode(false, false);
                    return true;
                case WM_VIEW_PAGE_NEXT:
                    setPageTurnMode(true, true);
                    return true;
                case WM_VIEW_SCROLL_UP:
                    scrollPage(false, 1, true);
                    return true;
                case WM_VIEW_SCROLL_DOWN:
                    scrollPage(true, 1, true);
                    return true;
                case WM_OPTION_RESULT_OK:
                    try {
                        // Settings are reloaded first so every apply and refresh call below reads
                        // the new values.
                        MyApp.controller.reloadSettings(getBaseContext());
                        MyApp.controller.applyActivitySettings(this);
                        MyApp.controller.refreshOptions();
                        MyApp.controller.applyScreenSettings(this, rootLayout, screenWakeLock, viewMode, true, true);
                        MyApp.controller.refreshSystemBars( this);
                        // The sleep timer is reapplied with the current end time, so changing
                        // options does not reset a running timer.
                        MyApp.controller.applySleepTimer(this, ttsController.sleepTimerEnd);
                        TtsManager.setAvailable(MyApp.controller.isTtsAvailable());
                        TtsManager.setPaused(MyApp.controller.isTtsPaused());
                        initNavButtons(true);
                        showAlertMessage(MessageCode.WM_VIEW_CHANGE);
                        showAlertMessage(MessageCode.WM_VIEW_CHANGE_TITLE_BAR);
                        ttsController.reset();
                        // View-level options are pushed only when the text view exists, and redraw
                        // comes last so it uses every value set above.
                        if (getTextView2() != null) {
                            checkDownloadState();
                            dismissProgress();
                            initSwipeDetector();
                            getTextView2().getTextInfo();

                            getTextView2().setPageSkipBlankLine(MyApp.controller.getPageSkipBlankLine());
                            getTextView2().setPagePrevLine(MyApp.controller.getPagePrevLine());
                            getTextView2().setEpubImageSize(MyApp.controller.getEpubImageSize());
                            getTextView2().setEpubFontStyle(MyApp.controller.getEpubFontStyle());
                            getTextView2().setEpubFontColor(MyApp.controller.getEpubFontColor());
                            getTextView2().setEpubTextAlign(MyApp.controller.getEpubTextAlign());

                            getTextView2().setTTS_TextColor(MyApp.controller.getTtsTextColor());
                            getTextView2().redraw();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                case WM_FILE_OPEN_FUNC_REQ:
                    try {
                        // The buffered open runs only when the text view exists; its failures are
                        // swallowed.
                        if (getTextView2() != null)
                            getTextView2().openWithBuffer(bookPosition, bookmarks2, bookInfo2, "", -1);
                    } catch (Exception ex) {
                        // ignore
                    } finally {
                        // Always runs, even when the open throws, so the progress close is queued
                        // and the loading state is cleared.
                        showAlertMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
                        if (getTextView2() != null) {
                            getTextView2().setLoading(false);
                            getTextView2().finishLoading();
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
}
