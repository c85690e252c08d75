package com.alvario.easyview;

import app.viewer.option.ActionCommand;
import app.viewer.option.ScrollUnit;
import app.viewer.option.TouchGesture;
import app.viewer.option.ViewMode;

import app.settings.FileListView;
import app.settings.ScreenOptionsPanel;

import app.files.FileRecord;
import app.files.FileType;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.config.AppUtils;
import app.config.ErrorCodeHolder;
import app.config.GestureConfig;
import app.context.ContextHelper;
import app.reader.settings.MessageCode;
import app.reader.settings.NoticeType;
import app.reader.settings.TouchMode;

import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.ContentListDialog;
import com.alvario.easyview.dialog.SwitchOptionDialog;
import com.alvario.easyview.ezview.BaseEzView;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import download.PausableTaskQueue;
import download.ThreadUtil;
import app.viewer.BluetoothMediaKeys;
import app.viewer.CallStateMonitor;
import app.viewer.MessageDispatcher;
import app.viewer.OneShotFlags;
import app.viewer.TabRefreshHelper;

public class actViewImage extends BaseActivity
{
	public static long timestamp;

	protected final GestureConfig viewHelper = new GestureConfig(this);
	protected volatile int loadState;
	protected volatile int autoScrollDelay;
	protected int scrollCount;
	protected int pageIndex;
	protected int currentPage;
	protected int currentPage2;
	
	protected final PointF downPoint = new PointF(0f,0f);
	protected final PointF lastPoint = new PointF(-1f,-1f);
	
	private final boolean optionFlag;
	private final boolean optionFlag2;

	private final OneShotFlags bookmarkStore;
	
	private final ViewMode settings;
	private final List pageList;
	
	private WebtoonViewController adapter;
	
	protected WebtoonRecyclerView viewer;

	private ViewGroup bottomBar;
	
	private final PausableTaskQueue cropOptionsR;
	
	public void applyViewSettings() {
		try {
			
			int padT = MyApp.instance.getInsetTop();
			int padB = MyApp.instance.getInsetTop();
			int padL = MyApp.instance.getInsetLeft();
			int padR = MyApp.instance.getInsetRight();
			
			if (MyApp.instance.isLayoutTheme()) padB = padT;
			
			AppUtils.applyPadding(overlayLayout, padT, padL, padB, padR);
			
			if (busy) {
				adapter.notifyDataChanged();
			}
		} catch (Exception err) {
			//ignore
		}
	}

	private int speakIndex;
	private String speakText;
	private ScreenOptionsPanel.Callback keyMapper;
	private FileListView.Listener fileListListener;
	private volatile boolean isLoading;
	private boolean created;
	private boolean fileOpening;
	private int pageOffset;
	private boolean hasStarted;
	private int lastSeekValue;
	private int lastOpenedPage;
	private int savedPage;
	private long lastActionTime;
	private boolean busy;
	private TEzViewImage imageView;
	private final AutoScroller pageState;
	private ViewGroup overlayLayout;
	private ViewGroup rootLayout;
	private boolean autoScrollActive;
	private Timer autoScrollTimer;

	/**
	 * Returns false only for NONE, a missing view or adapter, or an exception. Every other command
	 * returns true, including ones that map to no message.
	 */
	public boolean handleTouchAction(MotionEvent event, ActionCommand actionCommand, boolean down) {
		
		try {
			// The error code is reset before any early return, so a rejected touch still clears
			// it.
			ErrorCodeHolder.setCode(0);
			
			// In busy mode only the adapter is required; otherwise a current view must exist.
			if (!busy) {
				if (getCurrentView()==null) return false;
			} else {
				if (adapter==null) return false;
			}
			
			// The flag is set before the NONE check, so even a touch with no action sets it.
			bookmarkStore.setFlagA();
			
			if (actionCommand==ActionCommand.NONE) return false;
	        
			MessageCode cmd = null;
			
				switch (actionCommand)
				{
					case PAGE_PREV: { cmd = MessageCode.WM_VIEW_PAGE_PREV; break; }
					case PAGE_NEXT: { cmd = MessageCode.WM_VIEW_PAGE_NEXT; break; }
					case VIEW_OPTION: { cmd = MessageCode.WM_TOUCH_VIEW_OPTION; break; }
					case AUTO_SCROLL: { cmd = MessageCode.WM_TOUCH_AUTO_SCROLL; break; }
					// Cases that act directly leave cmd null, so no message follows them.
					case VIEW_CLOSE: { saveAndExit(); break; }
					case PAGE_PREV_10: { cmd = MessageCode.WM_VIEW_PAGE_PREV_10; break; }
					case PAGE_NEXT_10: { cmd = MessageCode.WM_VIEW_PAGE_NEXT_10; break; }
					case SCROLL_UP: { cmd = MessageCode.WM_VIEW_SCROLL_UP; break; }
					case SCROLL_DOWN: { cmd = MessageCode.WM_VIEW_SCROLL_DOWN; break; }
					case BRIGHT_UP: { cmd = MessageCode.WM_BRIGHT_UP; break; }
					case BRIGHT_DOWN: { cmd = MessageCode.WM_BRIGHT_DOWN; break; }
					case BRIGHT_SYSTEM: { cmd = MessageCode.WM_BRIGHT_SYSTEM; break; }
					case OPTION: { cmd = MessageCode.WM_TOUCH_OPTION; break; }
					case ROTATE_LEFT: { cmd = MessageCode.WM_TOUCH_ROTATE_LEFT; break; }
					case ROTATE_RIGHT: { cmd = MessageCode.WM_TOUCH_ROTATE_RIGHT; break; }
					case TTS_PLAY_PREV: { cmd = MessageCode.WM_TOUCH_TTS_PLAY_PREV; break; }
					case TTS_PLAY_NEXT: { cmd = MessageCode.WM_TOUCH_TTS_PLAY_NEXT; break; }
					case FILE_DELETE: { cmd = MessageCode.WM_TOUCH_FILE_DELETE; break; }
					case APP_EXIT: { cmd = MessageCode.WM_TOUCH_APP_EXIT; break; }
					case GOTO_HOMESCREEN: { cmd = MessageCode.WM_TOUCH_GOTO_HOMESCREEN; break; }
					case FILE_PREV: { openAdjacentFile(false); break; }
					case FILE_NEXT: { openAdjacentFile(true); break; }
					case FOLDER_PREV: { openToonModeFile(false); break; }
					case FOLDER_NEXT: { openToonModeFile(true); break; }
					case FIND: { onMenu_TextFind(null); break; }
					case SHUFFLE_ON_OFF: { setShuffleEnabled(!MyApp.instance.isShuffleOn()); break; }
					case SHUFFLE: { scrollPageChecked(true,true); break; }
						
					case TOC_LIST: { onFileListClick(getCurrentView()); break; }
					case FOLDER_LIST: { onFolderListClick(getCurrentView()); break; }
					case TITLE_LIST: { onTitleListClick(getCurrentView()); break; }
					case BOOKMARK: { onBookmark_ListClick(getCurrentView()); break; }
					case HISTORY: { onHistory_ListClick(getCurrentView()); break; }
					case BOOKMARK_ADD: { addBookmark(MyApp.instance.isBookmarkAddDefault()); break; }
					case BOOKMARK_ADD_DIRECT: { addBookmark(true); break; }
					// Both sync actions return here and never reach sendMessage.
					case SYNC_DOWNLOAD: { openFilePicker(); return true; }
					case SYNC_UPLOAD: { uploadCurrentFile(); return true; }
					
					case TOUCH_REVERSE: { 
						toggleSystemUi(getCurrentView());
						break; 
					}
					
					case TWO_PAGE_NOW: { cmd = MessageCode.CODE_TWO_PAGE_NOW; break; }
					case CHANGE_VIEW_DIRECT: { cmd = MessageCode.CODE_CHANGE_VIEW_DIRECT; break; }
					case CHANGE_PAGE_ORDER: { cmd = MessageCode.CODE_CHANGE_PAGE_ORDER; break; }
					case AUTO_CROP_ON_OFF: { cmd = MessageCode.CODE_AUTO_CROP_ON_OFF; break; }
					case CHANGE_THEME_LIGHT: { cmd = MessageCode.CODE_CHANGE_THEME_LIGHT; break; }
					case CHANGE_THEME_DARK: { cmd = MessageCode.CODE_CHANGE_THEME_DARK; break; }
					case CHANGE_THEME_ON_OFF: { cmd = MessageCode.CODE_CHANGE_THEME_ON_OFF; break; }
						
					case FILE_CONVERT: {
						cmd = MessageCode.CODE_FILE_CONVERT;
						break;
					}
					default: break;
				}
			
			if (cmd!=null) {
				sendMessage(cmd);
			}
			
			return true;
			
		} catch (Exception err) {
		}
		
		return false;
	}
		
	public void onResumeHook() {
		
	}
		
	protected boolean isInBottomZone(MotionEvent e) {
		if (viewer==null) return false;
		float y = e.getY();
		// The screen is split into fifths. Bottom means below 3/5 of the height: at a height of
		// 1000, y > 600. The middle band from 400 to 600 is in neither the top nor the bottom
		// zone.
		float yMin = (float) viewer.getHeight() * 3f / 5f;
		return (y>yMin)? true : false;
	}
	
	protected boolean isInTopZone(MotionEvent e) {
		if (viewer==null) return false;
		float y = e.getY();
		// Top means above 2/5 of the height: at a height of 1000, y < 400. The comparison is
		// strict, so y = 400 is outside.
		float yMax = (float) viewer.getHeight() * 2f / 5f;
		return (y<yMax)? true : false;
	}
	
	protected boolean isInLeftZone(MotionEvent e) {
		if (viewer==null) return false;
		float x = e.getX();
		// Left and right use the same 2/5 and 3/5 split on the width. At a width of 1000, x from
		// 400 to 600 is in neither zone.
		float xMax = (float) viewer.getWidth() * 2f / 5f;
		return (x<xMax)? true : false;
	}
	
	protected boolean isInRightZone(MotionEvent e) {
		if (viewer==null) return false;
		float x = e.getX();
		float xMax = (float) viewer.getWidth() * 3f / 5f;
		return (x>xMax)? true : false;
	}
	
	protected ActionCommand findTouchAction(TouchMode touchMode, TouchGesture gesture, MotionEvent event) {
		View view = viewer;
		if (view==null) return ActionCommand.NONE;
		return MyApp.instance.getTouchAction(touchMode, gesture, view.getWidth(), viewer.getHeight(), event);
	}
	
	public void dispatchMessage(final MessageCode code) {
		dispatchMessageWithDelay(code, 0);
	}
	
	/**
	 * When checkMainThread(false) is true, the code is queued through postMessage. Otherwise only
	 * the TTS codes run, calling their handler directly, and all other codes are dropped.
	 */
	public void dispatchMessageWithDelay(MessageCode code, int delay) {
		try {
			if (ThreadUtil.checkMainThread(false)) {
				if (code==MessageCode.TTS_SPEAK_DONE) {
					// A done message loses 50 ms of delay, and anything under 10 becomes 0. For
					// example, 200 becomes 150, and 55 becomes 5 and then 0.
					delay -= 50;
					if (delay<10) delay = 0;
				}
				postMessage(code, delay);
			} else {
				switch (code) {
					case TTS_SPEAK_START: { onTtsStart(delay); break; }
					case TTS_SPEAK_STOP: { onTtsStop(delay); break; }
					case TTS_SPEAK_CLOSE: { onTtsClose(delay); break; }
					case TTS_SPEAK_RESUME: { onTtsResume(delay); break; }
					case TTS_SPEAK_PAUSE: { onTtsPause(delay); break; }
					case TTS_SPEAK_DONE: { onTtsDone(delay); break; }
					case TTS_SPEAK_ERROR: { onTtsError(delay); break; }
					default: break;
				}
			}
		} catch (Exception err) {
		}
	}
	
	public void onTtsClose(int delay) {
		try {
			closeTts();
		} catch (Exception err) {
		}
	}
	
	public void onTtsDone(int delay) {
		try {
			pageState.prepare(getBaseContext());
			// A delay of 10 or less finishes at once. A longer delay re-posts the done message
			// with the full delay.
			if (delay<=10) {
				finishTts();
			} else {
				postMessage(MessageCode.TTS_SPEAK_DONE, delay);
			}
		} catch (Exception err) {
		}
	}
	
	public void onTtsError(int delay) {
		try {
			onTtsStop(delay);
		} catch (Exception err) {
		}
	}
	
	public void onTtsPause(int delay) {
		try {
			pauseTts();
		} catch (Exception err) {
		}
	}
	
	public void onTtsResume(int delay) {
		try {
			pageState.prepare(getBaseContext());
			resumeTts();
		} catch (Exception err) {
		}
	}
	
	public void onTtsStart(int delay) {
		try {
			pageState.prepare(getBaseContext());
			skipTtsForward();
		} catch (Exception err) {
		}
	}
	
	public void onTtsStop(int delay) {
		try {
			refreshTitleBar();
		} catch (Exception err) {
		}
	}
		
	public boolean onMenuClick(View v)
	{
		try {
			new SwitchOptionDialog(this).show();
		} catch (Exception err) {
			
		}
		
		// Returns true even when the dialog fails to open.
		return true;
	}
	
	public void setShuffleEnabled(boolean enabled) {
		if (getCurrentView()==null) return;
		try {
			getCurrentView().setShuffle(enabled);
			// The toast reads the stored shuffle state after the change, not the argument.
			if (MyApp.instance.isShuffleOn()) {
				MessageDispatcher.showToast(getApplicationContext(), NoticeType.SYSTEM, 2131821814, false);
			} else {
				MessageDispatcher.showToast(getApplicationContext(), NoticeType.SYSTEM, 2131821813, false);
			}
		} catch (Exception err) {
		}
	}
	
	public void addBookmark(boolean direct) {
		try {
			TabRefreshHelper.addBookmark(this, currentFileName(), getPagePosition(), getPageOffset(), "", new BookmarkDialog.Listener()
			{
				@Override
				public void onConfirm(BookmarkDialog dialog, String text) {
					// Bookmarks are marked changed before the lists refresh, so the refresh sees
					// the new state.
					setBookmarkChanged(actViewImage.this, true);
					TabRefreshHelper.refreshLists();
				}
			}, direct);
		} catch (Exception err) {
		}
	}
	
	@Override
	protected void attachBaseContext(Context context) {
		// Every later getBaseContext() call in this class returns this wrapped context.
		super.attachBaseContext(ContextHelper.wrap(context));
	}
	
	public void startAutoScroll() {
		startAutoScrollTimer(false);
	}
	
	public void cancelAutoScroll() {
		cancelAutoScrollTimer(true);
	}
	
	public void showFileOpenDialog(boolean folder) {
		try {
			final actViewImage ctx = this;

			// Playback is reset before the path check, so it is reset even when the dialog does
			// not open.
			resetPlayback();
			
			final String currentPath = currentFileName();
			if (currentPath==null || currentPath.isEmpty()) return;
						
			final FileRecord rootRecord = FileRecord.parse(currentPath);
			if (rootRecord == null) return;
						
			new ContentListDialog(this, folder, getCurrentView(), new ContentListDialog.ContentListListener()
			{
				@Override
				public void onReady() {
					sendMessageOf(actViewImage.this, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE, new String[0]);
				}
				@Override
				public boolean onItemClick(ContentListDialog dlg, String message)
				{
					try {
						
						FileRecord record = FileRecord.parse(currentPath);
						if (record == null) return false;
						
						// Only PDF sources react to a click. Any other type still returns true.
						FileType type = FileType.fromValue(record.joinWithTab(true,false,false));
						if (type==FileType.PDF) {
							record = FileRecord.parse(message);
							if (record == null) return false;
							
							// The item name must parse as an integer page. Anything else becomes
							// -1 and is ignored.
							int val;
							try {
							val = Integer.parseInt(record.getNameWithOptions(false,false));
							} catch (Exception ex) { val = -1; }
							
							if (val>=0) {
								String path = getSourcePath(ctx);
								showFileName(ctx,path);
								
								jumpToPageOf(ctx, val);
								resetScrollStateOf(ctx);	
							}
						}
						
						return true;
						
					} catch (Exception err) {
						return false;
					} finally {
						// The picker panel is hidden on every outcome, including failure.
						app.config.AppUtils.hideView(findViewById(R.id.filePickerPanel));
					}
				}

				@Override
				public boolean onItemLongClick(ContentListDialog dlg, String message)
				{
					try {
						
						FileRecord record = FileRecord.parse(message);
						if (record == null) return false;
							
						record.setMinPage(-6);
						FileType type = FileType.fromPath(record.getPathString());
						
						// Archives and images count as image files. Any other type never jumps to
						// a page.
						boolean imageFile = false;
						if (FileType.isArchive(type)) imageFile = true;
						else if (FileType.isImage(type)) imageFile = true;
						
						boolean loading = isContentOpen(ctx);
						if (imageFile==false) loading = false;
						
						// Only a non-archive image with content already open can jump to a page in
						// place.
						boolean subFileLoaded = FileType.isArchive(type)==false ? loading : false;
						int subFileIndex = -1;
						
						if (subFileLoaded) {
							// The path comparison ignores case. A path that is not the root, or is
							// not found in the page list, falls through to showMessage.
							if (record.getPathString().equalsIgnoreCase(rootRecord.getPathString())) {
								subFileIndex = getPageAdapter(ctx).pages.indexOfPath(record.toString());
								if (subFileIndex < 0) loading = false;
							} else {
								loading = false;
							}
						}
						
						if (loading && subFileIndex>=0) {
							jumpToPageOf(ctx, subFileIndex);
							return true;
						}
						
						showMessage(ctx, record.toString());
						return true;
						
					} catch (Exception err) {
						return false;
					}
				}
				@Override
				public void onBeforeLoad () {
					sendMessageOf(actViewImage.this, MessageCode.WM_MSG_PROGRESS_DELAY, new String[0]);
				}
				
			}).show();
		} catch (Exception err) {

		}
	}

	/**
	 * The cancel comes first, so a running timer is stopped and WM_AUTO_SCROLL_STOP is sent before
	 * the start. It also sets defaultEnabled to true, which is turned back to false further down.
	 */
	public void startAutoScrollTimer(final boolean byControl) {
		
		try {
			cancelAutoScroll();
			
			BluetoothMediaKeys.startMediaSession(this, settings, MyApp.instance.isWakeLockEnabled(), getPageListener2());
			CallStateMonitor.enabled = false;
			
			// A cancelled Timer cannot schedule again. The cancel above nulls the field, so this
			// always builds a fresh Timer.
			if (autoScrollTimer==null) autoScrollTimer = new Timer();
			
			ScrollUnit scrollUnit = MyApp.instance.getScrollUnit();
			
			// sources that are not webtoons only scroll page by page
			if (!getSourceSettings(currentFileName()).isWebtoon()) {
				ScrollUnit pageUnit = ScrollUnit.PAGE;
				if (scrollUnit != pageUnit) scrollUnit = pageUnit;
			}
			
			// A NONE unit schedules nothing. The media session and CallStateMonitor changes above
			// still take effect.
			if (scrollUnit == ScrollUnit.NONE) return;
			
			setScrollUnitFor(scrollUnit,byControl);
			
			// loadState is the repeat period in milliseconds. Timer.schedule rejects a period of
			// zero or less, so it is raised to at least 10.
			if (loadState<10) loadState=10;
			
			isLoading = false;
			
			scrollCount = MyApp.instance.getAutoScrollStep();
			pageIndex = 0;
			
			BaseEzView.defaultEnabled = false;
			autoScrollActive = false;
			
			final ScrollUnit unitForTask = scrollUnit;
			
			// run() executes on the Timer's background thread. It only sends messages and does not
			// touch views.
			final TimerTask timerTask = new TimerTask() {
				@Override
				public void run() { 
					// A tick is skipped while a file is opening. The timer keeps running and tries
					// again on the next period.
					if (isFileOpening(actViewImage.this)) {
						return;
					}
					try {
						setSyncPending(actViewImage.this, true);
						
						MyApp.instance.advanceAutoScroll();
						
						switch (unitForTask) {
							case PAGE: {
								sendMessageOf(actViewImage.this, MessageCode.AUTO_SCROLL_PAGE, new String[0]);
								break;
							}
							
							case BLIND_LINE:
							case LINE:
							case PIXEL: {
								sendMessageOf(actViewImage.this, MessageCode.AUTO_SCROLL_LINE, new String[0]);
								break;
							}
							
							default: break;
						}
						
					} finally {
						// Cleared in finally, so the pending flag does not stay set if sending
						// throws.
						setSyncPending(actViewImage.this, false);
					}
				}
			};

			if (getCurrentView()!=null) {
				getCurrentView().autoScrollState = MyApp.instance.getScrollUnit();
			}
				
			sendMessage(MessageCode.WM_AUTO_SCROLL_START);
			updateOrientationState();
			
			// autoScrollDelay is the first delay in milliseconds. A negative value throws here,
			// the catch swallows it, and nothing is scheduled.
			autoScrollTimer.schedule(timerTask, autoScrollDelay, loadState);
		} catch (Exception ex) { }
		
	}

	/**
	 * The stop message is sent even when no timer was running.
	 */
	public void cancelAutoScrollTimer(boolean isStop) {
		try {
			BaseEzView.defaultEnabled = true;
			if (autoScrollTimer!=null) {
				try {
					autoScrollTimer.cancel();
				} catch (Exception ex) { }
				
				autoScrollTimer = null;
			}
			
			if (getCurrentView()!=null) {
				getCurrentView().autoScrollState = 
					ScrollUnit.NONE;
			}
			
			sendMessage(MessageCode.WM_AUTO_SCROLL_STOP);
		} catch (Exception err) {
			
		}
	}

	public void pauseFileOpening() {}

	/**
	 * All steps share one try. If getCurrentView() is null, the speech helper is not reset.
	 */
	public void resetTtsState() {
		try {
			resetTextSize();
			speakIndex = -1;
			speakText = "";
			
			getCurrentView().resetPageBuffer();
			
			// The text is cleared before stop and clear.
			getSpeechHelper().setText("");
			getSpeechHelper().stop();
			getSpeechHelper().clear();
		} catch (Exception err) {
		}
	}
	
	public void btnControl_TTS_PlayCurClick(View view) {
		try {
			getCurrentView().stopPlayback();
			stopSession();
			
			if (!pageState.isPlayable()) {
				return;
			}
			
			refreshTitleBar();
			skipTtsForward();
			
		} catch (Exception err) {
			
		} finally {
			// The finally always clears the busy and stopped flags and ends the session, even
			// after an early return. Buttons update only while speech is inactive.
			AutoScroller.setBusy(pageState,false);
			AutoScroller.setStopped(pageState, false);
			
			try {
				stopSession();
				if (!MyApp.instance.isSpeakingActive()) updateButtons();
			} catch (Exception ex) { }
		}
	}

	public void btnControl_TTS_PlayCur_TextSelect(View view) {
		try {
			// currentIndex is restored from savedPage. A negative index skips the progress report.
			pageState.currentIndex = savedPage;
			
			if (pageState.currentIndex >=0) {
				pageState.onSpeakProgress(getBaseContext(), pageState.currentIndex);
			}
			
			hasStarted = true;
			
			reloadImages(false);
			
		} catch (Exception err) {
			
		} finally {
			AutoScroller.setBusy(pageState,false);
			AutoScroller.setStopped(pageState, false);
			
			try {
				stopSession();
				if (!MyApp.instance.isSpeakingActive()) updateButtons();
			} catch (Exception ex) { }
		}
	}

	public void btnControl_TTS_PlayNextClick(View view) {
		try {
			
			getCurrentView().stopPlayback();
			
			stopSession();
			
			if (!pageState.isPlayable()) {
				return;
				
			} else {
			
				final int index = pageState.currentIndex;
				
				getCurrentView().resetPageBuffer();
				
				refreshTitleBar();
				
				hasStarted = true;
				
				// The current index is copied to savedPage and lastIndex before progress is
				// reported, so both match the page being spoken.
				savedPage = index;
				
				pageState.lastIndex = index;
				pageState.onSpeakProgress(getBaseContext(), savedPage);
				
				skipTtsForward();
			}
			
		} catch (Exception err) {
			
		} finally {
			AutoScroller.setBusy(pageState,false);
			AutoScroller.setStopped(pageState, false);
			
			try {
				stopSession();
				if (!MyApp.instance.isSpeakingActive()) updateButtons();
			} catch (Exception ex) { }
		}
	}
}
