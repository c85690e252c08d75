package com.alvario.easyview;

import app.viewer.option.ViewMode;

import app.settings.TextOptionMenu;
import app.settings.FileListView;
import app.settings.DocumentLoader;
import app.settings.ViewAlphaHelper;
import app.files.FileRecord;
import app.page.PageInfo;
import app.page.PageInfoList;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.dialog.GravityDialog;
import com.alvario.easyview.dialog.SwitchSettingsDialog;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.ResultPanel;
import com.alvario.easyview.ezview.ZoomPanel;
import java.util.List;
import java.util.Locale;

import download.PausableTaskQueue;

import app.config.AppUtils;
import app.config.IntentLauncher;
import app.reader.settings.PageType;
import app.reader.settings.ContentType;
import app.reader.settings.MessageCode;
import app.reader.settings.TabCloseMode;
import app.reader.settings.ReaderState;
import app.text2.TextEncoding;
import speech.TtsManager;
import speech.SpeechState;
import app.viewer.ConnectCounter;
import app.viewer.NavigationHistory;
import app.viewer.BluetoothMediaKeys;
import app.viewer.BannerAdManager;
import app.viewer.CallStateMonitor;
import app.viewer.OneShotFlags;

public class actViewText extends ViewerActivityBase {

	private ViewGroup baseLayout;

	private final ViewMode viewType = ViewMode.TEXT;
	private final PageType pageType = PageType.TEXT;

	private final boolean autoScrolling;
	private final boolean closing;
	private final List itemList;
	private final BannerAdManager bannerAdManager;
	private final IntentLauncher bookmarkListState;
	private final IntentLauncher bookInfoLauncher;
	private final TtsController ttsController;
	private final int defaultFontSize;
	private final int colorIndex;
	private final boolean isActive;
	private final int initialPosition;
	private final ResultPanel resultPanel;
	private final NavigationHistory navigationHistory;
	private final int autoScrollStep;
	private final PageInfo pageInfo;
	private final List entryList;
	private final PageInfoList pageInfoList;
	private final String initialTitle;
	private final int repeatCount;
	private final OneShotFlags oneShotFlags;
	private final PausableTaskQueue taskQueue;

	private int backgroundColor = 0;

	private final PowerManager.WakeLock wakeLock;

	private boolean isPaused;

	private TEzViewText textView;

	private final BroadcastReceiver screenReceiver;

	private String filePath;
	private int lastPage;
	private int lastLine;

	// 뷰어 클릭 시 최근 클릭 시간
	private long lastTapTime = 0L;

	private String fileName;
	private ReaderState readerState;
	private boolean autoScroll;
	private String bookTitle;

	private TextOptionMenu.Listener menuListener;
	private DocumentLoader.LoaderCallback loaderCallback;
	private FileListView.Listener fileListListener;

	private CallStateMonitor autoScrollTimer = null;

	private PdfViewDialog dialog = null;

	private boolean layoutChanged;
	private boolean restartPending;

	private boolean openTextFile(String arg, boolean arg2) {
		return openFile(arg, ContentType.TEXT, arg2);
	}

	private boolean setVerticalMode2(boolean arg) {
		return handleBackPressed(arg, true);
	}

	/**
	 * Created lazily on first use and cached, so every caller gets the same listener instance.
	 */
	private TextOptionMenu.Listener getMenuListener3() {
		if (menuListener == null) {
			menuListener = new TextOptionMenu.Listener() {

				@Override
				public AppCompatActivity getActivity() {
					return actViewText.this;
				}

				@Override
				public void onDismiss() {
					try {
						onNoActionClick(null);
						refreshPageView2(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onPageOptionChanged() {
					try {
						if (getReaderView(actViewText.this) != null) {
							getReaderView(actViewText.this).setPagePrevLine(MyApp.controller.isPagePrevLine());
							getReaderView(actViewText.this).setPageSkipBlankLine(MyApp.controller.isSkipBlankLine());
							// With move preview off, the pager content is hidden right after the
							// page options are applied.
							if (!MyApp.controller.isPageMovePreview())
								getTextPager(actViewText.this).hideContent();
						}
					} catch (Exception ex) {
					}
				}

				@Override
				public void onIndentChanged() {
					postOnUiThread(actViewText.this, this::refreshIndent);
				}

				private void refreshIndent() {
					try {
						onResumeUi(actViewText.this);

						getReaderView(actViewText.this).beginUpdate();
						getReaderView(actViewText.this).setIndentSize(MyApp.controller.getIndentSize());
						getReaderView(actViewText.this).setTrimLeft(MyApp.controller.isTrimLeft());
					} catch (Exception ex) {
					} finally {
						getReaderView(actViewText.this).endUpdate();
						refreshPageView(actViewText.this);
					}
				}

				@Override
				public void onHistoryReset() {
					getDialogLauncher(actViewText.this).resetHistory(actViewText.this);
				}

				@Override
				public void onPageLastCheckChanged() {
					try {
						getReaderView(actViewText.this).setPageLastCheck(MyApp.controller.isPageLastFill());
					} catch (Exception ex) {
					}
				}

				@Override
				public void onSplitLineChanged() {
					// Base view and title view are rebound before the split setting, and the page
					// is refreshed before relayout and resetReader. The split-mode, margin-split
					// and view-direction handlers keep this same order.
					try {
						onResumeUi(actViewText.this);

						getReaderView(actViewText.this).setBaseView(getContentView(actViewText.this));
						getReaderView(actViewText.this).setTextView(getTitleView(actViewText.this));
						getReaderView(actViewText.this).setSplitLine(MyApp.controller.isSplitLineOn());
						refreshPageView(actViewText.this);
						getReaderView(actViewText.this).relayout();

						resetReader(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onMarginSplitChanged() {
					postOnUiThread(actViewText.this, this::refreshMarginSplit);
				}

				private void refreshMarginSplit() {
					try {
						onResumeUi(actViewText.this);

						getReaderView(actViewText.this).setBaseView(getContentView(actViewText.this));
						getReaderView(actViewText.this).setTextView(getTitleView(actViewText.this));
						getReaderView(actViewText.this).setMarginSplit(MyApp.controller.getMarginSplit());
						refreshPageView(actViewText.this);
						getReaderView(actViewText.this).relayout();

						resetReader(actViewText.this);
					} catch (Exception ex) {
					}
				}

				private void refreshLineType() {
					try {
						onResumeUi(actViewText.this);

						// The line type is written only when it differs from the controller; the
						// page is refreshed either way.
						if (getReaderView(actViewText.this).getTextArrange_LineType() != MyApp.controller.getArrangeType()) {
							getReaderView(actViewText.this).setTextArrange_LineType(MyApp.controller.getArrangeType());
						}
					} catch (Exception ex) {
					} finally {
						refreshPageView(actViewText.this);
					}
				}

				@Override
				public void onSplitModeChanged() {
					postOnUiThread(actViewText.this, this::refreshSplitMode);
				}

				private void refreshSplitMode() {
					try {
						onResumeUi(actViewText.this);

						getReaderView(actViewText.this).setBaseView(getContentView(actViewText.this));
						getReaderView(actViewText.this).setTextView(getTitleView(actViewText.this));
						getReaderView(actViewText.this).setSplitMode(MyApp.controller.getSplitType());
						refreshPageView(actViewText.this);
						getReaderView(actViewText.this).relayout();

						resetReader(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onTextAlignChanged() {
					try {
						onResumeUi(actViewText.this);

						// The alignment is written only when it differs; the finally refresh still
						// runs on every call.
						if (getReaderView(actViewText.this).getTextAlign() != MyApp.controller.getTextAlign()) {
							getReaderView(actViewText.this).setTextAlign(MyApp.controller.getTextAlign());
						}
					} catch (Exception ex) {
					} finally {
						refreshPageView(actViewText.this);
					}
				}

				@Override
				public void onForceLineTypeChanged() {
					postOnUiThread(actViewText.this, this::refreshForceLineType);
				}

				private void refreshForceLineType() {
					try {
						// Nothing is refreshed when the forced line type already matches.
						if (getReaderView(actViewText.this).getTextArrange_ForceLineType() != MyApp.controller.getArrangeForceTypeValue()) {
							getReaderView(actViewText.this).setTextArrange_ForceLineType(MyApp.controller.getArrangeForceTypeValue());
							// Each arrange setting clears the skip flag before refreshPageView2;
							// the galmuri, HTML tag, language, space and replace handlers follow
							// the same pattern.
							getReaderView(actViewText.this).setSkip(false);
							refreshPageView2(actViewText.this);
						}
					} catch (Exception ex) {
					}
				}

				@Override
				public void onGalChanged() {
					postOnUiThread(actViewText.this, this::refreshGalmuri);
				}

				private void refreshGalmuri() {
					try {
						getReaderView(actViewText.this).setTextArrange_Gal_Use(MyApp.controller.isGalmuriArrange());
						getReaderView(actViewText.this).setSkip(false);
						refreshPageView2(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onHtmlTagChanged() {
					postOnUiThread(actViewText.this, this::refreshHtmlTag);
				}

				private void refreshHtmlTag() {
					try {
						getReaderView(actViewText.this).setTextArrange_HtmlTag_Del(MyApp.controller.isHtmlTagArranged());
						getReaderView(actViewText.this).setSkip(false);
						refreshPageView2(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onLangDeleteChanged(String title) {
					postOnUiThread(actViewText.this, this::refreshLangDelete);
				}

				private void refreshLangDelete() {
					try {
						getReaderView(actViewText.this).setTextArrange_LangDelete(MyApp.controller.getDeleteLang());
						getReaderView(actViewText.this).setSkip(false);
						refreshPageView2(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onLineTypeChanged() {
					postOnUiThread(actViewText.this, this::refreshLineType);
				}

				@Override
				public void onSpaceDeleteChanged() {
					postOnUiThread(actViewText.this, this::refreshSpaceDelete);
				}

				private void refreshSpaceDelete() {
					try {
						getReaderView(actViewText.this).setTextArrange_Space_Del(MyApp.controller.isArrangeSpaceOn());
						getReaderView(actViewText.this).setSkip(false);
						refreshPageView2(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onTextReplaceChanged() {
					postOnUiThread(actViewText.this, this::refreshTextReplace);
				}

				private void refreshTextReplace() {
					try {
						getReaderView(actViewText.this).setTextArrange_TextReplace_Use(MyApp.controller.isArrangeReplace());
						getReaderView(actViewText.this).setSkip(false);
						refreshPageView2(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onTrimLeftChanged() {
					postOnUiThread(actViewText.this, this::refreshIndentAndTrim);
				}

				private void refreshIndentAndTrim() {
					try {
						onResumeUi(actViewText.this);

						getReaderView(actViewText.this).beginUpdate();
						getReaderView(actViewText.this).setIndentSize(MyApp.controller.getIndentSize());
						getReaderView(actViewText.this).setTrimLeft(MyApp.controller.isTrimLeft());
					} catch (Exception ex) {
					} finally {
						getReaderView(actViewText.this).endUpdate();
						refreshPageView(actViewText.this);
					}
				}

				@Override
				public void onTrimRightChanged() {
					postOnUiThread(actViewText.this, this::refreshTrimRight);
				}

				private void refreshTrimRight() {
					try {
						onResumeUi(actViewText.this);

						getReaderView(actViewText.this).beginUpdate();
						getReaderView(actViewText.this).setTrimRight(MyApp.controller.isTrimRight());
					} catch (Exception ex) {

					} finally {
						getReaderView(actViewText.this).endUpdate();
						refreshPageView(actViewText.this);
					}
				}

				@Override
				public void onViewDirectChanged() {
					try {
						onResumeUi(actViewText.this);

						getReaderView(actViewText.this).setBaseView(getContentView(actViewText.this));
						getReaderView(actViewText.this).setTextView(getTitleView(actViewText.this));
						getReaderView(actViewText.this).setViewDirect(MyApp.controller.getViewDirect());
						refreshPageView(actViewText.this);
						getReaderView(actViewText.this).relayout();

						resetReader(actViewText.this);
						// Only the view-direction change also rebinds the pager after the reset.
						getTextPager(actViewText.this).rebind(actViewText.this);
					} catch (Exception ex) {
					}
				}

				@Override
				public void onEncodingChanged(TextEncoding encType) {
					try {
						boolean isDecode = getReaderView(actViewText.this).changeEncoding(encType);
						// The encoding is saved for the file and the page redrawn only when
						// changeEncoding reports a successful decode.
						if (isDecode) {
							MyApp.controller.saveFileEncoding(getBaseContext(), getCurrentFilePath(actViewText.this));
							getReaderView(actViewText.this).setSkip(false);
							refreshPageView2(actViewText.this);
						}
					} catch (Exception ex) {
					}
				}

				@Override
				public TextEncoding getEncodeType() {
					return getReaderView(actViewText.this).getEncodeType();
				}

				@Override
				public String getDocName() {
					return getReaderView(actViewText.this).docName;
				}
			};
		}
		return menuListener;
	}


	private void showDialogMessage(MessageCode what, int delayMillis, String... params) {
		// Posts through the handler after delayMillis; showAlertMessage is the same call with no
		// delay.
		AppUtils.sendFileMessageDelayed(getHandler(), what.getCode(), delayMillis, params);
	}

	private void showSettingsDialog() {
		try {
			handleBackKey2();
			SwitchSettingsDialog dialog = new SwitchSettingsDialog(this, new GravityDialog.Options());
			// The dialog is built and immediately passed to dismiss2 after handleBackKey2 runs.
			dialog.dismiss2();
		} catch (Exception ex) {
		}
	}

	private void previousPage(View arg2) {
		// No lower bound is checked here; any range handling is left to setPageFromSeek.
		setPageFromSeek(getCurrentPage() - 1);
	}

	static void updateViewState(actViewText act) {
		act.restoreSettings();
	}

	static void openSearchDialog(actViewText act, View v) {
		act.showSearchDialog(v);
	}

	/**
	 * Returns false both when no text view exists and when setting the page throws.
	 */
	private boolean gotoPage(int pageIndex) {
		try {
			if (getTextView2() == null) return false;

			getTextView2().setPage(pageIndex);
			return true;
		} catch(Exception ex) {
			return false;
		}
	}

	private void handleBackKey() {
		TabCloseMode mode = MyApp.controller.getBackKeyFile();
		long currentTime = System.currentTimeMillis();

		switch (mode) {
			case CLOSE:
				saveReadPosition();
				break;

			case CONFIRM:
				showExitDialog(ReaderState.VIEW_EXIT);
				break;

			// A second press within 300 ms of the first saves the position. The stamp is reset to
			// 0 so a third quick press starts a new pair instead of firing again.
			case DOUBLE_TAB: {
				long timeDiff = currentTime - lastTapTime;

				if (timeDiff < 300L) {
					lastTapTime = 0;
					saveReadPosition();
				} else {
					lastTapTime = currentTime;
				}
				break;
			}
			default:
				// 처리하지 않음
				break;
		}
	}

	/**
	 * Fallback chain: the view's own background, then the configured back color, then the accent
	 * color, then opaque black. A result of 0 counts as unset, so a fully transparent color is
	 * never returned.
	 */
	private int resolveBackgroundColor() {
		backgroundColor = 0;

		try {
			if (getTextView2() != null)
				backgroundColor = getTextView2().getBackgroundColor();
			else
			 	throw new RuntimeException();

		} catch (Exception ex) {
			try {
				backgroundColor = Color.parseColor(MyApp.controller.getBackColor());
			} catch (Exception ex2) {
			}
		}

		if (backgroundColor == 0)
			backgroundColor = MyApp.controller.getAccentColor(actViewText.this);
		if (backgroundColor == 0)
			backgroundColor = 0xff000000;

		return backgroundColor;
	}

	/**
	 * Computes the slider position as a percentage with two decimals. For example, zero-based page
	 * 4 of 20 shows as page 5 and gives 25%. If a text offset is known, offset 3000 in a
	 * 12000-character buffer also gives 25.00. With no pages (total below 1) the percent stays 0.
	 */
	private void showPageSlider(View arg2) {
		try {
			searchAgain();

			if (getTextView2() == null) return;

			// The view's page index is zero-based; the panel shows it one-based.
			final int page = getTextView2().getInfo_Page() + 1;
			final int total = getTextView2().getInfo_PageMax();
			float percent = 0f;

			int picker = getTextView2().getTextOffset(-1);
			int fileSize = getTextView2().getFileBufLen();

			if (total >= 1) {
				percent = page * 100.0f / total;
				if (percent >= 100f) percent = 100f;

				// On any page but the last, the text offset is preferred over the page ratio when
				// both offset and buffer length are valid. The last page keeps exactly 100 so the
				// slider reaches the end.
				if (percent != 100f && picker >= 0 && fileSize > 0)
					percent = (picker * 100.0f) / fileSize;
				try {
					// Rounded through a locale-neutral format so parsing back never fails on a decimal comma
					percent = Float.parseFloat(String.format(Locale.US, "%.2f", percent));
				} catch (Exception ex) {
					// If the rounding fails, the slider falls back to 0 rather than an unrounded
					// value.
					percent = 0f;
				}
			}

			ZoomPanel.showPanel(actViewText.this, getToolbarContainer(), percent, page, total, true, new TextZoomListener(actViewText.this, fileSize));
		} catch (Exception e) {
		}
	}


	private void showAlertMessage(MessageCode what, String... params) {
		AppUtils.sendFileMessageDelayed(getHandler(), what.getCode(), 0L, params);
	}


	private void updateMenuVisibility() {
		boolean isReady = isReaderLoading();
		boolean isSpeaking = ttsController.isSpeaking();
		// Full menu state is refreshed only while speech is actively playing or the reader is
		// loading; otherwise only the sync icon is cleared.
		boolean visibility = (isSpeaking && ttsController.isSpeakingNow()) || isReady;

		if (visibility) {
			updateSyncIcon(dialog == null);
			setAutoScrollIcon(isReaderLoading());
			updateTtsButton(TtsManager.getState());
		} else {
			updateSyncIcon(false);
		}
	}


	static void applyImageState(actViewText act, ImageView image, boolean pressed) {
		act.setIconVisible(image, pressed);
	}

	static void handleMenuClick(actViewText act, View v) {
		act.showBookmarkDialog(v);
	}

	private void registerTimeReceiver() {
		// Detaches screenReceiver and releases the Bluetooth media keys unless the keep option is
		// set.
		try {
			ConnectCounter.detach(getBaseContext(), screenReceiver);

			if (MyApp.controller.isBtKeep() == false) saveViewType();
		} catch (Exception ex) {
		}
	}

	private void saveViewType() {
		BluetoothMediaKeys.releaseIfIdle(viewType);
	}

	private ViewAlphaHelper.ViewActions createQuickMenuListener() {
		return new ViewAlphaHelper.ViewActions() {
			@Override
			public void onAttach(View view) {
				actViewText.this.btnQuickMenu_AutoScrollClick(view);
			}

			@Override
			public void onDetach(View view) {
				actViewText.this.btnQuickMenu_AutoScroll_OptionClick(view);
			}

			@Override
			public boolean isEnabledFor(View itemView) {
				actViewText.handleViewClick2(actViewText.this, itemView);
				return true;
			}

			@Override
			public void onShowView(View view) {
				actViewText.this.btnQuickMenu_TTSClick(view);
			}

			@Override
			public void onHideView(View view) {
				actViewText.this.btnQuickMenu_TTS_OptionClick(view);
			}

			@Override
			public void onUpdateView(View view) {
				actViewText.this.btnQuickMenu_TTS_PauseClick(view);
			}


			@Override
			public void onSelectView(View view) {
				actViewText.this.btnControl_TTS_PlayCurClick(view);
			}

			@Override
			public void onDeselectView(View view) {
				actViewText.this.btnControl_TTS_PlayNextClick(view);
			}

			@Override
			public void onFocusView(View view) {
				actViewText.this.btnControl_TTS_PlayPrevClick(view);
			}

			@Override
			public void onBlurView(View view) {
				actViewText.this.btnControl_TTS_PosRestoreClick(view);
			}

			@Override
			public void onResetView(View view) {
				actViewText.this.btnControl_TTS_TimerClick(view);
			}
		};
	}

	private void createNewText(View arg2) {
		try {
			if (getTextView2() == null) return;
			// Reopens the first segment of the current file as a fresh record. History is cleared,
			// the record is starred, and both minimum and current page are reset to 0.
			FileRecord fileInfo = FileRecord.parse(getCurrentFileName());
			if (fileInfo != null) {
				final String filePath = fileInfo.getFirstSegment();
				fileInfo.clearAll();
				fileInfo.reload(filePath);
				fileInfo.setStarred(true);
				fileInfo.setMinPage(0);
				fileInfo.setCurrentPage(0);

				openLink(fileInfo.toString(), ContentType.AUTO);
			}
		} catch (Exception ex) {
		}
	}

	static void refreshColors(actViewText act) {
		act.applyColors();
	}

	static boolean handleLongClick(actViewText act, View v) {
		return act.showSyncMenu(v);
	}

	// Receives time-tick and battery broadcasts
	private BroadcastReceiver createTimeReceiver() {
		try {
			return new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Broadcasts without an intent or an action are ignored before any state is
					// touched.
					if (intent == null) return;

					try {
						String action = intent.getAction();
						if (action == null) return;

						ConnectCounter.handle(getBaseContext(), intent);

						// Computed once per broadcast, so the keep-screen decision and the state
						// refresh agree on whether reading or speech is active.
						boolean isReady = isReaderLoading() || TtsManager.getState() == SpeechState.PLAY;
						if (isReady)
							MyApp.controller.refreshState();

						// Matched with contains rather than equals, so any action string embedding
						// these names also triggers the branch.
						if (action.contains(Intent.ACTION_TIME_TICK)) {
							refreshLayout(actViewText.this);
							MyApp.controller.updateKeepScreen(actViewText.this, getContentView(actViewText.this), getWakeLock(actViewText.this), isReady);
							refreshToolbar(actViewText.this);
							MyApp.controller.checkIdleTimeout(actViewText.this);
						} else if (action.contains(Intent.ACTION_BATTERY_CHANGED)) {
							refreshLayout(actViewText.this);
							MyApp.controller.onBatteryChanged(actViewText.this, intent);
						}
					} catch (Exception ex) {
					}
				}
			};
		} catch (Exception ex) {
		}
		return null;
	}

	private void initDbHelper() {
		try {
			// The field takes whatever stop returns, so the stored monitor always reflects the
			// stop result.
			autoScrollTimer = CallStateMonitor.stop(this, autoScrollTimer);
		} catch (Exception ex) {
		}
	}

	private TextView findTitleView() {
		return (TextView) findViewById(R.id.tvViewTextTitle);
	}

	/**
	 * Turns case-insensitive search off and clears old results so the next search uses the new
	 * setting; onPositiveClick is the mirror that turns it on.
	 */
	private void onNegativeClick(DialogInterface dialog, int which) {
		getPopupPanel().ignoreCase = false;
		getPopupPanel().clearResults();
		updateStatusText();
	}

	/**
	 * Showing the panel binds the page-number click, refreshes the page display, and re-seeks to
	 * the current page. Hiding it runs searchAgain instead. Bookmarks refresh in both cases, but
	 * only when the panel exists.
	 */
	private void setLayoutMode(boolean show) {
		try {
			getToolbarHolder().reset();
			updateToolbarIcons();
			AppUtils.showView(getToolbarHolder().getRoot());

			ViewGroup panel = getToolbarContainer();
			if (panel != null) {
				updateSyncIcon(show);
				ZoomPanel.hidePanel(this, panel);

				if (show) {
					TextView pageText = (TextView) findViewById(R.id.tvPageOnViewText);
					if (pageText != null)
						pageText.setOnClickListener(this::onNextClick);

					updatePageDisplay();
					clearSelection();
					AppUtils.showView(panel);
					try {
						if (getTextView2() != null)
							setPageFromSeek(getCurrentPage());
					} catch (Exception ex) { }
				} else {
					AppUtils.hideView(panel);
					searchAgain();
				}

				refreshBookmarks();
			}
		} catch (Exception ex) {
		}
	}

	static void updateFileTitle(
			actViewText act,
			String title,
			String fileName,
			boolean lightTheme) {
		act.applyColorsIfNeeded(title, fileName, lightTheme);
	}

	static void openFileByMode(actViewText act, String filePath, ContentType openMode) {
		act.openLink(filePath, openMode);
	}

	/**
	 * The receiver is detached first (via registerTimeReceiver) and then attached again, so
	 * repeated calls never leave it registered twice. Battery state is then refreshed with a null
	 * intent before the reader loads.
	 */
	private void unregisterAll() {
		try {
			registerTimeReceiver();

			ConnectCounter.attach(getApplicationContext(), screenReceiver);

			checkSleepTimer();
			MyApp.controller.onBatteryChanged(this, null);

			loadReader(true);
		} catch (Exception ex) {
		}
	}

	private int getThemeResId() {
		return isZipBook() ? 2131821023 : 2131821017;
	}

	private void onPositiveClick(DialogInterface dialog, int which) {
		getPopupPanel().ignoreCase = true;
		getPopupPanel().clearResults();

		updateStatusText();
	}

	/**
	 * When auto paging is available, the auto-scroll panel shows by default. If the auto-scroll
	 * button is off or the reader is not loading, that panel hides and the other panel shows only
	 * when TTS control is enabled and speech is possible or playing.
	 */
	private void updateNavigationButtons() {
		if (isAutoPagingAvailable() == false) {
			setupAll();
			updateMenuVisibility();
		} else {
			boolean isPlayControl = MyApp.controller.isTtsControlButton();
			boolean isAutoScrollControl = true;
			boolean isNextControl = false;

			if (isPlayControl)
				isPlayControl = ttsController.isSpeakable() || ttsController.isPlaying();

			if (!MyApp.controller.isAutoScrollButtonOn() || !isReaderLoading()) {
				isNextControl = isPlayControl;
				isAutoScrollControl = false;
			}

			AppUtils.toggleGone(findPanelA(), isNextControl);
			AppUtils.toggleGone(findNavPanel(), isAutoScrollControl);

			updateBookmarkIcon();
		}
	}

	static void hideBars(actViewText act) {
		act.updateToolbarIcons();
	}

	static void clearPageCache(actViewText act) {
		act.refreshPageState();
	}

}
