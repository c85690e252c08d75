package com.alvario.easyview;

import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.ErrorCodeHolder;
import app.config.GestureConfig;
import app.config.StorageHelper;
import app.config.StyleHolder;
import app.files.FileRecord;
import app.files.FileType;
import app.reader.settings.MediaKeyAction;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.ReaderState;
import app.reader.settings.ShortcutAction;
import app.settings.DisplayStatus;
import app.settings.PreviewPanel;
import app.viewer.option.ViewLayout;
import app.viewer.option.ViewMode;
import com.alvario.easyview.dialog.AboutDialog2;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import app.viewer.BluetoothMediaKeys;
import app.viewer.FileBrowser;
import app.viewer.NavigationHistory;
import app.viewer.OneShotFlags;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;
import pen.gesture.PenGestureListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.List;
import java.util.Timer;

public class actViewImage extends BaseActivity {

	public static boolean isActivityVisible = true;
	protected final GestureConfig viewHelper = new GestureConfig(this);
	protected final PointF downPoint = new PointF(0.0F, 0.0F);
	protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
	private final int viewMode;
	private final ViewMode settings;
	private final PageType bitmapLoader;
	private final boolean allowPageTurn;
	private final List pageList;
	private final com.alvario.easyview.ezview.PageNavigator bookState;
	private final NavigationHistory linkMenu;
	private final OneShotFlags bookmarkStore;
	protected WebtoonRecyclerView webtoonView;
	protected int currentPage;
	protected volatile boolean isLoading;
	protected volatile int loadState;
	private final PowerManager.WakeLock screenWakeLock;
	private ViewGroup overlayLayout;
	private boolean busy;
	private WebtoonViewController webtoonAdapter;
	private boolean isLoading2;
	private ReaderState pendingAction;
	private int pageSplit;
	private boolean hasStarted;
	private Timer autoScrollTimer;
	private PenGestureListener bookmarkMenu;
	private int lastOpenedPage;
	private TEzViewImage cachedView;
	private BluetoothMediaKeys.MediaKeyCallback keyListener;
	private int lastIndex;
	private PdfViewDialog dialog;
	private String fileName;
	private final PlayState pageState;
	private PreviewPanel menuState;
	private boolean created;

	/**
	 * Each group sits in its own try, so a missing view in one group does not stop the rest.
	 * Screen, theme and brightness settings are applied before the views are wired.
	 */
	private void setupViews() {
		try {
			MyApp.prefs.applyScreenSettings(this);
			ThemeUtils.onThemeChanged(this);
			MyApp.prefs.applyScreenOptions(this, overlayLayout, screenWakeLock, bitmapLoader, true, true);
			MyApp.prefs.applyBrightness(this);

			try {
				if(getCurrentView() != null) {
					getCurrentView().getTextInfo();
				}
			}catch(Exception ignore){}

			try {
				View panelRoot = findViewById(R.id.menu_panel_root);

				panelRoot.setOnClickListener(this::onTouchOptionClick);
				panelRoot.setOnLongClickListener(this::showOptionsDialog);

				initToolbarButtons(true);

			}catch(Exception ignore){}

			try {
				FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fileOpenButton);
				if(fab != null) {
					AppUtils.hideView((View)fab);
					fab.setOnClickListener(this::onFileMenu_DeleteOpenNext);
					AppUtils.setTooltipFromResource((View)fab, R.string.file_menu_open_button);
				}
			}catch(Exception ignore){}

			// Back list, Read done, Open Close.
			try {
				View backPanel = findViewById(R.id.back_list_panel);
				if(backPanel != null) AppUtils.hideView(backPanel);

				FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.file_read_done_button);
				if(fab != null) {
					AppUtils.hideView((View)fab);
					fab.setOnClickListener(this::onFileMenu_ReadDone);
					AppUtils.setTooltipFromResource((View)fab, R.string.file_read_done_button);
				}

				fab = (FloatingActionButton) findViewById(R.id.file_open_button);
				if(fab != null) {
					fab.setOnClickListener(this::onFileMenu_Close);
					AppUtils.setTooltipFromResource((View)fab, R.string.file_close_button);
				}

			}catch(Exception ignore){}

			MyApp.prefs.applyFullScreen(this);

			StyleHolder st = ThemeUtils.themeColors;
			String sColor = AppUtils.getColorHex(this, st.primaryColor);
			// Color.parseColor throws on a malformed string. The outer catch would then also skip
			// the secondary colour below.
			if(sColor != null && !sColor.isEmpty()) {
				int bgColor = Color.parseColor(sColor);
				ThemeUtils.applyColorsToIds(this, false, bgColor
						, R.id.pdf_view_container);
			}

			sColor = AppUtils.getColorHex(this, st.secondaryColor);
			if(sColor != null && !sColor.isEmpty()) {
				int tintColor = Color.parseColor(sColor);
				ThemeUtils.applyColorsToIds(
						this, false,
						tintColor,
						R.id.view_sub_options);
			}

		}catch(Exception ignore){}
	}

	private void confirmAction(ReaderState acState) {
		showDialog(acState, "");
	}

	static void accessScrollPage(actViewImage image, boolean next) {
		image.scrollPage(next);
	}

	static void accessTopMenuClick(actViewImage image, View view) {
		image.onTopMenuClick(view);
	}

	private void reloadPage() {
		updateButtons();
	}

	/**
	 * Created once and reused, so every registration gets the same callback instance.
	 */
	private BluetoothMediaKeys.MediaKeyCallback createPageListener() {
		if(keyListener == null)
			keyListener =  new BluetoothMediaKeys.MediaKeyCallback() {
				@Override
				public void onKeyUp(boolean longKey) {
					super.onKeyUp(longKey);
					// After the base handling, any turbo speed on the viewer is reset when a key
					// is released.
					if(actViewImage.getEzViewer(actViewImage.this) != null) actViewImage.getEzViewer(actViewImage.this).resetTurboSpeed();
				}
				@Override
				public boolean onNext(boolean longKey) {
					ShortcutAction fa1 = MyApp.prefs.getNextKeyAction();
					handleControlCommand(fa1, MediaKeyAction.NEXT, longKey);
					return true;
				}

				@Override
				public boolean onPrevious(boolean longKey) {
					ShortcutAction fa1 = MyApp.prefs.getPrevKeyAction();
					handleControlCommand(fa1, MediaKeyAction.PREV, longKey);
					return true;
				}

				// Play and pause both read the play-key action but pass different key actions.
				@Override
				public boolean onPlay2(boolean longKey) {
					ShortcutAction fa1 = MyApp.prefs.getPlayKeyAction();
					handleControlCommand(fa1, MediaKeyAction.PLAY, longKey);
					return true;
				}

				@Override
				public boolean onPause2(boolean longKey) {
					ShortcutAction fa1 = MyApp.prefs.getPlayKeyAction();
					handleControlCommand(fa1, MediaKeyAction.PAUSE, longKey);
					return true;
				}

				// Returning false reports the volume keys as not handled.
				@Override
				public boolean onVolumeUp(boolean longKey) {
					return false;
				}

				@Override
				public boolean onVolumeDown(boolean longKey) {
					return false;
				}
			};
		return keyListener;
	}

	private void updateMenuButtons() {
		setupMenu(false);
	}

	/**
	 * pendingAction is stored before the dialog is built. States not listed here give an empty
	 * message, and only OPEN_NEXT sets openNext.
	 */
	private void showDialog(final ReaderState acState, String status) {
		try {
			pendingAction = acState;
			boolean openNext = false;
			String message = "";
			if(acState == ReaderState.APP_EXIT) {
				message = getString(R.string.dlg_open_close_msg1);
			}else if(acState == ReaderState.VIEW_EXIT) {
				message = getString(R.string.dlg_open_close_msg2);
			}else if(acState == ReaderState.OPEN_LAST) {
				message = getString(R.string.dlg_open_last_msg);
			}else if(acState == ReaderState.OPEN_NEXT) {
				message = getString(R.string.dlg_open_next_msg);
				openNext = true;
			}else if(acState == ReaderState.OPEN_TEXT_SELECT) {
				message = getString(R.string.dlg_open_select_msg);
			}else if(acState == ReaderState.DELETE_OPEN_NEXT) {
				message = getString(R.string.dlg_confirm_delete_open_next);
			}

			// The shared dialog state is reset before a new dialog is constructed.
			BaseDialog2.resetState();
			new AboutDialog2(this, "", message, status, openNext,
					new AboutDialog2.ActionListener() {
					@Override
					public void onUrlAction(AboutDialog2 u_, String url) {
						// Exit states close the reader. All other states apply the URL, passing
						// true only for OPEN_NEXT.
						if(actViewImage.getViewerState(actViewImage.this) != ReaderState.APP_EXIT && actViewImage.getViewerState(actViewImage.this) != ReaderState.VIEW_EXIT) actViewImage.applyFileSetting(actViewImage.this, url, actViewImage.getViewerState(actViewImage.this) == ReaderState.OPEN_NEXT);
						else actViewImage.closeReader(actViewImage.this);
					}

					@Override
					public void onSecondaryAction(AboutDialog2 u_) {
						actViewImage.sendStatusMessage(actViewImage.this, MessageCode.WM_VIEW_CLOSE, new String[0]);
					}
			}).dismiss2();
		}catch(Exception ignore){}
	}

	static boolean accessOpenFile(actViewImage image, FileRecord fileInfo, int index) {
		return image.openFile(fileInfo, index);
	}

	static void accessBottomMenuClick(actViewImage image, View view) {
		image.onBottomMenuClick(view);
	}

	/**
	 * Both page buttons are toggled together, and only when controls may show and page buttons are
	 * enabled.
	 */
	private void setMenuVisible(boolean show) {
		try {
			if(!canShowControls() || !MyApp.prefs.isPageButtonEnabled()) return;
			View pageBtn = findSecondaryLayout().findViewById(R.id.view_image_next);
			if(pageBtn != null) AppUtils.toggleInvisible(pageBtn, show);
			pageBtn = findSecondaryLayout().findViewById(R.id.view_image_prev);
			if(pageBtn != null) AppUtils.toggleInvisible(pageBtn, show);
		}catch(Exception ignore){}
	}

	private ViewGroup findToolbar() {
		ViewGroup mainView = null;
		try {
			mainView = (ViewGroup) findViewById(R.id.view_toolbar_panel);
		}catch(Exception ignore){}
		return mainView;
	}

	/**
	 * A null thumb container skips all menu setup.
	 */
	private void setupMenu(boolean showAll) {
		try {
			ViewGroup dstView = getThumbContainer();
			if(dstView == null) return;

			ImageButton imgBtn = (ImageButton)dstView.findViewById(R.id.menu_icon_bookmark_add);
			if(imgBtn != null) {
				imgBtn.setOnClickListener(this::onBookmark_AddClick);
				imgBtn.setLongClickable(true);
				imgBtn.setOnLongClickListener(this::onMenuClick);
			}
			AppUtils.setTooltipFromResource((View)imgBtn, R.string.add_bookmark_title);

			View mView = dstView.findViewById(R.id.menu_icon_text_find);
			View menuBtn = dstView.findViewById(R.id.menu_icon_thumb_out);
			// Text find and thumb-out share one visibility, driven by whether the current file
			// type supports text find.
			boolean visible = FileType.supportsTextFind(currentFileName());
			AppUtils.toggleGone(mView, visible);
			AppUtils.toggleGone(menuBtn, visible);

			if(mView != null) mView.setOnClickListener(this::onMenu_TextFind);
			AppUtils.setTooltipFromResource((View)mView, R.string.pdf_find_button);

		imgBtn = (ImageButton)dstView.findViewById(R.id.menu_icon_two_page);
		if(imgBtn != null) {
			imgBtn.setOnClickListener(this::onTwoPage_CurClick);
			AppUtils.applyToggleStyle((View)imgBtn);
		}
		AppUtils.setTooltipFromResource((View)imgBtn, R.string.dlg_two_page_msg);

			imgBtn = (ImageButton)dstView.findViewById(R.id.menu_icon_view_option);
			if(imgBtn != null) {
				imgBtn.setOnClickListener(this::onViewOptionClick);
			}
			AppUtils.setTooltipFromResource((View)imgBtn, R.string.dlg_app_settings_title);

			// This button is looked up in the whole activity, not in the thumb container.
			TextView open_option_Btn = (TextView)findViewById(R.id.menu_icon_open_option);
			if(open_option_Btn != null) {
				open_option_Btn.setOnClickListener(this::btnOptionClick);
			}

		imgBtn = (ImageButton)dstView.findViewById(R.id.menu_icon_view_gallery);
		if(imgBtn != null) imgBtn.setOnClickListener(this::onExtraClick);

			ImageButton closeBtn = (ImageButton)dstView.findViewById(R.id.menu_icon_bookmark_close);
			AppUtils.hideView((View)closeBtn);
			
		ImageView goBtn = (ImageView)dstView.findViewById(R.id.menu_icon_thumb_prev);
		AppUtils.hideView((View)goBtn);
		
			ImageView nextBtn = (ImageView)dstView.findViewById(R.id.menu_icon_thumb_view);
			AppUtils.hideView((View)nextBtn);

			ViewGroup mainView = (ViewGroup)dstView.findViewById(R.id.popup_menu_tab);
			ThemeUtils.tintImageButtons(this, (ViewGroup)mainView);
			ThemeUtils.tintImageButtons(this, getRightPanel());

			bindGroupControls(getRightPanel());
			
			// Theming has its own try, so a failure here still lets applyViewerState run.
			try {
				if(MyApp.prefs.isWhiteTheme(this)) {
					AppUtils.setViewAlpha((View)dstView, 1f);
					BaseDialog2.attachView(this, dstView, true, true);
					BaseDialog2.attachView(this, mainView, true, true);

					int normalColor = R.color.menu_item_background;
					AppUtils.setBackgroundResTagged(mainView, normalColor);
					mainView = (ViewGroup)dstView.findViewById(R.id.page_top_view);
					AppUtils.setBackgroundResTagged(mainView, normalColor);
					mainView = (ViewGroup)dstView.findViewById(R.id.page_info_view);
					AppUtils.setBackgroundResTagged(mainView, normalColor);

					AppUtils.setBackgroundColorValue(
							findViewById(R.id.page_scroll_bar),
							Color.parseColor("#DFDFDF"));

					hideGroupViews(getRightPanel());
					
				}else {
				// Colored text tinting applies only to themes that are not white.
				if(MyApp.prefs.getThemeInfo(this).isColored()) {
					AppUtils.setViewAlpha((View)dstView, 1f);
					ThemeUtils.tintTextViews(this, (ViewGroup)mainView);
					ThemeUtils.tintTextViews(this, 
						(ViewGroup)dstView.findViewById(R.id.thumb_top_view));
					ThemeUtils.tintTextViews(this, 
						(ViewGroup)dstView.findViewById(R.id.thumb_bottom_view));

					ThemeUtils.tintTextViews(this, (ViewGroup)dstView.findViewById(R.id.page_top_view));
					ThemeUtils.tintTextViews(this, (ViewGroup)dstView.findViewById(R.id.page_info_view));

					ThemeUtils.tintTextViews(this, getControlBinder().getContainer());
				}
				}
			}catch(Exception ignore){}

			// Runs last so the viewer state sees the wired and themed menu.
			applyViewerState(showAll);

		}catch(Exception ignore){}
	}

	private void refreshLayout() {
		releaseWakeLock();
	}

	private void clearSplit() {
		updateTitleText(false);
	}

	static void accessChangeLayout(actViewImage image, ViewLayout oldLayout, ViewLayout newLayout) {
		image.changeLayout(oldLayout, newLayout);
	}

	static void accessLeftMenuClick(actViewImage image, View view) {
		image.onLeftMenuClick(view);
	}

	private void scrollPage(boolean dir) {
		scrollPageChecked(dir, false);
	}

	private void updateBookmarkIcon() {
		try {
			// A speak time above zero selects the bookmark icon; zero or less selects the plain
			// page icon.
			int iconRes = (pageState.lastSpeakTime > 0L) ? R.drawable.icon_current_bookmark
				: R.drawable.icon_page_current;
			AppUtils.setImageRes(findPageIcon(), iconRes);
			AppUtils.toggleGone(findPageIcon(), MyApp.prefs.isBookmarkIconShown());
		}catch(Exception ignore){}
	}

	private ViewGroup findPageView() {
		return (ViewGroup)findViewById(R.id.view_layout);
	}

	private void onSettingsChanged() {}

	private void setPageNumber(int pageNo) {
		// Uses a fixed vertical offset of 50.
		setPage(pageNo, 50);
	}

	/**
	 * The current position is written into the view's file name first, then the file is reopened.
	 * The page info is built afterwards, so it reflects the reopened state.
	 */
	private void loadFile(boolean isPrev) {
		if(getCurrentView() == null) return;
		try {
			FileRecord v1 = FileRecord.parse(currentFileName());
			if(v1 != null) {
				if(busy && getCurrentView() != null) {
					// 현재 view의 fileName(ezBox naming)에 스크롤바 위치 저장.
					v1.setPage(getCurrentPage());
					v1.setPageCount(getPageCount());
					getCurrentView().setFileName(v1.toString());
				}
				openFile(v1, getCurrentPage());
				clearSplit();
			}
			updateAdState(true);

			int curPage = getRealPage();
			// Example: curPage 4 of 10 gives the info values 4, 10, 5, 10, and then goToPage2(5).
			int nextPage = curPage + 1;
			int totalPage = getRealPageCount();
			
			String info = MyApp.prefs.formatPageInfo(
				curPage, 
				totalPage, 
				nextPage, 
				totalPage, 
				null
			);
			MyApp.prefs.setPageInfoText(this, info);
			updatePageInfo(isPrev, getViewGroupSafe(), curPage, totalPage, nextPage, totalPage);
			// Once the activity is finishing, the screen state is left alone and no page jump or
			// reading check is started.
			if(!isFinishing()) {
				MyApp.prefs.updateScreenState(this, overlayLayout, screenWakeLock);
				goToPage2(nextPage);
				checkReadingState();
			}
		}catch(Exception ignore){}
	}

	static void accessPageSelected(actViewImage image, int page) {
		image.onPageSelected(page);
	}

	static void accessRightMenuClick(actViewImage image, View view) {
		image.onRightMenuClick(view);
	}

	/**
	 * While busy, paging goes only through the webtoon adapter. When it cannot move further in
	 * that direction, the adjacent file is tried, and the branch returns either way, so movePage
	 * below never runs.
	 */
	private void scrollPageChecked(boolean next, boolean force) {
		try {

		if(busy) {
			if(webtoonAdapter == null) return;
			if(!webtoonAdapter.scrollPage(next))
				openAdjacentFileIfEnabled(next);
				return;
		}

			if(getCurrentView() == null) return;
			if (force) getCurrentView().movePage(next, true);
			else getCurrentView().movePage(next, false);
		}catch(Exception ignore){}
	}

	private ViewGroup findSecondaryLayout() {
		return (ViewGroup)findViewById(R.id.view_layout2);
	}

	/**
	 * Pages are zero-based. With 10 pages, the last page is index 9, so 9 >= 9. With auto-next
	 * off, or on any exception, the result is false.
	 */
	private boolean isLastPage() {
		boolean b1 = false;
		try {
			if(!FileBrowser.getInstance().isAutoNextEnabled(this)) return false;
			if(getCurrentPage() >= getPageCount() - 1) b1 = true;
		}catch(Exception ignore){}
		return b1;
	}

	private void setPage(int pageNo, int offsetY) {
		// The page number travels as a string and the offset as the int argument.
		postMessage(MessageCode.WM_VIEW_SET_PAGE, offsetY, "" + pageNo);
	}

	private void initReader() {
		try {
			DisplayStatus.show(this, null, null, null);
		}catch(Exception ignore){}
    }

	static void accessMoveToPage(actViewImage image, int page, boolean first, boolean second) {
		image.moveToPage(page, first, second);
	}

	static void accessCenterMenuClick(actViewImage image, View view) {
		image.onCenterMenuClick(view);
	}

	/**
	 * Same busy handling as scrollPageChecked, but the normal view always navigates with true.
	 */
	private void scrollPageSimple(boolean next, boolean force) {
		try {
			if(busy) {
				if(webtoonAdapter == null) return;
				if(!webtoonAdapter.scrollPage(next))
					openAdjacentFileIfEnabled(next);
				return;
			}

			if(getCurrentView() == null) return;
			getCurrentView().navigatePage(next, true);
		}catch(Exception ignore){}
	}

	private ImageView findPageIcon() {
		ImageView view = null;
		try {
			view = (ImageView)findSecondaryLayout().findViewById(R.id.view_bookmark_icon);
		}catch(Exception ignore){}
		return view;
	}

	/**
	 * While auto play is running and enabled, controls are shown. Otherwise they follow the
	 * page-button setting and pageState being active. With both settings off, controls are never
	 * shown.
	 */
	private boolean canShowControls() {
		if(!MyApp.prefs.isPageButtonEnabled() && !MyApp.prefs.isAutoPlayEnabled()) return false;
		if(MyApp.prefs.isAutoPlayEnabled() && isAutoPlaying()) return true;
		if(MyApp.prefs.isPageButtonEnabled()) return pageState.isActive();
		return false;
	}

	private void reapplyMenu() {
		try {
			MyApp.prefs.applyScreenOptions(this, overlayLayout, screenWakeLock, bitmapLoader, true, true);
			setupMenu(isMenuAllowed());
		}catch(Exception ignore){}
	}

	private void closeViewer2() {
		setupLinkMenu();
		bookmarkStore.clear(this);
	}

	static boolean accessHandleControlCommand(actViewImage image, ShortcutAction action, MediaKeyAction keyAction, boolean longKey) {
		return image.handleControlCommand(action, keyAction, longKey);
	}

	static void accessExtraMenuClick(actViewImage image, View view) {
		image.onExtraMenuClick(view);
	}

	/**
	 * fileName is replaced before any check. A missing file or a repeated name still leaves the
	 * new encoded name in place, even though false is returned.
	 */
	private boolean openFile(FileRecord fileInfo, int index) {
		if(fileInfo == null) return false;
		try {
			String oldName = fileName;
			fileName = fileInfo.encodeWithIndex(index);

			String filePath = StorageHelper.resolvePath(this, fileInfo.toString());
			boolean isMissed = ThumbCache.isMissing(this, filePath);
			// For a missing path, the recent list is reloaded and its dirty flag is cleared.
			// Nothing is saved or opened in that case.
			if(isMissed) {
				MyApp.prefs.getRecentFiles()
						.reload(this);
				MyApp.prefs.getRecentFiles()
					.setDirty(false);
				return false;
			}

			MyApp.prefs.saveLastFile(this, filePath, getCurrentView().getSplitPage());

			// The same name, compared ignoring case, is not reopened unless the recent list is
			// dirty. The last file and split page have still been saved just above.
			if(!MyApp.prefs.getRecentFiles().isDirty() && !oldName.isEmpty() && fileName.equalsIgnoreCase(oldName)) {
				return false;
			}

			MyApp.prefs.openDocument(this, filePath, true
					, true, false, false);
			// True is returned only when openDocument was reached; every other path, including
			// exceptions, returns false.
			return true;

		}catch(Exception ignore){}
		return false;
	}

	private void refreshViews() {		
		acquireWakeLock();
	}

	/**
	 * Built once from the layouts present at the first call and reused afterwards.
	 */
	private PreviewPanel getPreviewPanel() {
		if(menuState == null) {
			menuState = new PreviewPanel(this, findSecondaryLayout(), findPageView(), getPanelOptions());
		}
		return menuState;
	}

	private boolean isToolbarShown() {
		return AppUtils.isVisible(findViewById(R.id.main_layout));
	}

	private boolean handleCloseIntent(Intent intent) {
		try {
			// The error code is reset even when the intent is null or not a close request.
			ErrorCodeHolder.set(0);
			if(intent == null) return false;
			String action = intent.getAction();
			// The action match ignores case.
			if(action != null && !action.isEmpty() && action.equalsIgnoreCase("APP_CLOSE")) {
				notifyMessage(MessageCode.WM_TOUCH_APP_EXIT);
				return true;
			}
		}catch(Exception ignore){}
		return false;
	}

	private void setupNextButton(boolean isLong) {
		try {
			boolean slideShow = pageState.isActive();
			View nextBt = findViewById(R.id.next_button);
			if(nextBt == null) return;
			// The next button shows only when pageState is active, the setting is on, and auto
			// play is not running.
			if(!MyApp.prefs.isNextButtonEnabled() || isAutoPlaying()) slideShow = false;
			AppUtils.toggleGone(nextBt, slideShow);
			if(slideShow) {
				AppUtils.setTooltipFromResource(nextBt, R.string.dlg_view_next_button);
				SystemBarUtils.applyIconStyle(getCurrentView(), (ImageView)nextBt);
				nextBt.setOnClickListener(clicked -> showBackColorDialog(nextBt, clicked));
			}
		}catch(Exception ignore){}		
	}

	/**
	 * A timer that exists while loading is not counted as playing.
	 */
	public boolean isAutoPlaying() {
        if(isLoading) return false;
		return autoScrollTimer != null;
	}

	public String getPageText(int curPage, boolean isPrev) {
        // Non-PDF files and a missing view both give an empty string.
        if(!getFileInfo().isPdf()) return "";
		if(getCurrentView() == null) return "";
		return getCurrentView().getPageText(curPage, isPrev);
	}

}
