package com.alvario.easyview;

import app.viewer.option.Command;
import app.viewer.option.PauseMark;
import app.viewer.option.TouchAction2;
import app.viewer.option.TouchGesture;
import app.viewer.option.ViewMode;
import app.viewer.option.ViewState;

import pen.gesture.PenGestureDetector;
import pen.gesture.PenGestureListener;

import app.settings.DocumentLoader;
import app.settings.EffectsPanel;
import app.settings.FileListView;
import app.settings.ReaderSettingsPanel;
import app.settings.SidePanel;
import app.settings.ToolbarPanel;
import app.files.FileRecord;
import app.files.FileType;

import app.image.BitmapUtils;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import com.alvario.easyview.dialog.BaseListDialog;
import com.alvario.easyview.dialog.BookmarkTab;
import com.alvario.easyview.dialog.InputDialog3;
import com.alvario.easyview.dialog.LineSettingDialog;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.dialog.SpeechSettingsDialog;
import com.alvario.easyview.dialog.TextEditDialog;
import com.alvario.easyview.ezview.ResultPanel;

import java.util.List;

import download.PausableTaskQueue;
import speech.TtsManager;

import app.config.AppUtils;
import app.config.ActivityTracker;
import app.config.ClickDirection;
import app.config.ContextUtils;
import app.config.IntentLauncher;
import app.config.InputSource;
import app.config.StorageHelper;
import app.config.TouchEdges;

import app.ftp.CacheManager;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.reader.settings.ContentType;
import app.reader.settings.InputGesture;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import textutil.TextUtils2;
import tts.text.TextSplitMode;

import app.viewer.AppController;
import app.viewer.BookPreloader;
import app.viewer.BookmarkManager;
import app.viewer.CallStateMonitor;
import app.viewer.ConnectCounter;
import core.DialogHelper;
import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.FontInit;
import app.viewer.KeyBindings;
import app.viewer.MessageDispatcher;
import app.viewer.NavigationHistory;
import app.viewer.OneShotFlags;
import app.viewer.PagePrefetcher;
import app.viewer.PendingMessageHolder;
import app.viewer.SyncManager;
import core.TtsHelper;

public class actViewText extends BaseActivity {
    /**
     * Counts live instances across the process. It is incremented in onCreate and decremented,
     * with a floor of zero, in onDestroy.
     */
    public static int instanceCount;
    public static long startTime;
    /**
     * This is cleared while the speech dialog is hidden and set again when it is shown and on
     * create.
     */
    public static boolean uiRefreshEnabled = true;
    private static String lastValue = "";
    private final ViewMode viewMode = ViewMode.TEXT;
    private final PageType pageType = PageType.TEXT;
    private final boolean primaryFlag;
    private final boolean secondaryFlag;
    private final List entries;
    private final IntentLauncher intentLauncher;
    private final TtsController ttsController;
    private final int pageStep;
    private final int scaleMode;
    private final boolean useCache;
    private final int initialOffset;
    private final ResultPanel resultPanel;
    private final NavigationHistory navigationHistory;
    private final int timeoutSeconds;
    private final TextBuffer textBuffer;
    private final List items;
    private final AttributeMap attributes;
    private final String label;
    private final int defaultIndex;
    private final OneShotFlags oneShotFlags;
    private final PausableTaskQueue taskQueue;
    private final PausableTaskQueue bgLoader;
    private final BookmarkManager bookmarkManager;
    protected boolean ttsControlVisible;
    private ToolbarPanel toolbarPanel;
    private int delayMs;
    private final PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock screenLock;
    private ViewGroup rootLayout;
    private int searchPos;
    private String searchKeyword;

    private boolean searching;
    private boolean searchForward;

    private final BroadcastReceiver receiver;

    private String pendingMessage;
    private PenGestureDetector penGestureDetector;
    private PenGestureListener penGestureListener;
    private FileListView.ItemListener fileListListener;
    private EffectsPanel.Callback effectsCallback;
    private DocumentLoader.Callback loaderCallback;
    private SidePanel.Listener sidePanelListener;
    private ReaderSettingsPanel.Listener settingsPanelListener;
    private boolean loaded;

    private boolean backKeyPressed;
    private TouchAction2 touchAction;

    private int selectedLine;
    private CallStateMonitor callStateMonitor;
    private PdfViewDialog pdfViewDialog;

    private boolean optionShown;
    private KeyBindings keyBindings;

    private int lastKeyCode;
    private boolean closeRequested;

    public void btnQuickMenu_TTS_OptionClick(View v) {
        try {
            final String engineName = TtsManager.engineName;

            new SpeechSettingsDialog(actViewText.this, false, new SpeechSettingsDialog.SettingsListener() {

                // Only a set flag is applied, and it is always applied with false.
                private void applyFlagIfSet(boolean flag) {
                    if (flag) {
                        applyFlag(actViewText.this, false);
                    }
                }

                public IntentLauncher getTtsChecker() {
                    return getListState(actViewText.this);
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
                        refreshLayout3(actViewText.this);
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
                        refreshLayout3(actViewText.this);
                    } catch (Exception e) {
                    }
                    return super.onPlaybackOptionChanged(dlg, flag);
                }

                public boolean onSpeedValueChanged(int value) {
                    try {
                        getSettings(actViewText.this).setSpeechPitch(value);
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
                        getSettings(actViewText.this).setSpeechRate(volume);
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
                            TtsController.getEngine(getSettings(actViewText.this)).setLanguage(TtsHelper.resolveAppContext(getBaseContext()));

                            // This language call has its own try block, so a failure here still
                            // lets pitch and rate be set.
                            try {
                                TtsController.getEngine(getSettings(actViewText.this)).setLanguage(TtsHelper.resolveAppContext(getBaseContext()), MyApp.app.getTtsLang(), false);
                            } catch (Exception e) {
                            }

                            try {
                                TtsController.getEngine(getSettings(actViewText.this)).setPitch(MyApp.app.getTtsPitch());
                                TtsController.getEngine(getSettings(actViewText.this)).setSpeechRate(MyApp.app.getTtsSpeed());
                            } catch (Exception e) {
                            }

                            getSettings(actViewText.this).applyVolume();
                            actViewText.this.sendActionDelayed(MessageCode.TTS_SPEAK_START, 200);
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
            if (getTextView2() == null) {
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
            getPopupPanel().invalidateView();
        } catch (Exception e) {
        }

    }

    public void btnTextFindType_AllClick(View v) {
        try {
            AlertDialog.Builder builder = DialogHelper.createBuilder(this);
            final actViewText self = actViewText.this;

            builder.w(R.string.txt_search_in_page)
                    .r(self.getThemeResId2(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            self.onNegativeClick(dialog, which);
                        }
                    })
                    .k(self.getThemeResId(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            self.onPositiveClick(dialog, which);
                        }
                    });

            DialogHelper.showDialog(getBaseContext(), builder);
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
            if (getTextView2() == null) {
                return false;
            }

            if ((lastPath != null) && (!lastPath.isEmpty())) {
                getTextView2().setRootHandler(getHandler());
                TextUtils2.initialize(getBaseContext());

                if (ttsController.isPlaying()) {
                    sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                }

                getTextView2().cancelLoading();
                getTextView2().cancelLoading();
                bgLoader.clearTasks();
                // Cancelling may not finish at once. While the view still reports loading or busy,
                // this returns false and posts nothing, so two loads never run against the same
                // view.
                if (getTextView2().isLoading()) {
                    return false;
                }

                if (getTextView2().isBusy()) {
                    return false;
                }

                // True is returned only once the load is posted to the background queue. If
                // posting throws, a redraw is sent so the view leaves the progress state shown
                // just above.
                try {
                    showAlertMessage(MessageCode.WM_MSG_PROGRESS_DELAY);
                    bgLoader.post(new Runnable() {
                        public void run() {
                            loadPageAsync(lastPath, lastPage);
                        }
                    });
                    return true;
                } catch (Exception e) {
                    getTextView2().sendCommand(Command.CMD_REDRAW_OPEN);
                }

            }
        } catch (Exception e) {
        }

        return false;
    }

    public void showEditDialog(View v, String selectedText, final int start, final int end) {
        try {
            final boolean editable = FileType.isEditable(getCurrentFileName());
            String desc = getTextView2().getDescription(selectedLine);

            TextEditDialog dlg = new TextEditDialog(this, getTextView2(), desc, selectedText, editable, new TextEditDialog.TextEditListener() {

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
                        textViewOf(actViewText.this).textData.replaceRange(start, end, text);
                        textViewOf(actViewText.this).setModified(true);
                        hideBars(actViewText.this);
                        textViewOf(actViewText.this).clearSelection(false);
                        textViewOf(actViewText.this).reflow();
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
                findText = getTextView2().getSelectedText(false, false);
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
                            count = textViewOf(actViewText.this).textData.replaceAll(0, find, replace, true, false);
                        } else {
                            count = textViewOf(actViewText.this).textData.replaceFrom(startOffset, find, replace, true, false);
                        }

                        // The modified state and the count message are set only when something was
                        // replaced. Selection, layout and position are refreshed either way.
                        if (count > 0) {
                            textViewOf(actViewText.this).setModified(true);
                            hideBars(actViewText.this);
                            String msg = "[" + count + "] replaced";
                            MessageDispatcher.showTextWithFlag(getBaseContext(), LogFilter.NORMAL, msg, false);
                        }

                        textViewOf(actViewText.this).clearSelection(false);
                        textViewOf(actViewText.this).reflow();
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
            if ((searchForward != forward) || searchKeyword.isEmpty() || (!searchKeyword.equals(key))) {
                searchForward = forward;
                searchKeyword = key;
                searchPos = -1;
            }

            // A negative position means the search has no anchor. It is re-anchored at the offset
            // of the current row, and old highlights and results are cleared so they never mix
            // with the new keyword.
            if (searchPos < 0) {
                prepareLoad();
                searchPos = getTextView2().getLineOffset(getTextView2().getRow());
                getTextView2().clearHighlight();
                getPopupPanel().setKeyword(searchKeyword);
                getPopupPanel().clearResults();
                getPopupPanel().invalidateView();
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean handleViewTouch(View view, MotionEvent event, InputSource source, ClickDirection direction,
                                   TouchGesture touchGesture, boolean longPressed) {
        if (view == null) {
            return false;
        }

        try {
            // Only a left click can open the view option. Other directions fall through to other
            // handlers.
            if (direction != ClickDirection.LEFT) {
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

            showDialogMessage(MessageCode.WM_TOUCH_VIEW_OPTION, 0);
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

            ConnectCounter.unregister(getApplicationContext(), receiver);
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }

    }

    public void onBookmarkDel(View v) {
        bookmarkManager.showRemoveDialog(this, new BookmarkManager.ActionListener() {
            public boolean onBookmarkSelected(String filePath) {
                try {
                    FileRecord fr = FileRecord.parse(filePath);
                    // Choosing a bookmark moves the view to its first page before default handling
                    // runs.
                    if (fr != null) {
                        textViewOf(actViewText.this).setPos(fr.getMinPage());
                    }
                } catch (Exception e) {
                }
                return super.onBookmarkSelected(filePath);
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
                        setStatusText(actViewText.this, getCurrentFilePath(actViewText.this));

                        // An empty choice leaves the current file open and only refreshes the
                        // status text.
                        if (value.isEmpty()) {
                            return false;
                        }

                        // Reading is stopped and old results are cleared before the new path
                        // opens.
                        getSettings(actViewText.this).forceStop();
                        getRecentList(actViewText.this).clearResults();
                        String path = MyApp.app.resolveFilePath(actViewText.this.getBaseContext(), value);
                        String cp = getCurrentFilePath(actViewText.this);
                        showMessage(actViewText.this, cp);
                        SyncManager.skipPrompt = true;

                        FileBrowser.getCache().openPath(actViewText.this, getHandler(actViewText.this), new CacheManager.CancelSignal() {
                        }, path, ContentType.AUTO, true);
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onClosed() {
                    setStatusText(actViewText.this, getCurrentFilePath(actViewText.this));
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
            handleBackKey2();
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

        instanceCount++;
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
            MyApp.app.initApp2(this);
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
        MyApp.app.getOrCreateViewer(this);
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
        setResult(0);

        // When the app is not enabled, the view closes with an error after 100 ms and no file is
        // opened.
        if (!MyApp.app.isEnabledFlag()) {
            showDialogMessage(MessageCode.WM_VIEW_CLOSE_ERROR, 100);
            return;
        }

        // restore the last opened file from the saved state, if any
        String lastPath = "";
        String inst = "";
        if (savedInstanceState != null) {
            try {
                inst = savedInstanceState.getString("LAST_FILE", "");
                try {
                    if (inst != null && inst.isEmpty()) {
                        String rr = MyApp.app.pickNewerVersion(getBaseContext(), inst);
                        if (rr != null) {
                            String dd = MyApp.app.getDictionaryName(this);
                            if (!dd.isEmpty()) {
                                inst = dd;
                            }
                        }
                        getTextView2().ttsStartRequested = savedInstanceState.getBoolean("TTS_START");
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
                    getTextView2().ttsStartRequested = true;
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

                    sendMessage(actViewText.this, MessageCode.WM_FILE_OPEN_REQ_AUTO_THREAD, 0, new String[]{path});
                    return;
                } catch (Exception e) {
                }

                this.onError();
            }

            public void onError() {
                // The view is closed with an error only when no file is ready.
                if (checkFileReady(actViewText.this)) {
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
            instanceCount--;
            // The count is clamped so that an unmatched destroy cannot drive the shared count
            // below zero.
            if (instanceCount < 0) {
                instanceCount = 0;
            }

            ActivityTracker.onPausedHook(this);
            onFinishCleanup();
        } finally {
            FileBrowser.release(ViewMode.TEXT);
            super.onDestroy();
        }
    }

    public void onFileConvert(View view) {
        try {
            if (getTextView2() == null) {
                return;
            }
            getTextView2().convertFile(getCurrentFileName());
        } catch (Exception e) {
        }

    }

    public void onFileListClick(View v) {
        showFileChooser(false);
    }

    public void onFileMenu_Close(View v) {
        setBottomBarVisible(false);
    }
}
