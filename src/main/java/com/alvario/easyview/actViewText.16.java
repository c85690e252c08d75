package com.alvario.easyview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import com.alvario.easyview.dialog.ActionDialog2;
import com.alvario.easyview.dialog.BaseBottomSheet;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.BottomSheetDialog;
import com.alvario.easyview.dialog.TitleListDialog;
import com.alvario.easyview.dialog.ViewOptionDialog;
import com.alvario.easyview.ezview.ResultPanel;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.service.ttsService;
import app.viewer.BookmarkManager;
import app.viewer.BusyCounter;
import app.viewer.CallStateMonitor;
import core.ContextHelper;
import core.FolderManager;
import app.viewer.MessageDispatcher;
import app.viewer.OneShotFlags;
import core.ReaderConfig;
import app.doc.Book;
import app.files.FileRecord;
import app.files.FileType;
import java.util.List;
import app.config.IntentLauncher;
import app.settings.DocumentLoader;
import app.settings.FileListView;
import panel.NavigationPanel;
import app.settings.ReaderSettingsPanel;
import app.settings.SettingsPanel;
import app.settings.ToolbarPanel;
import pen.gesture.PenGestureListener;
import pen.gesture.PenRemoteController;
import app.reader.settings.MessageCode;
import reader.MessageLevel;
import app.reader.settings.PageType;
import app.reader.settings.ReaderState;
import speech.SpeechListener;
import speech.SpeechState;
import speech.TtsManager;
import app.text.AttributeMap;
import app.text.KeyedList;
import app.text.TextBuffer;
import util.AppFolders;
import app.config.AppUtils;
import download.PausableTaskQueue;
import app.viewer.option.GestureSetting;
import viewer.TouchAction;
import app.viewer.option.VerticalAlign;
import app.viewer.option.ViewMode;

public class actViewText extends BaseActivity {
    public static boolean closeDialogsOnStop = true;
    public static long lastActionTime2;
    private ViewGroup rootLayout;
    private final ViewMode viewType = ViewMode.TEXT;
    private final PageType viewMode = PageType.TEXT;
    private final boolean autoScroll;
    private final boolean autoScroll2;
    private final List bookmarks;
    private final ReaderConfig readerConfig;
    private final PausableTaskQueue fontLoader;
    private final PausableTaskQueue bgLoader;
    private final TtsController ttsController;
    private final int colorIndex;
    private final int defaultFontSize;
    private final boolean keepScreenOn;
    private final int fontSize;
    private final ResultPanel resultPanel;
    private final int lineCount;
    private final AttributeMap attributes;
    private final List bookmarks2;
    private final TextBuffer textBuffer;
    private final String fileName;
    private final int initialPosition;
    private final OneShotFlags windowFlags;
    private final IntentLauncher bookmarkListLauncher;
    private final IntentLauncher dictionaryLauncher;
    private final IntentLauncher settingsLauncher;
    private final BookmarkManager bookmarkManager;
    protected boolean autoPageEnabled;
    private ToolbarPanel toolbarPanel;
    private int dragOffset;
    private final PowerManager.WakeLock screenWakeLock;
    private PowerManager.WakeLock pageWakeLock;
    private ViewGroup contentGroup;
    private int backgroundColor;
    private String filePath;
    private boolean isActive;
    private boolean busy;
    private TEzViewText textView;
    private final BroadcastReceiver screenReceiver;
    private String lastFileName;
    private ReaderState readerState;
    private boolean skipEnabled;
    private PenRemoteController penController;
    private PenGestureListener penListener;
    private NavigationPanel.NavigationController navigationController;
    private ReaderSettingsPanel.ReaderListener readerListener;
    private DocumentLoader.LoaderCallback loaderCallback;
    private FileListView.Callback fileListCallback;
    private boolean isPaused;
    private boolean closing;
    private TouchAction touchAction;
    private CallStateMonitor callStateMonitor;
    private boolean autoFlip;
    private long keyDownTime;
    private boolean autoScrolling;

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

            AppUtils.showStringDialog(anchorView, MyApp.app.getScreenOrientation(this.getBaseContext()), new AppUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int position) {
                    try {
                        // Orientation is stored, the config reloaded, then applied with the
                        // current view type; applying before the reload would use the old setting.
                        MyApp.app.setScreenOrientation(position);
                        MyApp.app.refreshConfig(actViewText.this.getBaseContext());
                        MyApp.app.applyOrientation(actViewText.this, actViewText.getReaderView(actViewText.this).getViewType());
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
                MyApp.app.passChecked = false;
                this.postMessage(MessageCode.WM_AUTH_FINGER_REQ);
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
                BaseDialog2.resetState();
                this.unregisterAll();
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
            this.unregisterAll();
            if (this.getTextView() == null) {
                return;
            }

            new TitleListDialog(this, this.getTextView().getTitles(), this.getCurrentFileName(), this.getTextView().pageIndex, this.getTextView().getIndexFor(-1), new TitleListDialog.ItemCallback() {
                @Override
                public boolean onItemChosen(String label, int pageIndex) {
                    try {
                        String filePath = actViewText.getCurrentFilePath(actViewText.this);
                        actViewText.showMessage(actViewText.this, filePath);
                        actViewText.getReaderView(actViewText.this).setPos(pageIndex);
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
                public androidx.appcompat.app.d_2 getActivity() {
                    return actViewText.getPlayerControl(actViewText.this).getActivity();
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
            // Returns before unregisterAll() when the menu is already open, so a second tap leaves
            // the open menu alone.
            if (this.getTextView() != null && this.getTextView().isMenuOpen()) {
                return;
            }

            this.unregisterAll();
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
            }, this.getNavigationController(), this.getSettingsListener(), this.getBackgroundListener(), this.getMenuListener(), this.getReaderListener(), this.getLoaderCallback())).show();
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
            if (!this.windowFlags.consume()) {
                return;
            }

            MyApp.app.applyScreenPolicy(this, this.contentGroup, this.screenWakeLock, this.viewMode, true, true);
            MyApp.app.applyLayout(this);

            try {
                if (this.getTextView() != null) {
                    this.getTextView().getTextInfo();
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
                this.postMessage(MessageCode.WM_TITLE_BAR_UPDATE_DATE);
            } catch (Exception ignored) {
            }
        }
    }

    public void onTtsStart() {
        try {
            this.ttsController.startSpeaking(this.getBaseContext());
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
            this.ttsController.resumeAfterStop(this.getBaseContext());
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
            this.ttsController.stopSpeaking(this.getBaseContext());
        } catch (Exception ignored) {
        }

        if (MyApp.app.isTtsAutoStart()) {
            try {
                this.ttsController.lastSpeakTime = 0L;
                this.resetTimers();
                this.updateBookmarkIcon();
                this.postMessage(MessageCode.WM_TITLE_BAR_UPDATE_DATE);
            } catch (Exception ignored) {
            }
        }
    }

    public class TtsController {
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
            this.savedIndex = -1;
            this.isPlaybackEnabled = false;
        }

        // Opens the next chapter or the next file in the folder so reading aloud can go on
        private boolean tryStartTtsFromSpine(Context context) {
            try {
                if (actViewText.getReaderView(actViewText.this) == null) {
                    return false;
                }

                if (!MyApp.app.isEpubTtsAll()) {
                    return false;
                }

                FileRecord record = FileRecord.parse(actViewText.getReaderView(actViewText.this).getFileName());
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
                    KeyedList spines = actViewText.getReaderView(actViewText.this).getSpineList();
                    if (spines != null && !spines.isEmpty()) {
                        int spineIdx = actViewText.getReaderView(actViewText.this).getChapterNo();
                        // Accepts chapter numbers from 1 up to size - 1; with 5 spine entries that
                        // is 1 to 4. Chapter 0 and numbers past the list fall through to the
                        // folder check.
                        if (spineIdx - 1 >= 0 && spineIdx < spines.size()) {
                            FileRecord nextRecord = actViewText.getReaderView(actViewText.this).getCurrentRecord(true);
                            if (nextRecord != null) {
                                // Speech is stopped before the open-and-speak message is sent 700
                                // ms later, so the old file is not still speaking when the new one
                                // opens.
                                this.stopSpeaking(context);
                                actViewText.sendMessage(actViewText.this, MessageCode.WM_FILE_OPEN_TTS_SPEAK_START, 700,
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
                        this.stopSpeaking(context);
                        actViewText.sendMessage(actViewText.this, MessageCode.WM_FILE_OPEN_TTS_SPEAK_START, 700,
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
                VerticalAlign pos = MyApp.app.getVerticalAlign();
                if (pos == VerticalAlign.TOP) {
                    actViewText.getReaderView(actViewText.this).scrollToLine(startIndex, false, false, false);
                } else if (pos == VerticalAlign.MID) {
                    int line = startIndex - actViewText.getReaderView(actViewText.this).getPageLine() / 2;
                    int topLine = line < 0 ? 0 : line;
                    actViewText.getReaderView(actViewText.this).scrollToLine(topLine, false, false, false);
                } else if (pos == VerticalAlign.BOTTOM) {
                    int line = endIndex - actViewText.getReaderView(actViewText.this).getPageLine() + 1;
                    int topLine = line < 0 ? 0 : line;
                    actViewText.getReaderView(actViewText.this).scrollToLine(topLine, false, false, false);
                } else if (startIndex < actViewText.getReaderView(actViewText.this).getRow() || endIndex
                        >= actViewText.getReaderView(actViewText.this).getRow() + actViewText.getReaderView(actViewText.this).getPageLine()) {
                    actViewText.getReaderView(actViewText.this)
                            .scrollToLine(actViewText.getReaderView(actViewText.this)
                            .lineToPage(actViewText.getReaderView(actViewText.this).getTTS().getSpeakStart(), false, false), false, false, false);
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
                TtsManager.isActive = false;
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
                MyApp.app.loadTtsSettings(actViewText.this.getBaseContext());
                if (!this.isEngineReady()) {
                    return;
                }

                // The current index is kept and persisted for this file before reloadTts(), which
                // may change speakIndex.
                this.savedIndex = this.speakIndex;
                MyApp.app.saveTtsOldPosition(actViewText.this.getBaseContext(), actViewText.getCurrentFilePath(actViewText.this), this.savedIndex);
                this.reloadTts(actViewText.this.getBaseContext());
                if (!AppFolders.isReady()) {
                    AppFolders.create(actViewText.this.getBaseContext());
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
                if (!AppFolders.isReady()) {
                    AppFolders.create(actViewText.this.getBaseContext());
                }

                if (this.engine != null && this.isEngineReady()) {
                    this.engine.stop(ContextHelper.appContext(actViewText.this.getBaseContext()));
                    this.releaseWakeLock();
                }

                actViewText.updatePageButtons(actViewText.this);
                // Cleared even when no engine is ready, so the shared flag never stays set after a
                // stop.
                TtsManager.isActive = false;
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
                if (!AppFolders.isReady()) {
                    AppFolders.create(actViewText.this.getBaseContext());
                }

                actViewText.getReaderView(actViewText.this).setBackEnabled(false);
                // An empty TTS language falls back to the app language.
                if (MyApp.app.getTtsLang().isEmpty()) {
                    MyApp.app.setTtsLang(MyApp.app.getLanguage());
                }

                MyApp.app.refreshConfig(actViewText.this.getBaseContext());
                if (this.engine != null && this.isEngineReady()) {
                    // The engine is stopped before language, rate, pitch and volume are set again,
                    // then speech restarts through TTS_SPEAK_START after 200 ms.
                    this.engine.stop(ContextHelper.appContext(actViewText.this.getBaseContext()));

                    try {
                        this.engine.setLanguage(ContextHelper.appContext(actViewText.this.getBaseContext()), MyApp.app.getTtsLang(), false);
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
                this.refreshReadingPosition(actViewText.getReaderView(actViewText.this).lineToPage(actViewText.getReaderView(actViewText.this).getTTS().getSpeakStart(), false, false),
                        actViewText.getReaderView(actViewText.this).lineToPage(actViewText.getReaderView(actViewText.this).getTTS().getSpeakEnd(), false, false),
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
                actViewText.getReaderView(actViewText.this).restartTimers();
                actViewText.getReaderView(actViewText.this).refreshPageState();
                actViewText.getReaderView(actViewText.this).onTtsSkipped();
                actViewText.getReaderView(actViewText.this).onTtsPrevious();
                actViewText.getReaderView(actViewText.this).setBlockInfo_TTS(false);
                actViewText.getReaderView(actViewText.this).pendingLine = -1;
                actViewText.getReaderView(actViewText.this).redrawPage(true, false);
            } catch (Exception ignored) {
            }
        }

        public void stopAndReset(Context context) {
            try {
                this.isScrolling = false;
                // The message is shown only when speech had started, and before the engine is
                // stopped.
                if (this.isStarted()) {
                    MessageDispatcher.showResourceMessage(context, MessageLevel.NORMAL, 2131821835, false);
                }

                // The engine is stopped, released, then reloaded, so later calls find a fresh
                // engine.
                this.stopEngine();
                this.releaseEngine();
                this.reloadTts(context);
                actViewText.getReaderView(actViewText.this).setBackEnabled(true);
                this.setPlaybackEnabled(false);
                TtsManager.isActive = false;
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
                    actViewText.refreshLayout(actViewText.this);
                    actViewText.updateNavIcon(actViewText.this, false);
                }

                actViewText.refreshStatus(actViewText.this);
            } catch (Exception ignored) {
            }
        }
    }
}
