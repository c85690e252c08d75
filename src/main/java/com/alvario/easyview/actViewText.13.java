package com.alvario.easyview;
import app.viewer.option.DisplayCondition;
import app.viewer.option.ScrollUnit;
import app.viewer.option.ViewMode;

import app.settings.EffectsPanel;
import app.settings.FileListView;
import app.settings.PreviewPanel;
import app.settings.ReaderSettingsPanel;
import app.files.FileRecord;
import app.files.FileType;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import com.alvario.easyview.dialog.SwitchOptionDialog;
import com.alvario.easyview.dialog.ContentListDialog;
import com.alvario.easyview.dialog.FontSettingsDialog;
import java.util.List;

import download.PausableTaskQueue;
import download.ThreadUtil;

import config.ConfigUtils;
import app.config.IntentLauncher;

import app.viewer.AppController;
import app.viewer.MessageDispatcher;
import app.viewer.OneShotFlags;
import app.text.TextBuffer;
import viewer.TtsService;

import app.reader.settings.ContentType;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import scroll.AutoScrollSettings;
import state.ViewerState;
import ui.ContextHelper;

/**
 * Text reader activity that handles the table of contents, paging, auto scroll and TTS button
 * actions; almost every handler swallows its exceptions so a failure leaves the screen as it was.
 */
public class actViewText extends BaseActivity {
    private final ViewMode viewType = ViewMode.TEXT;
    private final PageType viewMode = PageType.TEXT;
    private final boolean autoScroll;
    private final boolean keepScreenOn;
    private final List bookmarks;
    private final OneShotFlags bookmarkStore2;
    private final IntentLauncher dictionary;
    private final TtsController ttsController;
    private final int fontSize;
    private final ViewerState viewerState;
    private final List bookmarks2;
    private final String fileName;
    private final TextBuffer bookPosition;
    private final PausableTaskQueue fontLoader;
    private final PausableTaskQueue autoScrollTimer2;
    private EffectsPanel effectsPanel;
    private final PowerManager.WakeLock screenWakeLock;
    private boolean closing;
    private final BroadcastReceiver screenReceiver;
    private String bookPath;
    private PreviewPanel.AbstractChangeListener fileEntry;
    private ReaderSettingsPanel.Listener bookState;
    private FileListView bookmarkStore;
    private boolean isPaused;
    private boolean autoScroll3;
    private int retryCount;

    public void showFileChooser(boolean showStats) {
        try {
            this.handleBackKey2();
            // No dialog is shown when there is no text view.
            if (this.getTextView2() == null) return;
            ContentListDialog dialog = new ContentListDialog(this, showStats, this.getTextView2(),
                    new ContentListDialog.ContentListListener() {
                @Override
                public boolean onItemSelected(final ContentListDialog dialog, final String path) {
                    try {
                        FileRecord currentRecord = FileRecord.parse(getCurrentFilePath(actViewText.this));
                        FileRecord newRecord = FileRecord.parse(path);
                        // An unparsable path leaves the dialog's selection unhandled.
                        if (newRecord == null) return false;
                        FileType.detect(newRecord.getPathString());
                        if (!getReaderView(actViewText.this).isMultiFile()) {
                            showMessage(actViewText.this, getCurrentFilePath(actViewText.this));
                            openFileByMode(actViewText.this, path, ContentType.AUTO);
                        } else {
                            // A different file, compared case-insensitively on the encoded path,
                            // is opened fresh; a null current record falls through to the
                            // same-book chapter lookup.
                            if (currentRecord != null && !currentRecord.getPathEncoded(true).equalsIgnoreCase(newRecord.getPathEncoded(true))) {
                                showMessage(actViewText.this, getCurrentFilePath(actViewText.this));
                                openFileByMode(actViewText.this, path, ContentType.AUTO);
                            } else {
                                // Same book: try to jump to the chapter by its marker, then its name, then its page
                                int offset = -1;
                                try {
                                    String name = newRecord.getName();
                                    final String key = "@@~" + name;
                                    offset = getReaderView(actViewText.this).findChapter(key);
                                } catch (Exception ignored) {
                                }
                                // An offset of 0 counts as not found for the marker and name
                                // lookups, but the page lookup result below is accepted at 0.
                                if (offset <= 0) {
                                    offset = getReaderView(actViewText.this).findChapter(newRecord.getName());
                                }
                                if (offset <= 0) {
                                    offset = getReaderView(actViewText.this).findPage(newRecord.getMinPage());
                                }
                                // Only a found offset moves inside the open book; if all three
                                // lookups fail the file is reopened instead.
                                if (offset >= 0) {
                                    String oldFileName = getCurrentFilePath(actViewText.this);
                                    showMessage(actViewText.this, oldFileName);
                                    getReaderView(actViewText.this).setFileName(path);
                                    getReaderView(actViewText.this).setPos(offset);
                                    String updateLine = getReaderView(actViewText.this).getTitle(getLineIndex(actViewText.this));
                                    MyApp.options.updateFileNameLabel(actViewText.this, updateLine);
                                    refreshPanels(actViewText.this);
                                    return true;
                                }
                                showMessage(actViewText.this, getCurrentFilePath(actViewText.this));
                                openFileByMode(actViewText.this, path, ContentType.AUTO);
                            }
                        }
                        return true;
                    } catch (Exception ex) {
                        return false;
                    } finally {
                        // Runs on every exit, including the false return and a swallowed
                        // exception, so the content pane is always hidden after a selection.
                        ConfigUtils.hideView(actViewText.this.findViewById(R.id.content_pane));
                    }
                }

                @Override
                public boolean onOpenLocation(ContentListDialog dialog, String path) {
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
                public void onLoadStarted() {
                    // Paired with onLoadFinished so the delayed progress indicator is closed after
                    // loading.
                    sendEvent(actViewText.this, MessageCode.WM_MSG_PROGRESS_DELAY, new String[0]);
                }

                @Override
                public void onLoadFinished() {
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
                onTtsPaused();
            } else {
                this.showDialogMessage(MessageCode.TTS_SPEAK_DONE, delay);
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
            this.onTtsSkipped();
        } catch (Exception ex) {
        }
    }

    public void onTtsResume(int delay) {
        try {
            this.ttsController.ensureEngine(this.getBaseContext());

            this.onTtsPrevious();
        } catch (Exception ex) {
        }
    }

    public void onTtsStart(int delay) {
        try {
            this.ttsController.ensureEngine(this.getBaseContext());
            // Same threshold as onTtsDone: up to 10 starts at once, longer delays re-post
            // TTS_SPEAK_START.
            if (delay <= 10) {
                this.onTtsNext();
            } else {
                this.showDialogMessage(MessageCode.TTS_SPEAK_START, delay);
            }
        } catch (Exception ex) {
        }
    }

    public void refreshTextMode() {
        try {
            // Without voice support for text, speech is left untouched.
            if (!TtsService.isVoiceSupported(DisplayCondition.TEXT)) {
                return;
            }

            TtsService.pause(TtsService.unwrapActivity(this));
        } catch (Exception ex) {
        }

    }

    public void onTtsStop(int delay) {
        try {
            this.onTtsFinished();
        } catch (Exception ex) {
        }
    }

    public void applyTtsMode(boolean enabled) {
        try {
            prepareTtsView();
            getTextView2().setTtsMode(enabled);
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
                this.setBottomPageEnd(forward, true);
                return;
            }

            if (lines < 1) {
                lines = 1;
            }

            // Backward paging subtracts the lines; from row 40 with 20 lines the target is row 20.
            if (!forward) {
                lines = -lines;
            }

            int targetRow = this.getTextView2().getRow() + lines;
            // Targets outside 0..count-1, such as row 10 minus 20 lines, fall back to a full page
            // move.
            if (targetRow < 0) {
                this.setBottomPageEnd(forward, true);
                return;
            }

            if (targetRow >= this.getTextView2().getCount()) {
                this.setBottomPageEnd(forward, true);
                return;
            }

            this.getTextView2().moveToRow(this.getTextView2().getRow() + lines, true, true, true);
        } catch (Exception ex) {
        }

    }

    // Stops speech while the page changes and resumes it afterwards if it was speaking
    public void movePageWithTts(boolean forward, boolean force) {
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
            this.setBottomPageEnd(forward, force);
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
                    position = this.getTextView2().getTTS().getCurrentIndex();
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
            int start = position < 0 ? this.getTextView2().getCurrentPosition(-1) : position;
            int row = this.getTextView2().positionToRow(start, false, true) + offset;
            // Clamps the target into 0..count-1; with count 100 a computed row of 120 becomes 99,
            // and an empty view ends on row 0.
            if (row >= this.getTextView2().getCount()) {
                row = this.getTextView2().getCount() - 1;
            }
            int targetRow = row < 0 ? 0 : row;
            this.getTextView2().setRow(targetRow);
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
            // showDialogMessage, so the handlers below only ever run on the main thread.
            if (!ThreadUtil.checkMainThread(false)) {
                this.showDialogMessage(messageCode, delay);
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
                // A close message is handled by onTtsNext2, not by the stop path.
                case TTS_SPEAK_CLOSE:
                    onTtsNext2(delay);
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
        super.attachBaseContext(ContextHelper.wrap(context));
    }

    public void btnControl_TTS_PlayCurClick(View view) {
        try {
            this.getTextView2().clearSelection();
            this.stubUpdate();
            // While speaking, a click restarts speech by finishing and then starting the next
            // part.
            if (this.ttsController.isPlaying()) {
                this.onTtsFinished();
                this.onTtsNext();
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
            this.ttsController.speakIndex = this.retryCount;
            // A negative retryCount leaves the voice index unapplied before reading starts.
            if (this.ttsController.speakIndex >= 0) {
                this.ttsController.applyVoice(this.getBaseContext(), this.ttsController.speakIndex);
            }

            this.autoScroll3 = true;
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
            this.getTextView2().clearSelection();
            this.stubUpdate();
            if (this.ttsController.isPlaying()) {
                boolean wasPlaying = this.ttsController.isPlaying();
                int index = ttsController.speakIndex;
                int nextIndex = this.getTextView2().getTTS().getNextIndex();
                // Falls back to the current speak index when the TTS has no next index.
                if (nextIndex >= 0) {
                    index = nextIndex;
                }

                // Playback is disabled while finishing so the stop does not trigger its own
                // follow-up, then restored; inside this branch it is always restored to true.
                this.ttsController.isPlaybackEnabled = false;
                this.getTextView2().setSpeaking(false);
                this.onTtsFinished();
                this.ttsController.isPlaybackEnabled = wasPlaying;
                this.autoScroll3 = true;
                // retryCount, endIndex and the TTS index are all set to the same index before
                // speaking resumes from it.
                this.retryCount = index;
                this.ttsController.endIndex = index;
                this.getTextView2().getTTS().setIndex(this.retryCount);
                this.ttsController.applyVoice(this.getBaseContext(), this.retryCount);
                this.onTtsNext();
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
            this.getTextView2().clearSelection();
            this.stubUpdate();
            if (this.ttsController.isPlaying()) {
                boolean wasPlaying = this.ttsController.isPlaying();
                // The target index for stepping back is taken from the speechPitch field.
                int previousIndex = this.ttsController.speechPitch;
                this.getTextView2().setSpeaking(false);
                this.onTtsFinished();
                this.ttsController.isPlaybackEnabled = wasPlaying;
                this.autoScroll3 = true;
                this.getTextView2().moveTtsTo(previousIndex);
                // If moving to that index flagged a TTS error, speech stays stopped.
                if (!this.getTextView2().getTTS_error()) {
                    int index = this.getTextView2().getTTS().getCurrentIndex();
                    this.autoScroll3 = true;
                    this.retryCount = index;
                    this.ttsController.endIndex = index;
                    this.getTextView2().getTTS().setIndex(this.retryCount);
                    this.ttsController.applyVoice(this.getBaseContext(), this.retryCount);
                    this.onTtsNext();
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
            // Speech resumes from the current position only when finishReading reports success.
            if (this.finishReading()) {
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
                    this.resetTimers();
                    this.ttsController.lastSpeakTime = 0L;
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
        handleBackKey2();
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

            this.getTextView2().prepareAutoScroll();
            // Toggles auto scroll; the reader is reinitialised only when starting.
            if (this.getTextView2().isAutoScrolling()) {
                this.getTextView2().stopAutoScroll();
            } else {
                this.initReader2();
                this.getTextView2().startAutoScroll();
            }
        } catch (Exception ex) {
        }

    }

    public void btnQuickMenu_AutoScroll_OptionClick(View view) {
        try {
            FontSettingsDialog dialog = new FontSettingsDialog(this, 2131821927, true, new FontSettingsDialog.SettingsListener() {
                @Override
                public boolean onShowPagePosition(boolean show) {
                    if (!show) {
                        setPagePosition(actViewText.this, false);
                    } else {
                        actViewText activity = actViewText.this;
                        setPagePosition(activity, activity.canShowPagePosition());
                    }

                    return true;
                }

                @Override
                public boolean onTypeChanged(ScrollUnit scrollUnit) {
                    try {
                        getReaderView(actViewText.this).setAutoScrollType(scrollUnit);
                    } catch (Exception ex) {
                    }

                    return false;
                }

                @Override
                public boolean onSpeedChanged(int speed) {
                    // Speed changes are dropped while no reader view exists.
                    if (getReaderView(actViewText.this) != null) {
                        getReaderView(actViewText.this).setAutoScrollSpeed(speed);
                    }

                    return false;
                }

                @Override
                public void onClosed() {
                    // Closing the dialog reapplies the auto scroll settings to this activity.
                    applyAutoScrollSettings(actViewText.this);
                }

                @Override
                public void onApply() {
                    try {
                        // Copies the saved speed and step into AutoScrollSettings.
                        AutoScrollSettings.setSpeed(MyApp.options.getAutoScrollSpeed());
                        AutoScrollSettings.setStep(MyApp.options.getAutoScrollStep());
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
}
