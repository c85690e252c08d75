package com.alvario.easyview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.PointF;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.ezview.PageNavigator;
import com.alvario.easyview.ezview.ResultListView;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.ErrorCodeHolder;
import app.config.GestureConfig;
import app.config.IntentLauncher;
import app.config.StorageHelper;
import download.PausableTaskQueue;
import download.ThreadUtil;
import app.files.FileType;
import app.viewer.option.ViewMode;
import option.ViewOption;
import pen.gesture.PenGestureListener;
import pen.gesture.PenRemoteController;
import app.settings.FileListView;
import settings.SettingsPanel;
import app.settings.ViewerMenuPanel;
import speech.SpeechListener;
import speech.SpeechState;
import speech.TtsManager;
import app.text.TextBuffer;
import tts.text.TextReader;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.SkipState;
import types.SplitMode;
import app.viewer.AppController;
import app.viewer.BannerAdManager;
import app.viewer.BluetoothMediaKeys;
import app.viewer.BookmarkManager;
import app.viewer.CallStateMonitor;
import viewer.ContextUtil;
import app.viewer.MessageDispatcher;
import app.viewer.NavigationHistory;
import app.viewer.OneShotFlags;

import java.util.List;
import java.util.Timer;

public class actViewImage extends BaseActivity {
	private ViewGroup rootLayout;
	protected final GestureConfig viewHelper = new GestureConfig(this);
	protected final PointF downPoint = new PointF(0.0F, 0.0F);
	protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
	private final boolean startupFlag;
	private final int maxPageWidth;
	private final ViewMode viewMode;
	private final PageType pageType;
	private final boolean layoutFlag;
	private final List bookmarkList;
	private final BookmarkManager bookmarkManager;
	private final IntentLauncher primaryLauncher;
	private final IntentLauncher secondaryLauncher;
	private final ResultListView resultList;
	private final BannerAdManager bannerAdManager;
	private final List pageList;
	private final PausableTaskQueue cacheQueue;
	private final PausableTaskQueue cropQueue;
	private final PausableTaskQueue loadQueue;
	private final OneShotFlags oneShotFlags;
	private final NavigationHistory navigationHistory;
	protected WebtoonRecyclerView webtoonView;
	protected int pageIndex;
	protected int pageCount;
	protected int scrollCount;
	protected int currentPage;
	/**
	 * volatile makes writes visible across threads without locking, but compound updates are not
	 * atomic.
	 */
	protected volatile boolean isLoading;
	protected volatile int loadState;
	protected volatile int loadProgress;
	ViewerMenuPanel buttonMenu;
	private PowerManager.WakeLock wakeLock;
	private ViewGroup overlayLayout;
	private ViewGroup bottomBar;
	private boolean isDirty;
	private TEzViewImage imageView;
	private WebtoonViewController webtoonAdapter;
	private long lastKeyTime;
	private final boolean modeFlag;
	private final int displayMode;
	private final PageNavigator pageNavigator;
	private int lastSeekValue;
	private String currentPath;
	private boolean isMenuShown;
	private boolean isDeferred;
	private SkipState skipState;
	private String filePath;
	private int bgColorTop;
	private int bgColorBottom;
	private boolean busy;
	private Timer autoScrollTimer;
	private final BroadcastReceiver screenReceiver;
	private PenRemoteController penController;
	private PenGestureListener penGestureListener;
	private FileListView.Callback fileListCallback;
	private SettingsPanel.Listener settingsListener;
	private PdfViewDialog dialog;
	private ImageView coverImage;
	private boolean isAlive;
	private final boolean canTwoPage;
	private SplitMode splitMode;
	private long lastActionTime;
	private int savedPage;
	private boolean isReading;
	private Timer pageTimer;

	/**
	 * Drives page-by-page TTS reading. currentIndex and lastIndex use -1 for no position.
	 */
	public class AutoScroller {
		private final int flags;
		public boolean available;
		public int currentIndex;
		public int lastIndex;
		public long lastSpeakTime;
		private SpeechListener engine;
		private TtsManager player;
		private boolean isSpeaking;
		private boolean isStopped;
		private PowerManager.WakeLock wakeLock;
		private boolean reachedEnd;
		private String currentText;
		private int lastIndex2;
		protected final List sentences;
		private final int chunkSize;
		private int lineLimit;
		private final PageType pageType;
		private final ViewOption viewOption;

		/**
		 * Reports hasEngine() of a ready player. Returns false on any exception.
		 */
		public boolean isEngineSpeaking() {
			boolean r_ = false;

			try {
				if ((player != null) && isEngineReady()) {
					r_ = player.hasEngine();
				}
			} catch (Exception ignored) {}

			return r_;
		}

		/**
		 * Storage is initialised first, and the TTS language falls back to the app language when
		 * empty. TTS_SPEAK_START is posted, 200 ms later, only when the engine is ready.
		 */
		public void startPlayback(Context context, boolean isSpeaking) {
			try {
				if (!StorageHelper.isReady()) {
					StorageHelper.ensureInitialized(actViewImage.this.getBaseContext());
				}

				resetIndex(false);

				if (MyApp.controller.getTtsLang().isEmpty()) {
					AppController controller = MyApp.controller;
					controller.setTtsLang(controller.getLanguage());
				}
				MyApp.controller.initTts(actViewImage.this.getBaseContext());

				if ((player != null) && isEngineReady()) {
					player.pause(ContextUtil.resolve(actViewImage.this.getBaseContext()));
					try {
						player.setLanguage(ContextUtil.resolve(actViewImage.this.getBaseContext()), MyApp.controller.getTtsLang(), false);
					} catch (Exception ignored) {}

					try {
						player.setPitch(MyApp.controller.getTtsPitch());
						player.setSpeechRate(MyApp.controller.getTtsSpeed());
					} catch (Exception ignored) {}
					applyVoice();

					actViewImage.this.dispatchMessageWithDelay(MessageCode.TTS_SPEAK_START, 200);
				}

				actViewImage.runDeferredUpdate(actViewImage.this);
			} catch (Exception ignored) {}
		}

		public void onReady() {
		}

		public void resetState() {
			// 10 matches the default passed to computeLineLimit() in prepareText().
			lineLimit = 10;
			reachedEnd = false;
			currentText = "";
			lastIndex2 = -1;
			currentIndex = -1;
			lastIndex = -1;
			sentences.clear();
		}

		public void applyReady(boolean isReady) {
			try {
				if ((player != null) && isEngineReady()) {
					player.setReady(isReady);
				}
			} catch (Exception ignored) {}
		}

		public boolean prepareText(int index) {
			String lastName = currentText;
			String fileName = actViewImage.getCurrentFileName(actViewImage.this);
			// Skips the rebuild only when both the file and the page index match the last call. An
			// empty currentText, as left by resetState(), always forces a rebuild.
			if ((!lastName.isEmpty()) &&
					fileName.equals(lastName) && (index == lastIndex2)) {
				return false;
			}
			sentences.clear();

			resetState();
			// Must come after resetState(), which blanks currentText and lastIndex2; set earlier,
			// the file and index used to skip repeat calls would be wiped.
			currentText = fileName;

			lastIndex2 = index;
			// -----------------
			String pageText = actViewImage.getPageName(actViewImage.this, index);

			TextBuffer buffer = new TextBuffer(pageText);
			// split on '\n' when the first 4096 chars contain one, otherwise on '\r'
			int separator = buffer.indexOfCharIn(0, 4096, '\n', false) < 0 ? 13 : 10;
			// The separator is picked from the raw text before normalize() rewrites the buffer, so
			// the check sees the original line endings.
			buffer.normalize();
			lineLimit = TextReader.computeLineLimit(buffer, 10, false);

			TextReader.applyLineLimit(buffer, lineLimit);
			// -----------------
			List lines = AppUtils.splitToList(buffer.asString(), separator);
			sentences.addAll(lines);

			return true;
		}

		/**
		 * Same as stop(), but also destroys the player and builds a new one. Speech is stopped
		 * before the engine is destroyed.
		 */
		public void reinitialize(Context context) {
			try {
				isStopped = false;
				if (checkAvailable()) {
					MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821835, false);
				}

				stopSpeech();

				releasePlayer();

				ensureEngine(context);

				resetIndex(true);

				setEnabled(false);
				currentIndex = -1;
				lastSpeakTime = 0L;
				TtsManager.setState(SpeechState.ENABLED);
				actViewImage.applyPending(actViewImage.this);
				actViewImage.refreshTtsUi(actViewImage.this);
				// Set again after the UI refresh calls, so any value they left is discarded.
				currentIndex = -1;

				resetEngineState(context);

				resetPlayer();

				if (!actViewImage.this.isAutoPlaying()) {
					actViewImage.refreshPageInfo(actViewImage.this);

					actViewImage.setMenuVisible(actViewImage.this, false);
				}
				actViewImage.refreshSpeechControls(actViewImage.this);
			} catch (Exception ignored) {}
		}

		public void advancePage(Context context) {
			try {
				MyApp.controller.checkReload(context);

				if (!checkAvailable()) {
					actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_STOP);
				} else if (!isEngineReady()) {
					actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_STOP);
				} else {
					boolean isTTSKorean;

					try {
						TtsManager current = player;
						if (current != null) {
							isTTSKorean = current.isKorean();
						} else {
							isTTSKorean = false;
						}
					} catch (Exception ignored) {
						isTTSKorean = false;
					}

					// While speaking, resumes from the activity's stored TTS index rather than
					// this one.
					if (actViewImage.isSpeaking(actViewImage.this)) {
						actViewImage.setReadyFlag(actViewImage.this, false);
						currentIndex = actViewImage.getTtsIndex(actViewImage.this);
					}
					if (currentIndex < 0) {
						currentIndex = 0;
					}

					// getPageIndex() returns currentIndex, so this keeps the clamped value of at
					// least 0. If getPageIndex() is overridden, it decides which page is read.
					currentIndex = getPageIndex();
					String textToRead = textForPage(currentIndex, isTTSKorean);
					// Runs once after the end was reached. resetState() then sets currentIndex to
					// -1, the clamp below turns it into 0, and reading starts again at page 0.
					if (consumeRepeat()) {
						long finishTime = actViewImage.getAutoScroller(actViewImage.this).lastSpeakTime;
						boolean canProceed = canProceedSpeech(context);
						// lastSpeakTime is cleared before the check, so a refused proceed leaves
						// it 0. The saved finishTime is restored below only while it is still in
						// the future.
						actViewImage.getAutoScroller(actViewImage.this).lastSpeakTime = 0L;
						if (!canProceed) {
							actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_STOP);
							actViewImage.onSpeechFailed(actViewImage.this);
							return;
						}
						if ((finishTime > 0L) &&
								(finishTime > System.currentTimeMillis())) {
							actViewImage.refreshMenuState(actViewImage.this);
							MyApp.controller.updateHeaderLabels(actViewImage.this, actViewImage.getAutoScroller(actViewImage.this).lastSpeakTime);
							actViewImage.getAutoScroller(actViewImage.this).lastSpeakTime = finishTime;
						}

						resetState();

						if (currentIndex < 0) {
							currentIndex = 0;
						}
						currentIndex = getPageIndex();

						textToRead = textForPage(currentIndex, isTTSKorean);
					}

					onSpeakProgress(context, currentIndex);
					startSpeech(textToRead);

					try {
						// Moves the index past the page just handed to the engine. After reading
						// page 3 it becomes 4, so the next call reads page 4.
						currentIndex = getNextPageIndex();

						onSpeakProgress(context, currentIndex);
					} catch (Exception ignored) {}

					actViewImage.refreshTtsUi(actViewImage.this);
				}
			} catch (Exception ignored) {
			} finally {
				// Runs on every exit, including the early return and swallowed exceptions, so page
				// info and the auto-sleep state are always refreshed.
				actViewImage.sendStatusMessage(actViewImage.this, MessageCode.WM_VIEW_CHANGE_PAGE_INFO, new String[0]);
				MyApp.controller.handleAutoSleep(actViewImage.this, actViewImage.getOverlayLayout(actViewImage.this), actViewImage.getScreenLock(actViewImage.this), true);

				MyApp.controller.refreshState();
			}
		}

		public void pause(Context context) {
			try {
				if (isEngineSpeaking()) {
					MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821832, false);
				}

				try {
					if (!StorageHelper.isReady()) {
						StorageHelper.ensureInitialized(context);
					}
					TtsManager current = player;
					if (current != null) {
						current.pause(ContextUtil.resolve(context));
					}
				} catch (Exception ignored) {}

				applyReady(false);
				TtsManager.setState(SpeechState.PAUSE);
				actViewImage.applyPending(actViewImage.this);

				actViewImage.refreshTtsUi(actViewImage.this);
			} catch (Exception ignored) {}
		}

		public void togglePlay(Context context) {
			try {
				MyApp.controller.checkReload(context);

				if (!checkAvailable()) {
					stopSpeech();

					TtsManager.setState(SpeechState.ENABLED);
					actViewImage.applyPending(actViewImage.this);
				} else {
					MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821833, false);
					TtsManager.setState(SpeechState.PLAY);
					actViewImage.applyPending(actViewImage.this);

					try {
						if (actViewImage.canFinishPage(actViewImage.this)) {
							onReady();
						}
					} catch (Exception ignored) {}

					// A lastIndex of 0 or less counts as no position, so the saved one is loaded.
					// It defaults to -1 when none is stored.
					if (lastIndex <= 0) {
						lastIndex = MyApp.controller.getTempTtsOldPos(actViewImage.this.getBaseContext(), actViewImage.getSourcePath(actViewImage.this), -1L);
					}
					// currentIndex takes lastIndex. A negative value means no saved position, so
					// the page is set up from the source path instead.
					if ((currentIndex = lastIndex) < 0) {
						onSpeakPage(context, actViewImage.getSourcePath(actViewImage.this), false);
					}

					applyReady(true);

					startSpeechEngine(actViewImage.this);

					actViewImage.this.dispatchMessageWithDelay(MessageCode.TTS_SPEAK_DONE, 200);
				}
			} catch (Exception ignored) {}
		}

		/**
		 * Starts at once, with no delay before TTS_SPEAK_DONE.
		 */
		public void play(Context context) {
			speakAt(context, 0);
		}

		public void stop(Context context) {
			try {
				isStopped = false;

				if (checkAvailable()) {
					MessageDispatcher.showResourceMessage(context, LogFilter.NORMAL, 2131821835, false);
				}

				stopSpeech();

				resetIndex(true);

				setEnabled(false);
				currentIndex = -1;
				lastSpeakTime = 0L;
				TtsManager.setState(SpeechState.ENABLED);
				actViewImage.applyPending(actViewImage.this);

				actViewImage.refreshTtsUi(actViewImage.this);
				// Set again after the UI refresh, so any value it left is discarded.
				currentIndex = -1;
				resetEngineState(context);

				if (!actViewImage.this.isAutoPlaying()) {
					actViewImage.refreshPageInfo(actViewImage.this);

					actViewImage.setMenuVisible(actViewImage.this, false);
				}

				actViewImage.refreshSpeechControls(actViewImage.this);
			} catch (Exception ignored) {}
		}

		/**
		 * delay is how long to wait before TTS_SPEAK_DONE is posted. The finally block runs the
		 * auto-sleep handling even on the early return.
		 */
		public void speakAt(Context context, int delay) {
			try {
				// create the engine, or reattach the listener if it was dropped
				try {
					TtsManager current = player;
					if (current == null) {
						ensureEngine(context);
					} else if (current.getCallback() == null) {
						player.setCallback(createSpeechListener(context));
					}
				} catch (Exception ignored) {}

				MyApp.controller.checkReload(context);

				// Without a playing engine nothing is started and the state is left unchanged.
				if (!isEngineReady()) {
					return;
				}

				if (!checkAvailable()) {
					MessageDispatcher.showResourceMessage(actViewImage.this.getBaseContext(), LogFilter.NORMAL, 2131821834, false);
				}
				// State is set to PLAY before the page is prepared, so the UI refresh below
				// already shows playback.
				TtsManager.setState(SpeechState.PLAY);
				setEnabled(true);
				actViewImage.applyPending(actViewImage.this);
				actViewImage.refreshSpeechControls(actViewImage.this);
				resetIndex(false);

				onSpeakPage(context, actViewImage.getSourcePath(actViewImage.this), false);
				startSpeechEngine(actViewImage.this);

				actViewImage.this.dispatchMessageWithDelay(MessageCode.TTS_SPEAK_DONE, delay);
			} catch (Exception ignored) {
			} finally {
				MyApp.controller.handleAutoSleep(actViewImage.this, actViewImage.getOverlayLayout(actViewImage.this), actViewImage.getScreenLock(actViewImage.this), true);
			}
		}

		/**
		 * Can only clear available, never set it. Once false it stays false here until other code
		 * sets it again.
		 */
		public boolean checkAvailable() {
			if (!MyApp.controller.isBusyOrPending(actViewImage.this)) {
				available = false;
			}

			if (!FileType.isSupported(actViewImage.getSourcePath(actViewImage.this))) {
				available = false;
			}

			return available;
		}

		/**
		 * Destroys the engine and drops the reference; resetPlayer() only releases it and keeps
		 * it. The wake lock is released only when a player existed.
		 */
		public void releasePlayer() {
			try {
				resetEngineState(actViewImage.this.getBaseContext());

				TtsManager current = player;
				if (current != null) {
					current.destroy(ContextUtil.resolve(actViewImage.this.getBaseContext()));
					releaseWakeLock();
				}

				player = null;
				actViewImage.refreshPage(actViewImage.this);
			} catch (Exception ignored) {}
		}

		public void clearCallback() {
			engine = null;
		}

		/**
		 * Unlike releasePlayer(), player is kept, so a later call can reuse it.
		 */
		public void resetPlayer() {
			ActivityTracker.isViewingImage();

			try {
				resetEngineState(actViewImage.this.getBaseContext());
				TtsManager current = player;
				if (current != null) {
					current.release(ContextUtil.resolve(actViewImage.this.getBaseContext()));
					releaseWakeLock();
				}
				actViewImage.refreshPage(actViewImage.this);
			} catch (Exception ignored) {}
		}

		/**
		 * Clears the index on the activity's AutoScroller and discards the stored temporary
		 * reading position.
		 */
		public void resetEngineState(Context context) {
			try {
				actViewImage.getAutoScroller(actViewImage.this).currentIndex = -1;
				if (!StorageHelper.isReady()) {
					StorageHelper.ensureInitialized(actViewImage.this.getBaseContext());
				}
				MyApp.controller.hasTtsTemp(context);
				MyApp.controller.clearTtsOldPos(actViewImage.this.getBaseContext());
			} catch (Exception ignored) {}
		}

		public String textForPage(int position, boolean isTTSKorean) {
			return getPageText(position);
		}

		public SpeechListener createSpeechListener(Context context) {
			if (!ActivityTracker.isViewingImage()) {
				return null;
			}

			// One listener is built and reused for every player. clearCallback() drops it so the
			// next call builds a fresh one. Returns null when no image view is active, and callers
			// pass that null on to the player.
			if (engine == null) {
				engine = new SpeechListener() {
					private void refreshViewer() {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							try {
								actViewImage.getEzViewer(actViewImage.this).setTtsMode(false);
								actViewImage.getEzViewer(actViewImage.this).onAutoScrollStart();
							} catch (Exception ignored) {}
						}
					}

					@Override
					public void onSpeakDone(String utteranceId, int delay) {
						try {
							super.onSpeakDone(utteranceId, delay);

							if (ActivityTracker.isViewingImage()) {
								AutoScroller.this.ensureEngine(context);

								// Delays under 10 ms are sent as 0. For example, 5 becomes 0 and
								// 250 stays 250.
								int nextDelay = delay < 10 ? 0 : delay;

								actViewImage.this.dispatchMessageWithDelay(MessageCode.TTS_SPEAK_DONE, nextDelay);
							}
						} catch (Exception ignored) {
							// Even on failure the next step is still posted, after 100 ms, so the
							// reading chain keeps going.
							actViewImage.this.dispatchMessageWithDelay(MessageCode.TTS_SPEAK_DONE, 100);
						} finally {
							MyApp.controller.startDisplay(actViewImage.this, actViewImage.getOverlayLayout(actViewImage.this), actViewImage.getScreenLock(actViewImage.this));
						}
					}

					@Override
					public void onSpeakError() {
						super.onSpeakError();

						// Flags and engine state are reset before the view check, so cleanup
						// happens even when no image view is active any more.
						AutoScroller.setStopped(AutoScroller.this, false);
						AutoScroller.setBusy(AutoScroller.this, false);
						actViewImage.onSpeechReset(actViewImage.this);
						AutoScroller.releaseLockOf(AutoScroller.this);
						AutoScroller.this.resetEngineState(actViewImage.this.getBaseContext());

						if (!ActivityTracker.isViewingImage()) {
							return;
						}

						if (ErrorCodeHolder.getLastError() == -90) {
							actViewImage.this.dispatchMessageWithDelay(MessageCode.MSG_ERROR_MSG, 100);
						}

						actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_ERROR);
					}

					@Override
					public void onSpeakFinished(boolean isReplay) {
						try {
							super.onSpeakFinished(isReplay);

							// Cleanup happens before the view check, so it is done even after the
							// viewer has closed.
							AutoScroller.setStopped(AutoScroller.this, false);
							AutoScroller.setBusy(AutoScroller.this, false);
							AutoScroller.this.resetEngineState(actViewImage.this.getBaseContext());

							if (!ActivityTracker.isViewingImage()) {
								return;
							}

							actViewImage.clearPending(actViewImage.this);

							if (actViewImage.getEzViewer(actViewImage.this) != null) {
								// Viewer calls are posted to the UI thread.
								ThreadUtil.runOnUi(actViewImage.this, () -> refreshViewer());
							}
						} catch (Exception ignored) {}
					}

					@Override
					public void onSpeakPause() {
						super.onSpeakPause();

						if (!ActivityTracker.isViewingImage()) {
							return;
						}

						actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_PAUSE);
					}

					@Override
					public void onSpeakResume() {
						super.onSpeakResume();

						AutoScroller.this.ensureEngine(context);

						if (!ActivityTracker.isViewingImage()) {
							return;
						}

						actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_RESUME);
					}

					@Override
					public void onSpeakStart() {
						try {
							super.onSpeakStart();

							if (ActivityTracker.isViewingImage()) {
								AutoScroller.this.ensureEngine(context);

								if (MyApp.controller.getTtsLang().isEmpty()) {
									AppController controller = MyApp.controller;
									controller.setTtsLang(controller.getLanguage());
								}
								MyApp.controller.initTts(actViewImage.this.getBaseContext());

								// A refused language ends the start with an error and no
								// TTS_SPEAK_START. An exception, by contrast, still posts START
								// from the catch.
								if (AutoScroller.this.isEngineReady() && !AutoScroller.getPlayer(AutoScroller.this)
										.setLanguage(ContextUtil.resolve(actViewImage.this.getBaseContext()), MyApp.controller.getTtsLang(), AutoScroller.isReading(AutoScroller.this))) {
									MyApp.controller.showMessage(actViewImage.this, MessageCode.MSG_ERROR);

									actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_ERROR);
									return;
								}

								actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_START);
							}
						} catch (Exception ignored) {
							actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_START);
						} finally {
							MyApp.controller.startDisplay(actViewImage.this, actViewImage.getOverlayLayout(actViewImage.this), actViewImage.getScreenLock(actViewImage.this));
						}
					}

					@Override
					public void onSpeakStop() {
						super.onSpeakStop();

						AutoScroller.setStopped(AutoScroller.this, false);
						AutoScroller.setBusy(AutoScroller.this, false);
						actViewImage.onSpeechReset(actViewImage.this);
						AutoScroller.releaseLockOf(AutoScroller.this);
						AutoScroller.this.resetEngineState(actViewImage.this.getBaseContext());

						if (!ActivityTracker.isViewingImage()) {
							return;
						}

						actViewImage.this.dispatchMessage(MessageCode.TTS_SPEAK_STOP);
					}
				};
			}
			return engine;
		}

		public int getPageIndex() {
			return currentIndex;
		}

		public int getNextPageIndex() {
			return currentIndex + 1;
		}

		/**
		 * One-shot: returns true once after the end is reached, then clears the flag.
		 */
		public boolean consumeRepeat() {
			if (reachedEnd) {
				reachedEnd = false;

				return true;
			}

			return false;
		}

		/**
		 * Needs an active image view, an existing viewer and a busy or pending controller.
		 * isSpeaking is stored even when there is no player.
		 */
		public void restart(Context context, boolean isSpeaking) {
			if (!ActivityTracker.isViewingImage()) {
				return;
			}

			if (actViewImage.getEzViewer(actViewImage.this) == null) {
				return;
			}

			if (!MyApp.controller.isBusyOrPending(actViewImage.this)) {
				return;
			}

			try {
				this.isSpeaking = isSpeaking;

				if (player == null) {
					return;
				}

				// The old media session is released before a new one is started for the current
				// view mode.
				BluetoothMediaKeys.releaseIfIdle(actViewImage.getViewMode(actViewImage.this));
				BluetoothMediaKeys.startMediaSession(actViewImage.this, actViewImage.getViewMode(actViewImage.this), MyApp.controller.isBluetoothEnabled(), actViewImage.getMediaKeyCallback(actViewImage.this));

				try {
					CallStateMonitor.enabled = false;
					actViewImage.rebuildHelperStatic(actViewImage.this);
				} catch (Exception ignored) {}

				actViewImage.checkAutoScrollState(actViewImage.this);

				player.setupListener(ContextUtil.resolve(context));
				applyVoice();
				startPlayback(context, isSpeaking);
			} catch (Exception ignored) {}
		}

		/**
		 * Builds the player on first use, or reattaches the listener if it was dropped. Does
		 * nothing unless the controller is busy or pending and an image view is active.
		 */
		public void ensureEngine(Context context) {
			if (!MyApp.controller.isBusyOrPending(actViewImage.this)) {
				return;
			}

			if (!ActivityTracker.isViewingImage()) {
				return;
			}

			try {
				TtsManager current = player;
				if (current == null) {
					player = new TtsManager(actViewImage.this.getApplicationContext(), true, createSpeechListener(context));
				} else if (current.getCallback() == null) {
					player.setCallback(createSpeechListener(context));
				}

				applyVoice();
			} catch (Exception ignored) {
				// Any failure leaves player null. isEngineReady() is then false and speakAt()
				// returns early.
				player = null;
			}
		}

		public void resetIndex(boolean isPlayChanged) {
			currentIndex = -1;
			reachedEnd = false;
		}

		/**
		 * True only for a non-null player whose isPlaying() is true. Most actions in this class
		 * are skipped otherwise.
		 */
		public boolean isEngineReady() {
			TtsManager current = player;
			return (current != null) && current.isPlaying();
		}

		public boolean isPlaying() {
			boolean r_ = false;

			try {
				if ((player != null) && checkAvailable() &&
						isEngineReady() && isEngineSpeaking()) {
					r_ = player.isSpeaking();
				}
			} catch (Exception ignored) {}

			return r_;
		}
	}
}
