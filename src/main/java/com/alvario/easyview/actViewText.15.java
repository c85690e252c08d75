package com.alvario.easyview;

import app.config.ConfigUtils;
import app.config.ConnectionProfile;
import app.config.ContextUtils;
import app.config.IntentLauncher;
import app.config.Protocol;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.ftp.CacheManager;
import app.ftp.OneDriveService;
import app.reader.settings.ContentType;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.SkipState;
import app.settings.EffectsPanel;
import app.settings.ReaderSettingsPanel;
import app.settings.ToolbarPanel;
import app.text.TextBuffer;
import app.viewer.option.ActionCommand;
import app.viewer.option.ExitPageMode;
import app.viewer.option.TouchAction2;
import app.viewer.option.ViewMode;
import pen.gesture.PenGestureListener;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.CheckDialog;
import com.alvario.easyview.dialog.FuriExcludeDialog;
import com.alvario.easyview.dialog.FuriNameDialog;
import com.alvario.easyview.dialog.HistoryDialog;
import com.alvario.easyview.dialog.LinkOptionDialog;
import com.alvario.easyview.dialog.ListDialog;

import java.util.ArrayList;
import java.util.List;

import download.ThreadUtil;

import app.viewer.BannerAdManager;
import app.viewer.BluetoothMediaKeys;
import app.viewer.BookPreloader;
import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.KeyBindings;
import app.viewer.MessageDispatcher;
import app.viewer.NavigationHistory;
import app.viewer.OneShotFlags;
import app.viewer.PendingMessageHolder;
import app.viewer.SyncManager;
import app.viewer.ThemeUtils;

public class actViewText extends BaseActivity {
    //<editor-fold desc="static">
    private static String m_Book_Name = "";
    /**
     * Set on pause and cleared to 0 on restart.
     */
    public static long m_Last_Action_Time;
    //</editor-fold>

    //<editor-fold desc="Value">
    private final ViewMode viewType = ViewMode.TEXT;
    private final PageType viewMode = PageType.TEXT;
    private final boolean is_DesktopMode;
    private final boolean keepScreenOn;
    private final List bookmarks;
    private final BannerAdManager fileInfo;
    private final IntentLauncher dictionary;
    private final TtsController m_Voice;
    private final int lineCount;
    private final boolean autoScroll;
    private final NavigationHistory linkHistory;
    private final int colorIndex;
    private final int initialPosition;
    private final OneShotFlags bookmarkStore2;
    private ToolbarPanel m_Mini_Toolbar;
    private final PowerManager.WakeLock screenWakeLock;
    private ViewGroup rootLayout;
    private int dragOffset;
    private final BroadcastReceiver screenReceiver;
    private boolean keyDownStarted;
    private String bookPath;
    private PenGestureListener dialogHelper;
    private EffectsPanel.AbstractChangeListener m_Mini_Popup;
    private ReaderSettingsPanel.MenuController m_Tts_Listener;
    private boolean useDefaultBackKey;
    private TouchAction2 mouseBackAction;
    private final PowerManager.WakeLock wakeLock;
    private boolean close;
    private KeyBindings imageStore;
    private SkipState keyResult;
    private long keyDownTime;
    private boolean autoFlip;
    //</editor-fold>

    //<editor-fold desc="onFileMenu">

    // ******************************************************************************************
    //ファイルメニューの[元ファイルを消す]ボタンがクリックされた時の処理
    // ******************************************************************************************
    public void onFileMenu_DeleteOpenNext(View v) {
        // Nothing happens without a text view, and errors from the delete prompt are ignored.
        if (getTextView2() == null) {
            return;
        }

        try {
            MyApp.a.showDeleteConfirm(this, getHandler(), getCurrentFileName());
        } catch (Exception ignored) {
        }
    }

    // ******************************************************************************************
    //ファイルメニューの[既読ファイルに移す]ボタンがクリックされた時の処理
    // ******************************************************************************************
    public void onFileMenu_ReadDone(View v) {
        if (getTextView2() == null) {
            return;
        }

        try {
            MyApp.a.addToHistory(this, getHandler(), getCurrentFileName());
        } catch (Exception ignored) {
        }
    }

    // ******************************************************************************************
    //ファイルメニューの[上書き保存]ボタンがクリックされた時の処理
    // ******************************************************************************************
    public void onFileSave(View v) {
        try {
            if (getTextView2() == null) {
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

            final String prefix_folder_path = ConfigUtils.getParentPath(st);
            final String k = ConfigUtils.getFileName(st);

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
                    // The write runs on the background queue; only hideBars is sent back to the UI
                    // thread.
                    getBackgroundQueue(actViewText.this).post(do_apply);

                    return super.onConfirm(dialog, isChecked);
                }

                private void onSaved() {
                    try {
                        hideBars(actViewText.this);
                    } catch (Exception ignored) {
                    }
                }

                private void saveToFile(String k, boolean isChecked, String prefix_folder_path) {
                    boolean bResult = false;
                    try {
                        //チェックが無い場合は別名で保存する
                        if (isChecked != true) {
                            k = "" + ConfigUtils.getStringRes(getBaseContext(), R.string.txtFileBackupPrefix) + "_" + k;
                        }

                        final String returnText = ConfigUtils.joinPath(prefix_folder_path, k);

                        final TextBuffer textBuffer = getReaderView(actViewText.this).book;

                        // The modified flag is cleared only after the write reports success, so a
                        // failed save leaves the book marked as changed.
                        if (FileUtils.writeCharsFile(getBaseContext(),
                                returnText, textBuffer.chars, textBuffer.size())) {
                            bResult = true;
                            getReaderView(actViewText.this).setModified(false);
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
            new FuriExcludeDialog(this, true, new FuriExcludeDialog.Listener() {
                @Override
                public boolean onClose(boolean changed) {
                    if (changed) {
                        try {
                            // Cached furigana is cleared before relayout so the changed dictionary
                            // is used; the menu is refreshed even when there is no reader view.
                            if (getReaderView(actViewText.this) != null) {
                                getReaderView(actViewText.this).clearFurigana();
                                getReaderView(actViewText.this).relayout();
                            }
                            getMenuController(actViewText.this).refresh();
                        } catch (Exception ignored) {
                        }
                    }
                    return super.onClose(changed);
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
            new FuriNameDialog(this, true, new FuriNameDialog.Listener() {
                @Override
                public boolean onClose(boolean changed) {
                    if (changed) {
                        try {
                            if (getReaderView(actViewText.this) != null) {
                                getReaderView(actViewText.this).clearFurigana();
                                getReaderView(actViewText.this).relayout();
                            }
                            getMenuController(actViewText.this).refresh();
                        } catch (Exception ignored) {
                        }
                    }
                    return super.onClose(changed);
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
            boolean generate = !MyApp.a.isRubyGenerate();
            MyApp.a.setRubyGenerate(generate);
            MyApp.a.refreshSettings(getBaseContext());
            getMenuListener2().refresh();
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
                mouseBackAction = MyApp.a.getMouseBackAction();
            }
        } catch (Exception ignored) {
        }
        return super.onGenericMotionEvent(event);
    }

    //<editor-fold desc="Link">
    public void onGoLinkNext(View v) {
        // The link handler is set up before each navigation so the history always has one to use.
        setupLinkHandler();
        linkHistory.goNext(this);
    }

    public void onGoLinkPrev(View v) {
        setupLinkHandler();
        linkHistory.goPrev(this);
    }

    public void onHideLinkMenu(View v) {
        setupLinkHandler();
        linkHistory.hide(this);
    }
    //</editor-fold>

    // ******************************************************************************************
    //[履歴]リストがクリックされた時の処理
    // ******************************************************************************************
    public void onHistory_ListClick(View v) {
        try {
            new HistoryDialog(this, new ListDialog.Listener() {
                @Override
                public boolean onSelect(String path) {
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
            }).showList();
        } catch (Exception ignored) {
        }
    }

    public void onImageFileListClick(View v) {
        hideMenus();
        try {
            openImageList(getTextView2().getCurrentImage());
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
            keyResult = SkipState.NONE;
            if (event.getAction() == KeyEvent.ACTION_DOWN && getTextView2() != null) {
                // The command returned on key down is not used here; onKeyUp acts on the command
                // returned for ACTION_UP.
                getTextView2().handleKey(keyCode, event);
            }
            if (handleKeyDown(keyCode, event)) {
                return true;
            }
            if (keyResult == SkipState.OK) {
                return true;
            }
            if (BluetoothMediaKeys.onKeyDown(keyCode, event)) {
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
            if (getTextView2() != null) {
                getTextView2().keyRepeat = false;
                getTextView2().onKeyReleased();
            }
            SkipState result = keyResult;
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
            if (event.getAction() == KeyEvent.ACTION_UP && getTextView2() != null) {
                ActionCommand command = getTextView2().handleKey(keyCode, event);
                if (command != ActionCommand.NONE) {
                    if (command == ActionCommand.PAGE_PREV) {
                        setPageTurnMode(false, true);
                    } else if (command == ActionCommand.PAGE_NEXT) {
                        setPageTurnMode(true, true);
                    } else if (command == ActionCommand.TTS_PLAY_PAUSE) {
                        showAlertMessage(MessageCode.WM_TOUCH_TTS_PLAY_PAUSE);
                    } else if (command == ActionCommand.TTS_PLAY_STOP) {
                        showAlertMessage(MessageCode.WM_TOUCH_TTS_PLAY_STOP);
                    } else if (command == ActionCommand.VIEW_OPTION) {
                        showDialogMessage(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO, 0);
                    } else if (command == ActionCommand.AUTO_SCROLL) {
                        showAlertMessage(MessageCode.WM_TOUCH_AUTO_SCROLL);
                    } else if (command == ActionCommand.VIEW_CLOSE) {
                        showAlertMessage(MessageCode.WM_VIEW_CLOSE);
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
                    ExitPageMode mode = MyApp.a.getBackKeyMode();
                    if (mode == ExitPageMode.PAGE_LAST) {
                        //最終ページなら閉じる
                        if (getTextView2() != null) {
                            // The page index is zero-based, so adding 1 compares a page number
                            // with the count. With index 8 of 10, 9 < 10 keeps PAGE_LAST and the
                            // view jumps to the last page; with index 9, 10 >= 10 switches to
                            // CLOSE.
                            if (getTextView2().getInfo_Page() + 1 >= getTextView2().getInfo_PageMax()) {
                                mode = ExitPageMode.CLOSE;
                            }
                        } else {
                            mode = ExitPageMode.CLOSE;
                        }
                    } else if (mode == ExitPageMode.PAGE_LAST_FIRST) {
                        //先頭ページ以外なら閉じる
                        if (getTextView2() != null) {
                            // Worked example for this mode: page index 0 of 5 gives page 1, which
                            // is neither above 1 nor at least 5, so the mode stays PAGE_LAST_FIRST
                            // and the view jumps to page index 4 instead of closing. A one-page
                            // book closes because page 1 >= pageMax 1.
                            int page = getTextView2().getInfo_Page() + 1;
                            int pageMax = getTextView2().getInfo_PageMax();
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
                        if (getTextView2() != null && getTextView2().handleBack()) {
                            return true;
                        }
                        if (closePanels(true)) {
                            return true;
                        }
                        handleBackKey();
                    } else if (getTextView2() != null) {
                        getTextView2().setPage(getTextView2().getInfo_PageMax() - 1);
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
                getTextView2().stopScroll();
                getTextView2().startAutoScroll();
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
            if (getPopupPanel().getInputState() == 0) {
                showDialogMessage(MessageCode.WM_SHOW_KEYBOARD, 10);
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

            items.add(MyApp.a.getStringSafe(getBaseContext(), R.string.txt_Menu_Item_Exclude));
            items.add(MyApp.a.getStringSafe(getBaseContext(), R.string.txt_Menu_Item_Dic));
            items.add(MyApp.a.getStringSafe(getBaseContext(), R.string.txt_Menu_Item_Gen));

            //リスト表示
            ConfigUtils.showDialogList(v, items, new ConfigUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int index) {
                    // Index 1 opens the name dictionary and 2 the exclude dictionary; index 0 or
                    // any other value toggles ruby generation.
                    if (index == 1) {
                        onFuriPopup_DicName(v);
                    } else if (index == 2) {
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
        getSearchDialog().hide();
        MyApp.a.showDebugNotice(getBaseContext());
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
            MyApp.a.cancelMessage(MessageCode.WM_VIEW_CLOSE_ERROR.getCode(), new String[0]);
            MyApp.a.reloadSettings(getBaseContext());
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
                            getReaderView(actViewText.this).closeBook();
                            postDialogMessage(actViewText.this, MessageCode.WM_FILE_OPEN_REQ_AUTO_THREAD, 0, new String[]{path});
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
        ConfigUtils.hideKeyboardForView(getCurrentFocus());
        getSearchDialog().hide();
    }

    public void onOptionLinkMenu(View v) {
        try {
            BaseDialog dialog = new LinkOptionDialog(this);
            dialog.setOnDismissListener(di -> onMenuDismissed(v, di));
            dialog.showDialog();
        } catch (Exception ignored) {
        }
    }

    // ******************************************************************************************
    //[ページプレビュー]ボタンがクリックされた時の処理
    // ******************************************************************************************
    public void onPagePreviewClick(View v) {
        try {
            if (getTextView2() == null) {
                return;
            }
            //リーダーモードではプレビューを使わない
            if (MyApp.a.isReaderMode(getBaseContext())) {
                MyApp.a.setPagePreview(false);
                MyApp.a.refreshSettings(getBaseContext());
                setIconVisible((ImageView) findViewById(2131296659), false);
                MessageDispatcher.showResource(getBaseContext(), LogFilter.ERROR, 2131822439);
                hidePagePreview();
                return;
            }
            // The setting is toggled and refreshed first, so the icon and the ON/OFF message read
            // the new value.
            MyApp.a.setPagePreview(!MyApp.a.isPagePreview());
            MyApp.a.refreshSettings(getBaseContext());
            setIconVisible((ImageView) findViewById(2131296659), MyApp.a.isPagePreview());
            String stTitle = MyApp.a.getStringSafe(getBaseContext(), 2131822438) + " ";
            String stMessage = stTitle + (MyApp.a.isPagePreview() ? "ON" : "OFF");
            MessageDispatcher.showTextWithFlag(getBaseContext(), LogFilter.SYSTEM, stMessage, false);
            if (MyApp.a.isPagePreview()) {
                showPagePreview(getCurrentPage());
                getTextView2().invalidatePage();
            } else {
                hidePagePreview();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        try {
            initReader();
            MyApp.a.checkBannerDate(this);
            // Returning early still runs the finally block, so super.onPause is always called as
            // Android requires.
            if (!bookmarkStore2.consumePauseFlag()) {
                return;
            }
            m_Last_Action_Time = System.currentTimeMillis();
            MyApp.a.init(getBaseContext());
            try {
                // Banners are paused only when the activity is not finishing.
                if (!isFinishing()) {
                    fileInfo.pauseAll(getBaseContext());
                }
            } catch (Exception ignored) {
            }
            // TTS keeps running only when background playback is enabled and speech is active;
            // otherwise it is stopped on pause.
            if (!MyApp.a.isTtsBackground() || !MyApp.a.isTtsActive()) {
                stopTts();
            }
            try {
                if (getTextView2() != null && getTextView2().isAutoScrolling()) {
                    getTextView2().pauseAutoScroll();
                    updatePageState();
                }
            } catch (Exception ignored) {
            }
            //開いているファイルの位置を保存する
            if (MyApp.a.isSavePosition()) {
                FileRecord record = FileRecord.parse(MyApp.a.getOpenFile(this));
                // The position is stored only for a parsable record with a page above 0.
                if (record != null && record.getPage() > 0) {
                    openEpubEntry(record, record.getPage());
                    MyApp.a.saveHistory(getBaseContext());
                }
            }
            MyApp.a.onHostStop(getBaseContext());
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
            initReader();
            MyApp.a.init(getBaseContext());
            StorageHelper.ensureInitialized(getBaseContext());

            // The busy flag is set before window, brightness and screen settings are reapplied.
            MyApp.a.setBusy(true);

            MyApp.a.applyWindowSettings(this, rootLayout, false);

            SyncManager.clearSyncTimes();
            unregisterAll();
            MyApp.a.applyBrightness(this, viewMode);
            MyApp.a.initDefaults(getBaseContext());

            MyApp.a.applyScreenPolicy(this, rootLayout, screenWakeLock, viewMode, true, true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            initReader();
            ContextUtils.setPrimaryActivity(this);
            PendingMessageHolder.initLibrary(this);
            MyApp.a.checkBannerDate(this);

            // Returning early here still runs the finally block, so the theme check below happens
            // on every resume.
            if (bookmarkStore2.consumeFlagA() == false) {
                return;
            }

            if (m_Last_Action_Time > 0) {
                System.currentTimeMillis();
            }

            MyApp.a.init(getBaseContext());
            BookPreloader.prepare();

            MyApp.a.startDisplay(this, rootLayout, screenWakeLock);

            try {
                MessageDispatcher.init(getBaseContext(), viewType);

                setKeepScreenOn(false);

                MyApp.a.onHostStart(this);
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

            MyApp.a.applyScreenPolicy(this, rootLayout, screenWakeLock, viewMode, true, true);
            updateStatusBar();

            refreshBookmarks();

            unregisterAll();
            setupLinkHandler();

            imageStore.fastRedraw();
            try {
                boolean canUseReaderMode = MyApp.a.isReaderMode(this);
                if (getTextView2() != null) {
                    getTextView2().setReaderMode(canUseReaderMode);

                    // When the screen was off or TTS is playing, the page is reloaded; scrolling
                    // is stopped only when TTS is not playing.
                    if (getTextView2().isScreenOff() || m_Voice.isPlaying()) {
                        getTextView2().setScreenOff(false);

                        getTextView2().reloadPage();
                        if (m_Voice.isPlaying() == false) {
                            getTextView2().stopScroll();
                        }
                        getTextView2().updateLayout();

                        getTextView2().invalidatePage();
                    } else if (getTextView2().isRefreshNeeded()) {
                        getTextView2().stopScroll();
                        getTextView2().updateLayout();

                        getTextView2().invalidatePage();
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
                if (ThemeUtils.isThemeChanged(this, MyApp.a.dataHolder)) {
                    showDialogMessage(MessageCode.WM_OPTION_CHANGE_THEME_ALL, 200);
                }
            } else {
                this.close = false;
                showDialogMessage(MessageCode.WM_OPTION_CHANGE_THEME, 200);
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
                    if (CacheManager.currentProtocol == Protocol.GDRIVE) {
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
                    } else if (CacheManager.currentProtocol == Protocol.ONEDRIVE) {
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
}
