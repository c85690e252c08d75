package com.alvario.easyview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.PowerManager;
import android.view.ViewGroup;
import app.text.AttributeMap;
import app.text.TextBuffer;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.ezview.ResultPanel;
import com.alvario.easyview.ezview.TEzViewText;
import app.viewer.option.Command;
import app.viewer.option.GestureSetting;
import app.viewer.option.ViewMode;
import app.viewer.BannerAdManager;
import app.viewer.BookmarkManager;
import app.viewer.CallStateMonitor;
import core.ContextResolver;
import app.viewer.MessageDispatcher;
import app.viewer.NavigationHistory;
import app.viewer.OneShotFlags;
import decoder.SvgDecoder;
import document.DocumentInfo;
import java.util.List;
import app.settings.DocumentLoader;
import app.settings.EffectsPanel;
import app.settings.FileListView;
import panel.MenuPanel;
import app.settings.ReaderSettingsPanel;
import app.settings.ToolbarPanel;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import setting.SplitMode;
import speech.SpeechListener;
import speech.SpeechState;
import speech.TtsManager;
import download.PausableTaskQueue;
import download.ThreadUtil;
import app.config.ActivityTracker;
import app.config.ErrorCodeHolder;
import app.config.IntentLauncher;
import app.config.StorageHelper;

public class actViewText extends BaseActivity {
    private final ViewMode viewMode = ViewMode.TEXT;
    private final PageType pageType = PageType.TEXT;
    private final boolean startupFlag;
    private final boolean restoreFlag;
    private final List itemList;
    private final NavigationHistory navigationHistory;
    private final IntentLauncher intentLauncher;
    private final IntentLauncher secondaryLauncher;
    private final TtsController ttsController;
    private final int initialMode;
    private final int initialOption;
    private final boolean initialState;
    private final int initialIndex;
    private final ResultPanel resultPanel;
    private final BookmarkManager bookmarkManager;
    private final int screenSetting;
    private final AttributeMap attributeMap;
    private final List entryList;
    private final TextBuffer textBuffer;
    private final String extraText;
    private final int extraValue;
    private final CallStateMonitor callStateMonitor;
    private final PausableTaskQueue taskQueue;
    private final PausableTaskQueue loadQueue;
    private final PausableTaskQueue saveQueue;
    private final BannerAdManager bannerAdManager;
    protected boolean ttsEnabled;
    private ReaderSettingsPanel readerSettingsPanel;
    private final PowerManager.WakeLock screenWakeLock;
    private PowerManager.WakeLock activeWakeLock;
    private ViewGroup contentView;
    private int currentIndex;
    private String filePath;
    private boolean autoScroll;
    private boolean ttsActive;
    private TEzViewText readerView;
    private final BroadcastReceiver receiver;
    private int savedPage;
    private int savedOffset;
    private long lastTime;
    private String lastText;
    private SplitMode splitMode;
    private String lastPath;
    private DocumentInfo documentInfo;
    private DocumentLoader.Callback documentCallback;
    private EffectsPanel.Callback effectsCallback;
    private ToolbarPanel.Callback toolbarCallback;
    private MenuPanel.Callback menuCallback;
    private FileListView.Callback fileListCallback;
    private boolean panelVisible;
    private ViewGroup panelView;
    private boolean panelPending;
    private OneShotFlags oneShotFlags;
    private PdfViewDialog pdfDialog;
    private boolean dialogShown;
    private boolean pageChanged;
    private int pageState;
    private boolean loadingDone;

    // Drives the text-to-speech reading of the open text.
    public class TtsController {
        private boolean canSpeak;
        public boolean isPlaybackEnabled;

        private final int sessionId;
        private final PageType modeType;

        private final GestureSetting gestureSetting;

        private SpeechListener callback;
        private TtsManager engine;
        private PowerManager.WakeLock wakeLock;

        public int speakIndex;
        public int chunkStartIndex;
        public int resumeIndex;
        public long lastSpeakTime;

        private boolean isRunning;

        private boolean isLooping;

        /**
         * Reads one chunk and moves speakIndex past it. The finally block runs on every path,
         * including the early returns and swallowed exceptions, so page info, sleep handling and
         * the playback refresh always follow a call.
         */
        public void speakNext(Context context) {
            try {
                MyApp.controller.prepareTts(context);

                if (!isPlaying()) {
                    sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                    return;
                }

                if (!isEngineReady()) {
                    sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                    return;
                }

                // With auto scroll on, it is switched off and reading continues from the
                // auto-scroll count instead of the stored speakIndex.
                if (isAutoScroll(actViewText.this)) {
                    setTtsActive(actViewText.this, false);
                    speakIndex = getAutoScrollCount(actViewText.this);
                }

                String speakText = getReaderView(actViewText.this).getSpeakText(speakIndex);

                // Retry path: lastSpeakTime is cleared to 0 whatever the result. It is written
                // back only when the retry succeeds and the saved time is still later than now.
                // updateHeaderLabels runs before that write-back, so it receives 0.
                if (getReaderView(actViewText.this).getTTS_error()) {
                    long savedLastSpeakTime = getSettings(actViewText.this).lastSpeakTime;
                    boolean retryResult = tryStartTtsFromSpine(context);
                    getSettings(actViewText.this).lastSpeakTime = 0;
                    if (retryResult) {
                        if (savedLastSpeakTime > 0 && savedLastSpeakTime > System.currentTimeMillis()) {
                            refreshText(actViewText.this);
                            MyApp.controller.updateHeaderLabels(actViewText.this, getSettings(actViewText.this).lastSpeakTime);
                            getSettings(actViewText.this).lastSpeakTime = savedLastSpeakTime;
                        }
                    } else {
                        // If shouldRetry holds, this returns early; otherwise control falls
                        // through to the same refreshLayout below. The layout is refreshed on both
                        // paths.
                        sendTtsAction(MessageCode.TTS_SPEAK_STOP);
                        if (shouldRetry(actViewText.this)) {
                            refreshLayout(actViewText.this);
                            return;
                        }
                    }
                } else {
                    // Both indices are set to the start of the chunk about to be spoken.
                    // applyVoice then stores that start before speech begins, so a stop mid-chunk
                    // resumes at its start.
                    speakIndex = getReaderView(actViewText.this).getTTS().getStartIndex();
                    chunkStartIndex = getReaderView(actViewText.this).getTTS().getStartIndex();

                    applyVoice(context, speakIndex);

                    startSpeaking(speakText);

                    // Scrolling is best effort; a failure here must not stop the chunk that is
                    // already speaking.
                    try {
                        int startPos = getReaderView(actViewText.this).toPosition(getReaderView(actViewText.this).getTTS().getStartIndex(), false, false);
                        int endPos = getReaderView(actViewText.this).toPosition(getReaderView(actViewText.this).getTTS().getEndIndex(), false, false);
                        scrollToRange(startPos, endPos);
                    } catch (Exception e) { }
                    try {
                        // StorageHelper is initialized before SvgDecoder.create, and a null
                        // decoder skips the page update.
                        if (speakIndex >= 0) {
                            if (!StorageHelper.isReady()) {
                                StorageHelper.ensureInitialized(context);
                            }

                            SvgDecoder parserHelper = SvgDecoder.create(getCurrentFilePath(actViewText.this));
                            if (parserHelper != null) {
                                int currentPage = getReaderView(actViewText.this).indexToPage(speakIndex);
                                parserHelper.setPage(getReaderView(actViewText.this).pageToData(currentPage));

                                int totalPages = parserHelper.getPageCount();
                                evaluateF2(actViewText.this, parserHelper, totalPages);
                            }
                        }
                    } catch (Exception e) { }

                    try {
                        // speakIndex moves to the chunk end and that end is saved. The next call
                        // passes it to getSpeakText at the top of this method.
                        speakIndex = getReaderView(actViewText.this).getTTS().getEndIndex();
                        applyVoice(context, speakIndex);
                    } catch (Exception e) { }
                }
                refreshLayout(actViewText.this);
            } catch (Exception e) {
            } finally {
                sendEvent(actViewText.this, MessageCode.WM_VIEW_CHANGE_PAGE_INFO, new String[0]);
                MyApp.controller.handleSleep(actViewText.this, getContentView(actViewText.this), getWakeLock(actViewText.this), true);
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
                        engine.pause(ContextResolver.resolve(context));
                    }
                } catch (Exception e) { }

                TtsManager.setState(SpeechState.PAUSE);
                setEngineActive(false);
                refreshStatus(actViewText.this);

                refreshLayout(actViewText.this);
            } catch (Exception e) { }
        }

        /**
         * When playback is not enabled, this resets to ENABLED instead of resuming.
         */
        public void resumePlayback(Context context) {
            try {
                MyApp.controller.prepareTts(context);
                if (!isPlaying()) {
                    stopSpeaking();
                    TtsManager.setState(SpeechState.ENABLED);
                    refreshStatus(actViewText.this);
                } else {
                    MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821833, false);
                    TtsManager.setState(SpeechState.PLAY);
                    refreshStatus(actViewText.this);

                    try {
                        if (checkSpeakState(actViewText.this)) {
                            resumeFromCurrentPosition();
                        }
                    } catch (Exception e) { }

                    // Resume offset lookup, in order: resumeIndex (0 counts as unset), the stored
                    // old position (-1 if absent), the saved path through loadText, then the chunk
                    // start. For example, resumeIndex 0 with nothing stored gives -1, so loadText
                    // is tried next.
                    if (resumeIndex <= 0) {
                        resumeIndex = MyApp.controller.loadTtsOldPos(actViewText.this.getBaseContext(), getCurrentFilePath(actViewText.this), -1L);
                    }

                    speakIndex = resumeIndex;
                    if (speakIndex < 0) {
                        loadText(context, getCurrentFilePath(actViewText.this), false);
                    }

                    if (speakIndex < 0) {
                        speakIndex = getReaderView(actViewText.this).getTTS().getStartIndex();
                    }
                    getReaderView(actViewText.this).getTTS().setPosition(speakIndex);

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
                stopSpeaking();
                getReaderView(actViewText.this).setSpeaking(false);
                setPlaybackEnabled(false);
                TtsManager.ready = false;
                speakIndex = -1;
                updatePageButtons(actViewText.this);

                TtsManager.setState(SpeechState.ENABLED);
                refreshStatus(actViewText.this);

                try {
                    getReaderView(actViewText.this).sendCommand(Command.CMD_REDRAW);
                } catch (Exception e) { }
                refreshLayout(actViewText.this);

                speakIndex = -1;
                resetState(context);
                // The post-stop refresh and nav icon update are skipped while the reader is still
                // loading.
                if (!isReaderLoading()) {
                    refreshAfterTtsStop(actViewText.this);
                    updateNavIcon(actViewText.this, false);
                }
                refreshStatus2(actViewText.this);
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
                MyApp.controller.prepareTts(context);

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

                refreshStatus(actViewText.this);
                refreshStatus2(actViewText.this);

                getReaderView(actViewText.this).setSpeaking(false);
                // loadText replaces speakIndex with the position saved for this file, possibly -1.
                loadText(context, getCurrentFilePath(actViewText.this), false);
                startTtsForActivity(actViewText.this);
                dispatchAction(MessageCode.TTS_SPEAK_DONE, delayTime);
            } catch (Exception e) { }
            finally {
                MyApp.controller.handleSleep(actViewText.this, getContentView(actViewText.this), getWakeLock(actViewText.this), true);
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
                refreshStatus(actViewText.this);
                resetState(getBaseContext());
                if (engine != null) {
                    engine.destroy(ContextResolver.resolve(getBaseContext()));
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
                refreshStatus(actViewText.this);
                resetState(getBaseContext());
                if (engine != null) {
                    engine.release(ContextResolver.resolve(getBaseContext()));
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
                                MyApp.controller.setTtsLanguage(MyApp.controller.getLanguage());
                            }

                            MyApp.controller.prepareTtsFiles(getBaseContext());

                            // An error is reported only when the engine is ready and applyLanguage
                            // fails. A not-ready engine or an exception still sends
                            // TTS_SPEAK_START.
                            if (TtsController.this.isEngineReady() && !getEngine(TtsController.this).applyLanguage(ContextResolver.resolve(getBaseContext()), MyApp.controller.getTtsLanguage(), isStartedFlag(TtsController.this))) {
                                MyApp.controller.showMessageNow(actViewText.this, MessageCode.MSG_ERROR);
                                sendTtsAction(MessageCode.TTS_SPEAK_ERROR);
                            } else {
                                sendTtsAction(MessageCode.TTS_SPEAK_START);
                            }
                        } catch (Exception e) {
                            sendTtsAction(MessageCode.TTS_SPEAK_START);
                        } finally {
                            MyApp.controller.holdDisplay(actViewText.this, getContentView(actViewText.this), getWakeLock(actViewText.this));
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
                            MyApp.controller.holdDisplay(actViewText.this, getContentView(actViewText.this), getWakeLock(actViewText.this));
                        }
                    }

                    @Override
                    public void onReady(boolean isSuccess) {
                        try {
                            super.onReady(isSuccess);
                            // TTS counts as enabled only when it is on and its button is visible.
                            actViewText.this.ttsEnabled = MyApp.controller.isTtsOn() && MyApp.controller.isTtsButtonVisible();
                            setLoopingFlag(TtsController.this, false);
                            setFinishingFlag(TtsController.this, false);
                            resetState(actViewText.this.getBaseContext());
                            updatePageButtons(actViewText.this);

                            if (!ActivityTracker.isViewingText()) {
                                return;
                            }

                            refreshReaderState(actViewText.this);
                            updateSidePanel(actViewText.this);

                            if (getReaderView(actViewText.this) != null) {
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
                            if (getReaderView(actViewText.this) != null) {
                                getReaderView(actViewText.this).setPagingEnabled(false);
                                getReaderView(actViewText.this).refreshPage();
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

            if (getReaderView(actViewText.this) == null) {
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
                    refreshLayout2(actViewText.this);
                } catch (Exception e) { }

                isTtsActive(actViewText.this);

                // Length and volume settings are pushed to TtsManager before the listener is set
                // up and speech resumes.
                TtsManager.setMaxLength(MyApp.controller.getTtsDelay());
                TtsManager.setVolume(MyApp.controller.getTtsTextSize());

                engine.setupListener(ContextResolver.resolve(context));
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
                speakIndex = MyApp.controller.loadTtsPath(context, filePath, delay);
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
                MyApp.controller.saveTtsPosition(context, getReaderView(actViewText.this), startOffset);
            } catch (Exception e) { }
        }
    }
}
