package com.alvario.easyview;

import app.viewer.option.ViewMode;

import app.settings.ToggleSettingsPanel;
import app.settings.ViewerSettingsPanel;
import app.settings.ViewerMenuPanel;
import app.settings.PreviewPanel;
import android.graphics.PointF;
import androidx.appcompat.app.AppCompatActivity;
import color.ColorPreset;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.dialog.GravityDialog;
import com.alvario.easyview.dialog.SwitchSettingsDialog;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.PageNavigator;
import com.alvario.easyview.ezview.ResultListView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import java.util.List;

import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.SaveMode;
import constants.SyncCloseMode;
import download.PausableTaskQueue;
import app.config.PermissionHelper;
import app.config.GestureConfig;
import app.config.IntentLauncher;
import app.viewer.NavigationHistory;
import app.viewer.FeatureGate;
import app.viewer.BannerAdManager;
import app.viewer.BookmarkManager;
import app.viewer.SyncManager;
import app.viewer.CallStateMonitor;
import app.viewer.OneShotFlags;
import app.viewer.option.PageDirection;
import app.viewer.option.ViewLayout;
import app.text.TextBuffer;

public class actViewImage extends BaseActivity {

	protected final GestureConfig viewHelper = new GestureConfig(this);
	protected final PointF downPoint = new PointF(0.0F, 0.0F);
	protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
	private final boolean openedExternally;
	private final int viewMode;
	private final ViewMode viewModeOption;
	private final PageType pageType;
	private final boolean allowPageTurn;
	private final boolean isMenuShown;
	private final List pageList;
	private final BannerAdManager bannerManager;
	private final IntentLauncher intentLauncher;
	private final IntentLauncher backupLauncher;
	private final PageNavigator pageNavigator;
	private final OneShotFlags oneShotFlags;
	private final List bookmarkList;
	private final PausableTaskQueue taskQueue;
	private final PausableTaskQueue cacheQueue;
	private final PausableTaskQueue preloadQueue;
	private final NavigationHistory navigationHistory;
	private final BookmarkManager bookmarkManager;
	protected WebtoonRecyclerView webtoonView;
	protected int currentPage;
	protected int pageIndex;
	protected int scrollCount;
	protected int scrollOffset;
	/**
	 * volatile so a change made on one thread is seen by others without locking.
	 */
	protected volatile boolean loading;
	ViewerMenuPanel buttonMenu;
	private boolean webtoonMode;
	private WebtoonViewController webtoonAdapter;
	private long lastActionTime;
	private int findStartIndex;
	private boolean findStopped;
	private ToggleSettingsPanel.SettingsCallbackBase effectCallback;
	private ViewerSettingsPanel.SettingsListener cutCallback;
	private PdfViewDialog pdfDialog;
	private final AutoScroller autoScroller;
	private boolean displayFirst;
	private boolean restarted;
	private PreviewPanel touchHandler;

	/**
	 * Static bridges like this one let code outside this class call its private methods.
	 */
	static void callPostMessageWithArg(actViewImage image, MessageCode code, int value, String[] args) {
		image.postMessageWithArg(code, value, args);
	}

	/**
	 * Moves without animation in either mode.
	 */
	private void showPage(int page) {
		this.setCurrentPage(page, false, false);
	}

	/**
	 * The return value is read before the finally block runs, so it reports whether the scroller
	 * was still running before its busy and stopped flags are cleared. The finally block always
	 * clears both flags and stops the session again, even when stopping auto play throws. Buttons
	 * are refreshed only when the keep-buttons setting is off, and any error in that cleanup is
	 * ignored.
	 */
	private boolean stopAutoScroll() {
		try {
			this.getCurrentView().stopAutoPlay();
			this.stopSession();
			return this.autoScroller.isRunning();
		}
		catch (Exception ex) {
			return false;
		}
		finally {
			AutoScroller.setBusy(this.autoScroller, false);
			AutoScroller.setStopped(this.autoScroller, false);
			try {
				this.stopSession();
				if (!MyApp.settings.isKeepButtons()) {
					this.updateButtons();
				}
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Only the two horizontal webtoon layouts scroll sideways, and they are reversed for
	 * right-to-left reading. Every other layout scrolls vertically.
	 */
	private WebtoonViewController.ScrollDirection getWebtoonDirection() {
		final WebtoonViewController.ScrollDirection vert = WebtoonViewController.ScrollDirection.VERT;
 
		final ViewLayout webtoon = MyApp.settings.getViewLayout();

		if (webtoon == ViewLayout.WEBTOON_HORZ || webtoon == ViewLayout.WEBTOON_HORZ_FIT) return (MyApp.settings.getPageDirection() == PageDirection.RIGHT_LEFT) 
					? WebtoonViewController.ScrollDirection.HORZ_REVERSE 
					: WebtoonViewController.ScrollDirection.HORZ;
		return vert; 
	}

	/**
	 * Does nothing when there is no current view, or when it is released or busy. If prepareLoad
	 * refuses, the view is only refreshed. The load itself is posted to the handler, so it runs
	 * after this method returns. If posting fails, the loading flag is cleared and the delayed
	 * progress is closed here, because loadImageNow will never run to do it.
	 */
	private void loadImageAsync(final String s, final int n, final int n2) {
		if (this.getCurrentView() == null) return;
		
		if (this.getCurrentView().isReleased()) return;
		
		if (this.getCurrentView().isBusy()) return;
		
		try {
			if (!this.getCurrentView().prepareLoad(s, n, n2)) {
				if (this.getCurrentView() != null) {
					this.getCurrentView().refresh();
				}
				return;
			}
		}
		catch (Exception ex) {
			return;
		}
		try {
			this.getHandler().post(() -> this.loadImageNow(s, n, n2));
		} catch (Exception ex2) {
			try {
				if (this.getCurrentView() != null) {
					this.getCurrentView().setLoading(false);
				}
				this.postMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
			}
			catch (Exception ex3) {
				try {
					if (this.getCurrentView() != null) {
						this.getCurrentView().refresh();
					}
				}
				catch (Exception ex4) {
				}
			}
		}
	}

	/**
	 * Playback is reset before the dialog opens. Any error while showing the dialog is ignored.
	 */
	private void showSwitchSettings() {
		try {
			this.resetPlayback();
			new SwitchSettingsDialog(this, new GravityDialog.DialogCallbacks()).show();
		}
		catch (Exception ex) {
		}
	}

	static void callRestoreBrightness(actViewImage image) {
		image.restoreBrightness();
	}

	static void callPostMessage(actViewImage image, MessageCode code, String[] args) {
		image.postMessage(code, args);
	}

	/**
	 * The progress is updated first, even if nothing can be moved afterwards. In webtoon mode only
	 * b is used and is passed to the scroll. In page mode only b2 is used, as the animate flag,
	 * and the disable-animation setting overrides it. Errors are ignored.
	 */
	private void setCurrentPage(int n, final boolean b, final boolean b2) {
		try {
			this.updateProgress(n);
			if (this.webtoonMode) {
				final WebtoonViewController adapter = this.webtoonAdapter;
				if (adapter == null) {
					return;
				}
				adapter.scrollToItemOf(n, b);
			}
			else {
				if (this.getCurrentView() == null) {
					return;
				}
				final boolean animate = MyApp.settings.disablePageAnimation ? false : b2;
				this.getCurrentView().moveToPage(n, false, animate);
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Always returns true. When call state monitoring is off, the helper is rebuilt instead of
	 * starting the monitor.
	 */
	private boolean startCallStateMonitor() {
		if (!MyApp.settings.useCallStateMonitor()) {
			this.rebuildHelper();
			return true;
		}
		CallStateMonitor.start(this, new PermissionHelper.Request());
		return true;
	}

	// Reacts to the crop margin options: applies each value to the viewer and saves the settings
	private ViewerSettingsPanel.SettingsListener getCutCallback() {
		if (this.cutCallback == null) {
			this.cutCallback = new ViewerSettingsPanel.SettingsListener() {
				@Override
				public AppCompatActivity getActivity() {
					return actViewImage.this;
				}

				@Override
				public void onCutBottomChanged() {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).setCutBottom(MyApp.settings.getCutBottom());
						}
						MyApp.settings.saveSettings();
					} catch (Exception ex) {}
					actViewImage.updateSession(actViewImage.this);
				}

				@Override
				public void onCutCenterChanged() {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).setCutCenter(MyApp.settings.getCutCenter());
						}
						MyApp.settings.saveSettings();
					} catch (Exception ex) {}
					actViewImage.updateSession(actViewImage.this);
				}

				@Override
				public void onCutLeftChanged() {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).setCutLeft(MyApp.settings.getCutLeft());
						}
						MyApp.settings.saveSettings();
					} catch (Exception ex) {}
					actViewImage.updateSession(actViewImage.this);
				}

				@Override
				public void onCutReset() {
					if (actViewImage.getEzViewer(actViewImage.this) != null) {
						// beginUpdate and endUpdate bracket the reset, and endUpdate is in finally
						// so the viewer leaves update mode even if the reset throws. The image is
						// then reloaded so the new margins are applied.
						try {
							actViewImage.getEzViewer(actViewImage.this).beginUpdate();
							actViewImage.getEzViewer(actViewImage.this).getOption().cut.reset();
						} catch (Exception ex) {} finally {
							actViewImage.getEzViewer(actViewImage.this).endUpdate();
							actViewImage.reloadImage(actViewImage.this);
							actViewImage.updateSession(actViewImage.this);
							MyApp.settings.saveSettings();
						}
					}
					actViewImage.updateSession(actViewImage.this);
				}

				@Override
				public void onCutRightChanged() {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).setCutRight(MyApp.settings.getCutRight());
						}
						MyApp.settings.saveSettings();
					} catch (Exception ex) {}
					actViewImage.updateSession(actViewImage.this);
				}

				@Override
				public void onCutTopChanged() {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).setCutTop(MyApp.settings.getCutTop());
						}
						MyApp.settings.saveSettings();
					} catch (Exception ex) {}
					actViewImage.updateSession(actViewImage.this);
				}
			};
		}
		return this.cutCallback;
	}

	/**
	 * The view is looked up again because this runs later from the handler and the view may be
	 * gone by then. The finally block always clears the loading flag and refreshes, whether the
	 * load succeeded or threw.
	 */
	private void loadImageNow(final String s, final int n, final int n2) {
		try {
			if (this.getCurrentView() == null) {
				return;
			}
			// The delayed progress message goes out before the load starts. On failure it is
			// closed below; on success closing it is left to whoever handles the load.
			this.postMessage(MessageCode.WM_MSG_PROGRESS_DELAY);
			this.getCurrentView().loadImage(s, n, n2);
		}
		catch (Exception ex) {
			this.postMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
		}
		finally {
			if (this.getCurrentView() != null) {
				this.getCurrentView().setLoading(false);
				this.getCurrentView().refresh();
			}
		}
	}

	/**
	 * The banner argument is true only while auto play runs and no PDF dialog is open. The
	 * auto-scroll icon is updated only in that auto-playing branch.
	 */
	private void updateOrientationState() {
		if (this.isAutoPlaying()) {
			this.updateBanner(this.pdfDialog == null);
			this.updateAutoScrollIcon(this.isAutoPlaying());
		}
		else {
			this.updateBanner(false);
		}
	}

	static void callStartTtsOrSpeak(actViewImage image, boolean speak) {
		image.startTtsOrSpeak(speak);
	}

	static void callUpdateAutoScrollIcon(actViewImage image, boolean enabled) {
		image.updateAutoScrollIcon(enabled);
	}

	/**
	 * Uploads here only in AUTO upload mode; other modes do nothing.
	 */
	private void checkAutoUpload() {
		if (!MyApp.settings.isSyncEnabled()) {
			return;
		}
		if (MyApp.settings.getSyncUploadMode() == SaveMode.AUTO) {
			this.uploadIfNeeded();
		}
	}

	// Reacts to the view effect options: applies each value to the viewer
	private ToggleSettingsPanel.SettingsCallbackBase getEffectCallback() {
		if (this.effectCallback == null) {
			this.effectCallback = new ToggleSettingsPanel.SettingsCallbackBase() {
				@Override
				public void onTextArtUltraChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_TextArtUltra(MyApp.settings.getViewEffect_TextArtUltra());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtUltraColorChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_TextArtUltra_Color(MyApp.settings.getViewEffect_TextArtUltra_Color());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public AppCompatActivity getActivity() {
					return actViewImage.this;
				}

				@Override
				public void onColorPresetSelected(ColorPreset preset) {
					try {
						// onNoActionClick runs first, even when FeatureGate then refuses and
						// nothing else happens.
						actViewImage.this.onNoActionClick(null);
						if (!FeatureGate.isAllowed(actViewImage.this)) {
							return;
						}
						actViewImage.updateSession(actViewImage.this);
						// While a load is in progress the adapter's items are reloaded instead.
						// The file is reloaded only when the viewer reports that the preset
						// changed something and no load is running.
						if (actViewImage.isLoading(actViewImage.this) && actViewImage.getPageAdapter(actViewImage.this) != null) {
							actViewImage.getPageAdapter(actViewImage.this).reloadItems();
							return;
						}
						if (actViewImage.getEzViewer(actViewImage.this) != null
								&& actViewImage.getEzViewer(actViewImage.this).applyColorPreset(MyApp.settings.getColorPreset())
								&& !actViewImage.isLoading(actViewImage.this)) {
							actViewImage.getEzViewer(actViewImage.this).reloadFile(actViewImage.getEzViewer(actViewImage.this).getFileName());
						}
					} catch (Exception ex) {}
				}

				@Override
				public void onBlurChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_Blur(MyApp.settings.getViewEffect_Blur());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onBlurMoreChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_BlurMore(MyApp.settings.getViewEffect_BlurMore());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onBoldChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_Bold(MyApp.settings.getViewEffect_Bold());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onBoldMoreChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_BoldMore(MyApp.settings.getViewEffect_BoldMore());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				// All four color values are read again from settings for the viewer's current view
				// type and applied inside one beginUpdate/endUpdate pair. The value argument is
				// not used, so the four slider callbacks below can all route here.
				@Override
				public void onColorChanged(int value) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).beginUpdate();
							actViewImage.getEzViewer(actViewImage.this)
									.setViewEffect_Color_Bright(MyApp.settings.getViewEffect_Color_Bright(actViewImage.getEzViewer(actViewImage.this)
									.getViewType()));
							actViewImage.getEzViewer(actViewImage.this)
									.setViewEffect_Color_Saturation(MyApp.settings.getViewEffect_Color_Saturation(actViewImage.getEzViewer(actViewImage.this)
									.getViewType()));
							actViewImage.getEzViewer(actViewImage.this)
									.setViewEffect_Color_Contrast(MyApp.settings.getViewEffect_Color_Contrast(actViewImage.getEzViewer(actViewImage.this)
									.getViewType()));
							actViewImage.getEzViewer(actViewImage.this)
									.setViewEffect_Color_Hue(MyApp.settings.getViewEffect_Color_Hue(actViewImage.getEzViewer(actViewImage.this).getViewType()));
							actViewImage.getEzViewer(actViewImage.this).endUpdate();
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onColorBrightChanged(int value) {
					onColorChanged(value);
				}

				@Override
				public void onColorSaturationChanged(int value) {
					onColorChanged(value);
				}

				@Override
				public void onColorContrastChanged(int value) {
					onColorChanged(value);
				}

				@Override
				public void onColorHueChanged(int value) {
					onColorChanged(value);
				}

				@Override
				public void onContrastChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_Contrast(MyApp.settings.getViewEffect_Contrast());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onDarkChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_Dark(MyApp.settings.getViewEffect_Dark());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onDarkMoreChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_DarkMore(MyApp.settings.getViewEffect_DarkMore());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onGammaChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_Gamma(MyApp.settings.getViewEffect_Gamma());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onGrayChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_Gray(MyApp.settings.getViewEffect_Gray());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onInvertChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_Invert(MyApp.settings.getViewEffect_Invert());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onSepiaChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_Sepia(MyApp.settings.getViewEffect_Sepia());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onSharpChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_Sharp(MyApp.settings.getViewEffect_Sharp());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtLowChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_TextArtLow(MyApp.settings.getViewEffect_TextArtLow());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtLowColorChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_TextArtLow_Color(MyApp.settings.getViewEffect_TextArtLow_Color());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtMoreChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_TextArtMore(MyApp.settings.getViewEffect_TextArtMore());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtMoreColorChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_TextArtMore_Color(MyApp.settings.getViewEffect_TextArtMore_Color());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtNormalChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_TextArtNormal(MyApp.settings.getViewEffect_TextArtNormal());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}

				@Override
				public void onTextArtNormalColorChanged(boolean enabled) {
					try {
						if (actViewImage.getEzViewer(actViewImage.this) != null) {
							actViewImage.getEzViewer(actViewImage.this).cancelEffectTask();
							actViewImage.getEzViewer(actViewImage.this).setViewEffect_TextArtNormal_Color(MyApp.settings.getViewEffect_TextArtNormal_Color());
						}
						actViewImage.updateSession(actViewImage.this);
					} catch (Exception ex) {}
				}
			};
		}
		return this.effectCallback;
	}

	// Searches the page captions from the start index on; stops early when the search is cancelled
	private void searchText(final char[] array) {
		int i = this.findStartIndex;
		final int pageCount = this.getPageCount();
		boolean b = false;

		for (; i < pageCount; ++i) {
			// The stop flag is checked before and after fetching the caption, so a cancel that
			// arrives while a caption is being built is honoured without parsing it. A cancelled
			// search returns without posting WM_VIEW_FIND_RESULT.
			if (this.findStopped) return;
			
			final String caption = this.pageCaption(i);
			
			if (this.findStopped) return;
			
			final TextBuffer buffer = new TextBuffer(caption);
			buffer.parse();
			final int indexOfCharsFrom = buffer.indexOfCharsFrom(0, array, true);
			if (indexOfCharsFrom >= 0) {
				// The result list is changed under the TEzViewImage class lock, so any other code
				// that adds to it must take the same lock.
				synchronized (TEzViewImage.class) {
					this.getResultListView().addItem("", null, i, pageCount, buffer, indexOfCharsFrom, false);
				}
				this.postMessage(MessageCode.WM_VIEW_FIND_LIST_UPDATE);
				b = true;
			}
		}
		
		// Text size is reset only if at least one page matched.
		if (b) {
			this.resetTextSize();
		}
		
		this.postMessage(MessageCode.WM_VIEW_FIND_RESULT);
	}

	static void callResumeReading(actViewImage image) {
		image.resumeReading();
	}

	static void callRefreshTtsState(actViewImage image) {
		image.refreshTtsState();
	}

	/**
	 * Sync times are cleared whenever an upload is pending, even when the close mode is NONE and
	 * nothing is sent. The message carries only the current file name.
	 */
	private void uploadAfterClose() {
		if (!MyApp.settings.isSyncEnabled()) {
			return;
		}
		if (SyncManager.hasPendingUpload()) {
			SyncManager.clearSyncTimes();
			if (MyApp.settings.getSyncCloseMode() == SyncCloseMode.NONE) {
				return;
			}
			MyApp.settings.sendMessage(MessageCode.WM_SYNC_UPLOAD_AFTER_CLOSE.getCode(), new String[] { this.currentFileName() });
		}
	}
}
