package com.alvario.easyview;

import types.AutoScrollType;
import types.GestureType;
import types.KeyAction;
import types.PendingOpen;
import types.TtsMode;
import types.ViewCommand;
import types.ViewSettings;
import types.ViewType;

import ads.AdHolder;
import panel.FilePanel;
import panel.MenuPanel;

import files.FileInfo;
import files.FileTypes;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Build;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.alvario.easyview.dialog.AutoScrollOptionDialog;
import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.BookmarkListDialog;
import com.alvario.easyview.dialog.TtsOptionDialog;
import com.alvario.easyview.ezview.TEzViewImage;
import app.viewer.option.ViewState;
import com.alvario.easyview.recyclerview.WebtoonAdapter;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;

import java.util.List;
import java.util.Timer;

import cache.ImageCache;
import loader.FileLoader;
import tasks.TaskRunner;
import tts.TtsEngine;
import util.ShortcutUtils;
import util.TextSource;
import app.config.TouchEdges;
import util.TouchInfo;
import util.TouchZone;
import util.ViewHelper;
import util.ViewUtils;
import app.viewer.AppController;
import core.BookmarkPicker;
import core.BookmarkStore;
import core.LinkMenu;
import core.LoaderRegistry;
import core.LocaleUtils;
import core.MediaSessionHelper;
import core.OpenHelper;
import core.PageLoader;
import core.PlaybackState;
import core.ReceiverHelper;
import core.Toaster;
import core.UiUtils;
import defs.ActionType;
import defs.MessageLevel;
import defs.OpenMode;
import defs.ViewMessage;
import defs.ViewOptionTrigger;

public class actViewImage extends BaseActivity {
	public static boolean mediaKeysEnabled = true;
	protected final ViewHelper viewHelper = new ViewHelper(this);
	protected final PointF downPoint = new PointF(0.0F, 0.0F);
	protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
	private final boolean optionEnabled;
	private final int viewMode;
	private final ViewSettings settings;
	private final boolean optionLocked;
	private final List pageList;
	private final PageLoader pageLoader;
	private final TextSource ttsTextSource;
	private final ViewState bookState;
	private final BookmarkStore bookmarkStore;
	private final TaskRunner loadTasks;
	private final TaskRunner imageTasks;
	private final TaskRunner cacheTasks;
	private final LinkMenu linkMenu;
	private final BookmarkPicker bookmarkPicker;
	protected WebtoonRecyclerView webtoonView;
	protected int pageIndex;
	protected int pageCount;
	protected int currentPage;
	protected volatile int loadState;
	private final PowerManager.WakeLock screenWakeLock;
	private PowerManager.WakeLock wakeLock;
	private ViewGroup bottomBar;
	private boolean busy;
	private TEzViewImage imageView;
	private WebtoonAdapter webtoonAdapter;
	private int currentPage3;
	private String filePath;
	private boolean isDirty;
	private ActionType pendingAction;
	private int pageId;
	private int pageId2;
	private int lastOrientation;
	private boolean isNightMode;
	private boolean created;
	private Timer autoScrollTimer;
	private final BroadcastReceiver screenReceiver;
	private AdHolder adHolder;
	private MenuPanel.Task menuTask;
	private FilePanel.Info fileInfo;
	private boolean hoverActive;
	private KeyAction backAction;
	private final TtsController pageState;
	private final boolean useSplitView;
	private boolean menuShown;
	private long lastKeyTime;
	private int touchCount;
	private boolean hasStarted;
	private int savedPage;

	public void btnControl_TTS_PlayPrevClick(View view) {
		try {
			getCurrentView().stopScrolling();
			stopSession();

			if (pageState.isReading()) {
				int index = pageState.currentIndex;
				getCurrentView().resetPlayer();

				pauseAutoScroll();

				hasStarted = true;
				// The index is copied into savedPage and lastIndex before speakFrom, so speech
				// restarts from the position read before resetPlayer.
				savedPage = index;

				pageState.lastIndex = index;
				pageState.speakFrom(getBaseContext(), savedPage);

				skipTtsForward();

				return;
			}
		} catch (Exception e) {

		} finally {
			// This finally block also runs after the early return in the reading branch, so the
			// busy and stopped flags are cleared on every path.
			TtsController.setBusy(pageState, false);
			TtsController.setStopped(pageState, false);

			try {
				stopSession();
				if (!MyApp.controller.isTtsControlVisible()) {
					updateButtons();
				}
			} catch (Exception e) {

			}
		}
	}

	public void btnControl_TTS_PosRestoreClick(View view) {
		try {
			// The position is restored only when tryFinish reports true.
			if (tryFinish()) {
				pageState.restorePosition();
			}
		} catch (Exception e) {

		}
	}

	public void btnControl_TTS_TimerClick(View view) {
		try {
			// A positive sleepEndTime means a sleep timer is running. The tap cancels it and
			// zeroes the end time; with no timer running, the dialog is shown instead.
			if (pageState.sleepEndTime > 0L) {
				try {
					cancelSleepTimer();
					pageState.sleepEndTime = 0L;
				} catch (Exception e) {

				}
			} else {
				showFileDialog(view);
			}
			updateBookmarkIcon();
		} catch (Exception e) {

		}
	}

	public void btnFileDown_CancelClick(View view) {
		MyApp.controller.cancelDownload(this, false);
	}

	public void btnOptionClick(View view) {
		try {
			initToolbarButtons(true);
			// The page loader target is cleared before the options screen opens.
			pageLoader.setTarget(null);

			ViewUtils.setVisible((ViewGroup) findViewById(2131297360), false);

			Intent intent = new Intent(this, actOption.class);
			intent.addFlags(AppController.getActivityFlags());
			startActivity(intent);
		} catch (Exception e) {

		}
	}

	public void btnOptionViewClick(View view) {
		handleBackNavigation(false, false);
		restoreUi();
	}

	public void btnQuickMenu_AutoScrollClick(View view) {
		if (getCurrentView() == null) return;

		// Speech is stopped first so that speech and auto scroll never run together.
		if (pageState.isReading()) {
			dispatchMessage(ViewMessage.TTS_SPEAK_STOP);
		}

		if (isAutoPlaying()) {
			resetViewer();
		} else {
			startAutoScroll();
		}
	}

	public void btnQuickMenu_AutoScroll_OptionClick(View view) {
		try {
			new AutoScrollOptionDialog(this, 2131821939, false, new AutoScrollOptionDialog.Listener() {
				@Override
				public boolean onItemSelected(int offset) {
					try {
						if (isAutoPlaying()) {
							startAutoScroll();
						}
					} catch (Exception e) {

					}
					return false;
				}

				@Override
				public boolean onOffsetChanged(int offset) {
					try {
						getCurrentView().isAutoScrollAllowed(offset);
						if (isAutoPlaying()) {
							startAutoScroll();
						}
					} catch (Exception e) {

					}
					return false;
				}

				@Override
				public boolean onColorChanged(AutoScrollType type) {
					// The playing state is read before resetViewer, so the earlier state decides
					// whether scrolling restarts with the new type.
					boolean resume = isAutoPlaying();
					try {
						resetViewer();
						getCurrentView().setAutoScrollType(type);
					} catch (Exception e) {

					}

					if (resume) {
						startAutoScroll();
					}

					try {
						// page-type scrolling is the only kind outside webtoon mode
						if (!getViewType(getCurrentFileName()).isWebtoon() && type != AutoScrollType.PAGE) {
							Toaster.showRes(
									actViewImage.this.getApplicationContext(),
									MessageLevel.ERROR,
									2131821838,
									false
							);
						}
					} catch (Exception e) {

					}
					return false;
				}

				@Override
				public void onDismissed() {
					try {
						TtsEngine.setAvailable(MyApp.controller.getTtsAvailable());
						TtsEngine.setPaused(MyApp.controller.getTtsPaused());
					} catch (Exception e) {
					}
				}

				@Override
				public boolean onToggled(boolean checked) {
					if (!checked) {
						actViewImage.setAutoScrollEnabled(actViewImage.this, false);
					} else {
						// Enabled only when a view exists and is already auto playing. Turning it
						// off needs neither.
						actViewImage.setAutoScrollEnabled(actViewImage.this, getCurrentView() != null && isAutoPlaying());
					}
					return true;
				}

				@Override
				public void onClose() {
					MediaSessionHelper.start(actViewImage.this, settings, MyApp.controller.getMediaButtonMode(), actViewImage.getMediaKeyCallback(actViewImage.this));
				}
			}).show();
		} catch (Exception e) {

		}
	}

	public void btnQuickMenu_TTSClick(View view) {
		if (MyApp.controller.useSleepTimer() && !pageState.isReading()) {
			showFileDialog(view);
		} else {
			executePendingAction();
		}
	}

	public void btnQuickMenu_TTS_OptionClick(View view) {
		try {
			// The engine name at the moment the dialog opens, compared later to detect an engine
			// change.
			final String speakName = TtsEngine.engineName;

			new TtsOptionDialog(this, false, new TtsOptionDialog.Listener() {
				private void applyScreenOption(boolean dismissed) {
					if (dismissed) {
						actViewImage.refreshScreen(actViewImage.this, false);
					}
				}

				@Override
				public TextSource getTtsChecker() {
					return ttsTextSource;
				}

				@Override
				public boolean canOpenTtsSettings() {
					try {
						return pageState.isReading();
					} catch (Exception e) {
						return false;
					}
				}

				@Override
				public void applyDefaults() {
					try {
						TtsEngine.setAvailable(MyApp.controller.getTtsAvailable());
						TtsEngine.setPaused(MyApp.controller.getTtsPaused());
					} catch (Exception e) {

					}
				}

				@Override
				public void onDialogShown() {
					// mediaKeysEnabled is a static flag, so showing and hiding this dialog
					// switches media key handling for every instance.
					mediaKeysEnabled = true;
					MediaSessionHelper.start(actViewImage.this, settings, MyApp.controller.getMediaButtonMode(), actViewImage.getMediaKeyCallback(actViewImage.this));
					PlaybackState.resumePending = false;
				}

				@Override
				public boolean onSpeakNameChanged(TtsOptionDialog dialog, boolean dismissed) {
					try {
						actViewImage.refreshPageSettings(actViewImage.this);
					} catch (Exception e) {

					}
					return super.onSpeakNameChanged(dialog, dismissed);
				}

				@Override
				public void onVoiceNameChanged(String name) {
					try {
						// fall back to the default voice when none is set
						if (MyApp.controller.getTtsVoiceName().isEmpty()) {
							AppController controller = MyApp.controller;
							controller.setTtsVoiceName(controller.getDefaultTtsVoiceName());
							MyApp.controller.saveSettings(actViewImage.this.getBaseContext());
						}

						// Locale, voice, rate and pitch are pushed only to an existing, ready
						// engine. Speech resumes 200 ms later.
						if (TtsController.getEngine(pageState) != null && pageState.isEngineReady()) {
							TtsController.getEngine(pageState).setLocale(LocaleUtils.getLocale(actViewImage.this.getBaseContext()));
							try {
								TtsController.getEngine(pageState)
										.setVoice(LocaleUtils.getLocale(actViewImage.this.getBaseContext()), MyApp.controller.getTtsVoiceName(), false);
							} catch (Exception e) {

							}
							try {
								TtsController.getEngine(pageState).setSpeechRate(MyApp.controller.getTtsSpeechRate());
								TtsController.getEngine(pageState).setSpeechPitch(MyApp.controller.getTtsSpeechPitch());
							} catch (Exception e) {

							}
							pageState.applySettings();
							postMessageDelayed(ViewMessage.TTS_SPEAK_START, 200);
						}
					} catch (Exception e) {

					}
				}

				@Override
				public boolean onPlaybackOptionChanged(TtsOptionDialog dialog, boolean dismissed) {
					try {
						actViewImage.refreshPageSettings(actViewImage.this);
					} catch (Exception e) {

					}
					return super.onPlaybackOptionChanged(dialog, dismissed);
				}

				@Override
				public boolean onReadAloudChanged(TtsOptionDialog dialog, boolean dismissed) {
					try {
						if (dismissed) {
							actViewImage.resetAutoScroll(actViewImage.this);
							actViewImage.refreshPageLoadMsg(actViewImage.this);
						} else {
							refreshTtsControls();
						}
					} catch (Exception e) {

					}
					return super.onReadAloudChanged(dialog, dismissed);
				}

				@Override
				public boolean onVolumeChanged(int value) {
					try {
						pageState.setSpeechRate(value);
					} catch (Exception e) {

					}
					return false;
				}

				@Override
				public void onDialogHidden() {
					mediaKeysEnabled = false;
				}

				@Override
				public boolean onSpeedValueChanged(int value) {
					try {
						pageState.setSpeechPitch(value);
					} catch (Exception e) {

					}
					return false;
				}

				@Override
				public void onAutoOptionChanged(TtsOptionDialog dialog, boolean dismissed) {
					try {
						actViewImage.applyTtsOptions(actViewImage.this);
						Runnable task = () -> applyScreenOption(dismissed);
						// a changed engine has to be restarted before the option is applied
						if (!speakName.isEmpty() && !TtsEngine.engineName.isEmpty()
								&& !speakName.equalsIgnoreCase(TtsEngine.engineName)) {
							MyApp.controller.restartTtsEngine(actViewImage.this, task);
						} else {
							task.run();
						}
					} catch (Exception e) {

					}
				}

				@Override
				public boolean onColorChanged(String color) {
					try {
						getCurrentView().setTTS_TextColor(color);
						getCurrentView().redraw();
					} catch (Exception e) {

					}
					return super.onColorChanged(color);
				}

				@Override
				public void onModeChanged(TtsMode mode) {
					super.onModeChanged(mode);
				}
			}).show();
		} catch (Exception e) {

		}
	}

	public void btnQuickMenu_TTS_PauseClick(View view) {
		toggleTtsPause();
	}

	public void btnShortcutClick(View view) {
		try {
			if (getCurrentView() != null) {
				// Pinned shortcuts need API 26 (O). Older devices get an error toast instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					FileInfo doc = FileInfo.parse(getCurrentFileName());
					// A name that does not parse gives no shortcut and no message.
					if (doc == null) return;

					MyApp.controller.requestPinShortcut(this, ShortcutUtils.createShortcut(this, doc.getPath()));
				} else {
					Toaster.show(
							getBaseContext(),
							MessageLevel.ERROR,
							2131821775
					);
				}
			}
		} catch (Exception e) {

		}
	}

	public void btnTextFindNextClick(View view) {
		try {
			if (!findTextFromField(true)) return;

			getTextFinder().reset();
			getTextFinder().refresh();
			startTextSearch(true);
		} catch (Exception e) {

		}
	}

	public void btnTextFindPrevClick(View view) {
		try {
			if (!findTextFromField(false)) return;
			startTextSearch(false);
		} catch (Exception e) {

		}
	}

	public void btnTextFindResetClick(View view) {
		try {
			clearTextFind();
			ViewUtils.setText(findViewById(2131297084), "");
		} catch (Exception e) {

		}
	}

	public void btnTextFindStopClick(View view) {
		try {
			resetTextSize();
			getTextFinder().refresh();
		} catch (Exception e) {

		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Every key-down clears backAction. hoverActive ends up true only when that key is
				// BACK, and the event always goes on to super.
				backAction = KeyAction.NONE;
			}
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				hoverActive = event.getKeyCode() == KeyEvent.KEYCODE_BACK;
				backAction = KeyAction.NONE;
			}
		} catch (Exception e) {
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The pending request is consumed at once. PendingOpen is cleared before any check, so an
	 * early false return drops the request rather than leaving it for a later call.
	 */
	public boolean openPendingImage() {
		try {
			String path = PendingOpen.path;
			int page = PendingOpen.page;
			int offset = PendingOpen.offset;
			PendingOpen.clear();

			if (getCurrentView() == null) return false;

			if (path != null && !path.isEmpty()) {
				getCurrentView().setRootHandler(rootHandler);
				ImageCache.prepare(getApplicationContext());
				getCurrentView().refreshOptions();
				getCurrentView().refreshOptions();
				imageTasks.cancel();

				// Nothing is posted while the view is loading or closing. The request was already
				// cleared above, so it is not retried from here.
				if (getCurrentView().isLoading()) return false;
				if (getCurrentView().isClosing()) return false;

				try {
					// Returns true only when the show task was posted. If posting throws, the view
					// is sent CMD_SHOW_IMAGE instead and false is returned.
					imageTasks.post(() -> showImageAt(path, page, offset));
					return true;
				} catch (Exception e) {
					getCurrentView().sendCommand(ViewCommand.CMD_SHOW_IMAGE);
					return false;
				}
			}
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Search state: isDirty holds the last direction, filePath the last keyword and currentPage3
	 * the start page, where -1 means a restart is due. Searching "abc" forward and then "abc"
	 * backward resets it. A null or empty text returns false and leaves the state alone.
	 */
	public boolean findText(String text, boolean forward) {
		if (text == null || text.isEmpty()) return false;
		try {
			// a new keyword or direction restarts the search
			if (isDirty != forward || filePath.isEmpty() || !filePath.equals(text)) {
				isDirty = forward;
				filePath = text;
				currentPage3 = -1;
			}

			// The finder is reset only on a restart. Repeated calls with the same keyword and
			// direction continue from where the finder stands.
			if (currentPage3 < 0) {
				resetTextSize();
				currentPage3 = getCurrentPage();

				getTextFinder().setKeyword(filePath);
				getTextFinder().reset();
				getTextFinder().refresh();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A return of true means the touch is consumed. Only the LEFT zone is handled. A trigger mode
	 * other than BUTTON, LONG_PRESS or TOUCH accepts any gesture.
	 */
	public boolean handleTouchZone(View view, MotionEvent event, TouchInfo touch, TouchZone zone, GestureType gesture, boolean active) {
		if (view == null) return false;

		try {
			if (zone != TouchZone.LEFT) return false;

			ViewOptionTrigger mode = MyApp.controller.getViewOptionTrigger();
			if (mode == ViewOptionTrigger.BUTTON) {
				return false;
			} else if (mode == ViewOptionTrigger.LONG_PRESS) {
				if (gesture != GestureType.LONG_PRESS) {
					return false;
				}
			} else if (mode == ViewOptionTrigger.TOUCH) {
				if (gesture != GestureType.SINGLE_TAP) {
					return false;
				}
			}

			// touches near the screen edges are left to the other handlers
			if (TouchEdges.inLeftEdge(event, view.getWidth())) {
				return false;
			}
			if (TouchEdges.inRightEdge(event, view.getWidth())) {
				return false;
			}
			if (TouchEdges.inTopEdge(event, view.getHeight())) {
				return false;
			}
			if (TouchEdges.inBottomEdge(event, view.getHeight())) {
				return false;
			}

			// While active, the touch is still consumed, but the view option message is not sent
			// again.
			if (active) return true;

			sendMessage(ViewMessage.WM_TOUCH_VIEW_OPTION);
			return true;
		} catch (Exception e) {

			return false;
		}

	}

	public boolean findTextFromField(boolean forward) {
		try {
			EditText edit = (EditText) findViewById(2131297084);
			if (edit == null) return false;

			return findText(edit.getText().toString(), forward);
		} catch (Exception e) {

			return false;
		}
	}

	public void onStopHook() {
		try {
			pageState.stop(getBaseContext());
		} catch (Exception e) {

		}

		// A stopped activity drops any running sleep timer, so the icon and the title bar date are
		// refreshed to match.
		if (MyApp.controller.useSleepTimer()) {
			try {
				pageState.sleepEndTime = 0L;
				cancelSleepTimer();
				updateBookmarkIcon();
				sendMessage(ViewMessage.WM_TITLE_BAR_UPDATE_DATE);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// The loader registry gets the result first, then OpenHelper. Only a result neither of
			// them handles re-registers the screen receiver and reaches super.
			if (LoaderRegistry.get().handleActivityResult(this, requestCode, resultCode, data)) return;

			try {
				if (OpenHelper.handleActivityResult(this, requestCode, resultCode, data)) return;
			} catch (Exception e) {

			}

			ReceiverHelper.register(getApplicationContext(), this.screenReceiver);
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {

		}
	}

	public void onBookmarkDel(View view) {
		this.bookmarkPicker.show(this, new BookmarkPicker.Callback() {
			@Override
			public boolean onSelected(String path) {
				try {
					FileInfo info = FileInfo.parse(path);
					// A path that does not parse is ignored. The picker's own handling still runs.
					if (info != null) {
						actViewImage.removeBookmarkAt(actViewImage.this, info.getPage());
					}
				} catch (Exception e) {

				}
				return super.onSelected(path);
			}
		});
	}

	public void onBookmark_AddClick(View view) {
		addBookmark(MyApp.controller.getBookmarkDefault());
	}

	public void onBookmark_ListClick(View view) {
		try {
			new BookmarkListDialog(this, getCurrentFileName(), new BookmarkDialog.Listener() {
				@Override
				public void onClosed() {
					actViewImage.refreshBookmarks(actViewImage.this, getCurrentFileName());
				}

				@Override
				public boolean onItemSelected(String path) {
					try {
						// skipPrompt is cleared first and set again only just before opening, so
						// an empty or failing path leaves it false.
						OpenHelper.skipPrompt = false;
						actViewImage.refreshBookmarks(actViewImage.this, getCurrentFileName());

						// An empty path is rejected before any resolving. The bookmark list has
						// already been refreshed.
						if (path.isEmpty()) return false;

						String resolvedPath = MyApp.controller.resolvePath(actViewImage.this.getBaseContext(), path);

						String currentPath = getCurrentFileName();
						// The current file is remembered before the new one is opened, while
						// getCurrentFileName still returns it.
						actViewImage.rememberLastFile(actViewImage.this, currentPath);

						OpenHelper.skipPrompt = true;
						FileLoader fileLoader = LoaderRegistry.get();
						BaseActivity activity = actViewImage.this;
						fileLoader.open(activity, activity.rootHandler, new FileLoader.Callback() {

						}, resolvedPath, OpenMode.AUTO, true);
						return true;
					} catch (Exception e) {
						return false;
					}
				}

			}).show();
		} catch (Exception e) {

		}
	}

	public void onChange_TwoPageCur(View view) {
		try {
			// Split mode is not toggled while busy.
			if (busy) return;

			if (getCurrentView() == null) return;

			getCurrentView().setUserSplitMode(!getCurrentView().isUserSplitMode());

			String label = ViewUtils.getString(this, 2131821561);
			// The toast shows the label followed by ⇒ ON or ⇒ OFF, read after the toggle so it
			// reflects the new state.
			String text = getCurrentView().isUserSplitMode() ? label + " \u21d2 ON" : label + " \u21d2 OFF";

			Toaster.showText(
					this,
					MessageLevel.SYSTEM,
					text,
					false
			);

			getCurrentView().redraw();
		} catch (Exception e) {

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// super has already run, so a finishing activity skips only the reapplying below.
		if (isFinishing()) return;

		try {
			// During recreation nothing is reapplied, because the new instance does its own setup.
			if (MyApp.controller.isRecreating(this)) return;

			resetPlayback();

			MyApp.controller.applyScreenSettings(this);
			UiUtils.applySystemBars(this);
			MyApp.controller.applyTheme(this);
			setupLinkMenu();
			reapplyMenu();

			try {
				WebtoonAdapter adapter = webtoonAdapter;
				if (adapter != null) {
					adapter.refreshLayout();
				}
			} catch (Exception e) {

			}

			if (getCurrentView() == null) return;

			onCreateHook();

			// the page layout only has to be rebuilt when the orientation really changed
			if (lastOrientation != newConfig.orientation) {
				lastOrientation = newConfig.orientation;
				resetOptions();

				getCurrentView().onScreenSizeChanged(newConfig.screenWidthDp, newConfig.screenHeightDp);
				boolean rebuilt;
				String name = getCurrentFileName();
				FileInfo doc = FileInfo.parse(name);
				ViewType viewType = getViewType(name);
				// rebuilt is true only for an image file shown in split view. Other files rely on
				// the view type name check below.
				if (doc == null || !FileTypes.isImage(doc.getPath()) || !getCurrentView().isSplitView()) {
					rebuilt = false;
				} else {
					rebuilt = true;
				}
				try {
					if (!name.isEmpty()) {
						if (viewType.isWebtoon()) {
							// While busy with an adapter present, the update is retried 500 ms
							// later instead of being run now.
							if (busy && webtoonAdapter != null) {
								sendMessageDelayed(ViewMessage.WM_UPDATE_ALL_IMAGE_WEBTOON, 500);
							} else {
								getCurrentView().updateAllImages(true);
								getCurrentView().updateAllImages(false);
							}
						} else if ((rebuilt || viewType.name().contains("AUTO") || viewType.name().contains("TWO_PAGE"))
								&& (!created || rebuilt)) {
							openPreviousImage(name, false);
						}
					}
				} finally {
					// In finally, so created is cleared even if reopening the image throws. Later
					// orientation changes are then judged only by the conditions above.
					created = false;
				}
			}
		} catch (Exception e) {

		}
	}
}
