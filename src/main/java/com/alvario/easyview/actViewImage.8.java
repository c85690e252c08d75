package com.alvario.easyview;

import android.content.BroadcastReceiver;
import android.graphics.PointF;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alvario.easyview.dialog.DialogState;
import com.alvario.easyview.dialog.DisplayDialog;
import com.alvario.easyview.dialog.MarginDialog;
import com.alvario.easyview.dialog.OptionDialog;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.dialog.PlaybackDialog;
import com.alvario.easyview.dialog.ZoomDialog;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.ZoomPanel;
import com.alvario.easyview.recyclerview.WebtoonRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import config.AppState;
import app.viewer.option.ActionCommand;
import control.ListItem;
import app.viewer.option.PageDirection;
import control.TouchArea;
import control.ViewType;
import control.ViewerConfig;
import app.viewer.BannerAdManager;
import core.BookManager;
import core.HistoryManager;
import core.Playback;
import core.SessionInfo;
import app.viewer.ThemeUtils;
import pen.gesture.PenGestureAction;
import gesture.PenGestureHelper;
import pen.gesture.PenGestureListener;
import history.ReadPosition;
import panel.DisplayPanel;
import panel.ImagePanel;
import panel.MarginPanel;
import app.settings.SettingsPanel2;
import panel.ViewModePanel;
import app.settings.ViewerMenuPanel;
import app.reader.settings.MediaKeyAction;
import app.reader.settings.MenuId;
import app.reader.settings.MessageCode;
import setting.PageInfo;
import app.reader.settings.ShortcutAction;
import setting.ShowMode;
import app.reader.settings.SkipState;
import text.TextDecoder;
import download.ThreadUtil;
import app.config.AppUtils;
import util.Device;
import util.FileUtils;
import app.config.GestureConfig;
import util.NumberText;
import util.ScreenState;

public class actViewImage extends BaseActivity
{
    private ViewGroup bannerContainer;
    protected final GestureConfig viewHelper = new GestureConfig(this);
    protected final PointF downPoint = new PointF(0.0F, 0.0F);
    protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
    private final boolean allowRotation;
    private final ViewerConfig viewerConfig;
    private final boolean allowPageTurn;
    private final boolean fixedLayout;
    private final List pageList;
    private final BannerAdManager pageLoader;
    private final ScreenState screenState;
    private final HistoryManager historyManager;
    protected WebtoonRecyclerView webtoonView;
    protected int offsetX;
    protected int offsetY;
    protected volatile boolean isLoading;
    protected volatile int loadState;
    ViewerMenuPanel buttonMenu;
    private final PowerManager.WakeLock screenWakeLock;
    private PowerManager.WakeLock wakeLock;
    private ViewGroup overlayLayout;
    private boolean isClosing;
    private final boolean lockOrientation;
    private int textIndex;
    private String textSource;
    private PageInfo pageInfo;
    private int savedPage;
    private int savedOffset;
    private boolean bookmarkState;
    private Timer timer;
    private final BroadcastReceiver screenReceiver;
    private PenGestureListener penGestureListener;
    private PenGestureHelper penGestureHelper;
    private ViewModePanel.Listener optionListener;
    private MarginPanel.Listener marginListener;
    private PdfViewDialog dialog;
    private boolean pendingAction;
    private final AutoScroller scrollController;
    private SessionInfo sessionInfo;
    private final boolean webtoonMode;
    private boolean initialized;
    private boolean resumed;
    private BookManager mOptionControl;
    private SkipState hasStarted;
    private long lastTime;
    private boolean isActive;
    private int selectedIndex;

    /**
     * Static accessors give the anonymous callbacks in this class, such as the playback dialog and
     * the banner timer task, a way to reach private members and methods.
     */
    static ViewGroup accessOverlayLayout(actViewImage image)
    {
        return image.overlayLayout;
    }

    static ImagePanel.Listener accessImagePanelListener(actViewImage image)
    {
        return image.getImagePanelListener();
    }

    static void accessRefreshLayout(actViewImage image)
    {
        image.refreshLayout();
    }

    // resumes the auto scroller when it is running but suspended
    private void resumeSession()
    {
        if( isClosing ) return;
        try
        {
            if( !scrollController.isRunning() ) return;
            // The auto timer is recreated if it is null, so a resumed scroller always has a timer
            // running.
            if( autoTimer == null ) resetAutoTimer();
            if( scrollController.isSuspended() )
            {
                scrollController.resume(getBaseContext());
            }
        }catch(Exception e)
        {
        }
    }

    /**
     * Returns true when the key maps to an action, even when the action is throttled. This stops
     * the key from reaching default handling while it is being repeated.
     */
    private boolean handleKeyEvent(int keyCode, KeyEvent event)
    {
        try
        {
            ActionCommand action = mOptionControl.getAction(keyCode, event);
            // repeated key presses within 64 ms are swallowed
            if( System.currentTimeMillis() - lastTime >= 64L )
            {
                // The window restarts on any key outside it, including keys with no action. For
                // example, an unmapped key at 0 ms followed by a mapped key at 30 ms leaves the
                // mapped key swallowed.
                lastTime = System.currentTimeMillis();
                if( action != ActionCommand.NONE )
                {
                    hasStarted = SkipState.OK;
                    A6Perform(action);
                    return true;
                }
            }
            if( action != ActionCommand.NONE )
            {
                // TIME_SKIP marks a mapped key that was consumed without running its action.
                hasStarted = SkipState.TIME_SKIP;
                return true;
            }
        }catch(Exception e)
        {
        }
        return false;
    }

    private void A6Perform(ActionCommand action)
    {
        performAction(null, action, false);
    }

    private void hideTopBar()
    {
        AppUtils.setVisible(findPageView(), false);
    }

    private void toggleToolbar(View view)
    {
        try
        {
            // The toggled value is saved before the refresh, so the option listener reads the new
            // state.
            boolean hidden = !MyApp.config.isToolbarHidden();
            MyApp.config.setToolbarHidden(hidden);
            MyApp.config.save(this);
            getOptionListener().refresh();
        } catch(Exception ex) { }
    }

    private void updateProgress(int page)
    {
        try
        {
            ProgressBar progress = getControlBinder().getProgressBar();
            if( progress != null )
            {
                // The bar runs from 0 to the last page index, with a floor of 1. Ten pages gives
                // max 9, and a requested page of 12 becomes 9. One page or none gives max 1.
                int maxPage = getRealPageCount() - 1;
                if( maxPage < 1 ) maxPage = 1;
                if( page > maxPage ) page = maxPage;
                // Max and progress are written only when they differ from the current values.
                if( progress.getMax() != maxPage ) progress.setMax(maxPage);
                if( progress.getProgress() != page ) progress.setProgress(page);
            }
            // When seeking is linked, the clamped page is also applied to the view.
            if( getImageWindow().isSeekLinked() ) setPageSafely(page);
        } catch(Exception ex)
        {
        }
    }

    private void releaseScreenLock()
    {
        MyApp.config.releaseWakeLock(wakeLock);
    }

    static PageInfo accessPageInfo(actViewImage image)
    {
        return image.pageInfo;
    }

    static ViewModePanel.Listener accessOptionListener(actViewImage image)
    {
        return image.getOptionListener();
    }

    static void accessSyncDown(actViewImage image)
    {
        image.syncDown();
    }

    private void startSession(boolean restart)
    {
        // Nothing starts while the viewer is closing.
        if( isClosing ) return;
        try
        {
            if( !Playback.isAvailable(this) ) return;
            resetAutoTimer();
            // Auto play and the scroller do not run together, so a running auto play is paused
            // first.
            if( isAutoPlaying() ) pauseAutoPlay();
            if( !scrollController.isRunning() )
            {
                stopAutoPlay();
                resetControls();
                // A fresh start stops auto play and resets the controls. A scroller that is
                // running but inactive is only reactivated.
                scrollController.start(getBaseContext(), restart);
            }
            else if( !scrollController.isActive() )
            {
                scrollController.activate(getBaseContext());
            }
        }catch(Exception e)
        {
        }
    }

    // keyboard shortcuts with Alt, Shift or Ctrl, and plain navigation keys
    private boolean handleMetaKey(int keyCode, KeyEvent event)
    {
        // Keys are left to the system while a dialog or the toolbar is open, and for key code 0.
        if( DialogState.isOpen() || isToolbarShown() || keyCode == 0 ) return (false);

        try
        {
            int metaState = event.getMetaState();
            // When Num Lock is on, modifiers are ignored and the key is handled as a plain key,
            // even with Alt held.
            if( metaState != 0 && (metaState & KeyEvent.META_NUM_LOCK_ON) == 0 )
            {
                // Alt is checked before Shift, and Shift before Ctrl. A key pressed with several
                // modifiers is decided by the first one matched, and a miss there returns false
                // without trying the others.
                if( (metaState & (KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON)) != 0 )
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_B          : onBookmark_ListClick(null); return (true);
                        case KeyEvent.KEYCODE_E          : onFolderListClick(null); return (true);
                        case KeyEvent.KEYCODE_T          : onFileListClick(null); return (true);
                        case KeyEvent.KEYCODE_DPAD_UP    : MarginPanel.moveUp(this, getMarginListener()); return (true);
                        case KeyEvent.KEYCODE_DPAD_DOWN  : MarginPanel.moveDown(this, getMarginListener()); return (true);
                        case KeyEvent.KEYCODE_DPAD_LEFT  : MarginPanel.moveLeft(this, getMarginListener()); return (true);
                        case KeyEvent.KEYCODE_DPAD_RIGHT : MarginPanel.moveRight(this, getMarginListener()); return (true);
                        default                          : return (false);
                    }
                }
                if( (metaState & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON)) != 0 )
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_B          : onBookmark_ListClick(null); return (true);
                        case KeyEvent.KEYCODE_T          : onFileListClick(null); return (true);
                        case KeyEvent.KEYCODE_V          :
                        {
                            PageDirection direction = MyApp.config.getPageDirection();
                            ViewModePanel.setPageDirection(this, direction == PageDirection.LEFT_RIGHT ? PageDirection.RIGHT_LEFT : PageDirection.LEFT_RIGHT, getOptionListener());
                            return (true);
                        }
                        case KeyEvent.KEYCODE_E          :
                        case KeyEvent.KEYCODE_F          : onFolderListClick(null); return (true);
                        case KeyEvent.KEYCODE_DPAD_UP    : goToPage(0); return (true);
                        case KeyEvent.KEYCODE_DPAD_DOWN  :
                        {
                            // The last page index is clamped to 0, so an empty book goes to page 0
                            // instead of -1.
                            int count = getPageCount() - 1;
                            goToPage(count < 0 ? 0 : count);
                            return (true);
                        }
                        // Shift with left or right steps the second setting by 5 in either
                        // direction.
                        case KeyEvent.KEYCODE_DPAD_LEFT  : SettingsPanel2.adjustSecondValueTo(this, -5, getZoomListener()); return (true);
                        case KeyEvent.KEYCODE_DPAD_RIGHT : SettingsPanel2.adjustSecondValueTo(this, 5, getZoomListener()); return (true);
                        default                          : return (false);
                    }
                }
                if( (metaState & (KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON)) != 0 )
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_DPAD_UP    :
                        case KeyEvent.KEYCODE_PAGE_UP    : goToPage(0); return (true);
                        case KeyEvent.KEYCODE_DPAD_DOWN  :
                        case KeyEvent.KEYCODE_PAGE_DOWN  :
                        {
                            int count = getPageCount() - 1;
                            goToPage(count < 0 ? 0 : count);
                            return (true);
                        }
                        default                          : return (false);
                    }
                }
                return (false);
            }

            // Every non-Tab key returns from this switch, so only Tab reaches the view-type
            // cycling below.
            if( keyCode != KeyEvent.KEYCODE_TAB )
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_SETTINGS   :
                        // With media keys disabled, the settings key is passed on unhandled.
                        if( MyApp.config.isMediaKeyDisabled() ) return (false);
                        if( isAutoPlaying() ) stopAutoPlay();
                        else                  restoreUi();
                        return (true);
                    case KeyEvent.KEYCODE_PAGE_UP    :
                    // Up and down always go back and forward. Left and right go through
                    // resolveDirection instead.
                    case KeyEvent.KEYCODE_DPAD_UP    : turnPage(false); return (true);
                    case KeyEvent.KEYCODE_DPAD_LEFT  : turnPage(resolveDirection(false)); return (true);
                    case KeyEvent.KEYCODE_DPAD_RIGHT : turnPage(resolveDirection(true)); return (true);
                    case KeyEvent.KEYCODE_SPACE      :
                    case KeyEvent.KEYCODE_ENTER      :
                    case KeyEvent.KEYCODE_PAGE_DOWN  :
                    case KeyEvent.KEYCODE_DPAD_DOWN  : turnPage(true); return (true);
                    default                          : return (false);
                }
            }
        } catch(Exception e)
        {
            // A failure while handling a key reports it as unhandled.
            return (false);
        }

        // tab cycles through the view types
        try
        {
            int next = getViewTypeFor(currentFileName()).getIndex() + 1;
            // The next view type wraps to 0 past the end of the list. For a list of 4, index 3
            // goes to 4, which wraps to 0. Tab is reported handled even if this fails.
            changeViewType(next < AppUtils.getStringList(this, 2130903083).size() ? next : 0, true);
        } catch(Exception e)
        {
        }
        return (true);
    }

    private void hideBottomBar()
    {
        AppUtils.setVisible(findSecondaryLayout(), false);
    }

    private void showDisplayDialog(View view)
    {
        try { new DisplayDialog(this, true, getDisplayListener()).show(); } catch(Exception e) { }
    }

    private void updateBars(boolean show)
    {
        try
        {
            // Closing or a false argument hides all info bars, whatever the header and footer
            // modes say.
            if( isClosing )
            {
                showInfoBars(false);
                return;
            }
            if( !show )
            {
                showInfoBars(false);
                return;
            }
            ShowMode headerMode = MyApp.config.getHeaderMode();
            String fileName;
            // The header is shown only for a named, non-hidden file. Its mode must be ALWAYS, or
            // the file must be on its first open. The footer follows the same rule with its own
            // mode.
            boolean showHeader = !isClosing && getCurrentView() != null && headerMode != ShowMode.NONE
                    && (fileName = getCurrentView().getFileName()) != null && !fileName.isEmpty()
                    && !FileUtils.isHidden(this, fileName) && (headerMode == ShowMode.ALWAYS || isFirstOpen());

            ShowMode footerMode = MyApp.config.getFooterMode();
            String footerFileName;
            boolean showFooter = !isClosing && getCurrentView() != null && footerMode != ShowMode.NONE
                    && (footerFileName = getCurrentView().getFileName()) != null && !footerFileName.isEmpty()
                    && !FileUtils.isHidden(this, footerFileName) && (footerMode == ShowMode.ALWAYS || isFirstOpen());

            setHeaderVisible(showHeader);
            setFooterVisible(showFooter);
            // The info bar container stays visible if either bar is shown.
            showInfoBars(showFooter || showHeader);
        } catch(Exception e) { }
    }

    private void acquireScreenLock()
    {
        // The wake lock is taken with a 600000 ms (10 minute) timeout.
        AppUtils.acquireWakeLock(wakeLock, 600000L);
    }

    static PowerManager.WakeLock accessScreenWakeLock(actViewImage image)
    {
        return image.screenWakeLock;
    }

    static String accessPageLabel(actViewImage image, int pos)
    {
        return image.getPageLabel(pos);
    }

    static void accessSyncUpload(actViewImage image)
    {
        image.syncUpload();
    }

    private void handleAction(PenGestureAction action, boolean longPress, boolean doubleTap)
    {
        try
        {
            // The screen is kept on for every pen gesture event, before the checks that may ignore
            // the gesture.
            MyApp.config.keepScreenOn(this, overlayLayout, screenWakeLock);
            if( !MyApp.config.isPenGestureEnabled() ) return;
            if( action == PenGestureAction.NONE ) return;
            // Only long presses act. For PAGE_MOVE, doubleTap picks the direction, where true
            // turns forward.
            if( !longPress ) return;

            if      ( action == PenGestureAction.PAGE_MOVE  ) turnPage(doubleTap);
            else if ( action == PenGestureAction.PAGE_PREV  ) turnPage(false);
            else if ( action == PenGestureAction.PAGE_NEXT  ) turnPage(true);
            else if ( action == PenGestureAction.TTS        ) handleControlCommand(ShortcutAction.AUTO_SCROLL, MediaKeyAction.NONE, false);
            else if ( action == PenGestureAction.AUTO_SCROLL) handleControlCommand(ShortcutAction.AUTO_SCROLL, MediaKeyAction.NONE, false);
        } catch(Exception ex) { }
    }

    private void hideToolbar()
    {
        setToolbarVisible(false);
    }

    private void showOptionDialog(View view)
    {
        try { new OptionDialog(this, true, getOptionDialogListener()).show(); } catch(Exception e) { }
    }

    private void changeViewType(int index, boolean apply)
    {
        try
        {
            ViewType current = MyApp.config.getViewType();
            ViewType next = ViewType.fromIndex(index);
            getOptionListener().changeViewType(current, next, apply);
        } catch(Exception e) { }
    }

    static boolean accessIsActive(actViewImage image)
    {
        return image.isActive;
    }

    static ViewType accessViewTypeFor(actViewImage image, String path)
    {
        return image.getViewTypeFor(path);
    }

    static boolean accessHasPendingSync(actViewImage image)
    {
        return image.hasPendingSync();
    }

    private boolean clearPendingViews(boolean removeAll, boolean clearCurrentView)
    {
        boolean hasViews = false;
        try
        {
            AppUtils.hideKeyboard(this);
            pageLoader.close(this);
            // && binds tighter than ||. When the overlay is dismissed, the zoom panel is not
            // closed in the same call. The zoom panel is never closed once the activity is
            // finishing.
            hasViews = clearCurrentView && MyApp.config.dismissOverlay(this)
                    || !isFinishing() && ZoomPanel.closePanel(this, getThumbContainer());
            // When nothing else closed, or removeAll is set, stacked views are removed from index
            // 0. Without removeAll, only one is removed.
            if( !hasViews || removeAll )
            {
                while( !pageList.isEmpty() )
                {
                    AppUtils.removeView( (View) pageList.get(0) );
                    pageList.remove(0);
                    hasViews = true;
                    if( !removeAll ) break;
                }
            }

            // Gallery view mode follows whether any stacked view remains.
            toGalleryView(pageList.isEmpty());
            clearVideoList();
        } catch(Exception ex) { }
        // True when anything was dismissed, closed or removed.
        return( hasViews );
    }

    private void showPlaybackDialog(View view)
    {
        try
        {
            // The selected key is captured before the dialog opens, so onClose can detect a change
            // made while the dialog was open.
            String previousKey = AppState.selectedKey;
            new PlaybackDialog(this, new PlaybackDialog.Callback()
            {
                private void restartIfNeeded(boolean restart)
                {
                    if( restart ) actViewImage.accessRestartPlayback(actViewImage.this, false);
                }

                @Override
                public ScreenState getScreenState()
                {
                    return actViewImage.accessScreenState(actViewImage.this);
                }

                @Override
                public boolean isRunning()
                {
                    try
                    {
                        return actViewImage.accessScrollController(actViewImage.this).isRunning();
                    } catch(Exception e)
                    {
                        return false;
                    }
                }

                @Override
                public boolean onSelect(int index)
                {
                    return super.onSelect(index);
                }

                @Override
                public void onCreated(PlaybackDialog playbackDialog)
                {
                    try
                    {
                        if( playbackDialog.getSelection() != null )
                            actViewImage.accessRefreshControls(actViewImage.this);
                    } catch(Exception e) { }
                }

                @Override
                public void onChanged(boolean changed)
                {
                    actViewImage.accessRefreshControls(actViewImage.this);
                }

                @Override
                public void onClose(PlaybackDialog playbackDialog, boolean restart)
                {
                    try
                    {
                        actViewImage.accessApplySettings(actViewImage.this);
                        Runnable runnable = () -> restartIfNeeded(restart);
                        // the selection changed while the dialog was open: reload first
                        if( !previousKey.isEmpty() && !AppState.selectedKey.isEmpty() && !previousKey.equalsIgnoreCase(AppState.selectedKey) )
                            MyApp.config.reloadConfig(actViewImage.this, runnable);
                        else
                            runnable.run();
                    } catch(Exception e) { }
                }

                @Override
                public void onItem(ListItem item)
                {
                    super.onItem(item);
                }

                @Override
                public boolean onPlay(PlaybackDialog playbackDialog)
                {
                    try
                    {
                        // Any current playback is stopped first, and startTime is cleared before
                        // the new start.
                        onStop(playbackDialog);
                        actViewImage.accessScrollController(actViewImage.this).startTime = 0L;
                        // A start index above 0 plays from the selection. Otherwise playback
                        // starts at the beginning.
                        if( playbackDialog.getStartIndex() > 0 )
                            actViewImage.accessStartFromSelection(actViewImage.this);
                        else
                            actViewImage.accessStartFromBeginning(actViewImage.this);
                        return true;
                    } catch(Exception e)
                    {
                        return false;
                    }
                }

                @Override
                public boolean onStop(PlaybackDialog playbackDialog)
                {
                    try
                    {
                        actViewImage.accessScrollController(actViewImage.this).startTime = 0L;
                        actViewImage.accessStopPlayback(actViewImage.this);
                        actViewImage.accessRefreshControls(actViewImage.this);
                    } catch(Exception e) { }
                    return true;
                }
            }).show();
        } catch(Exception e) { }
    }

    private void initLayout()
    {
        try
        {
            bannerContainer = (ViewGroup) findViewById(2131297458);
            // The banner is hidden for ad-free use or when the config hides it.
            boolean hideBanner = MyApp.config.isAdFree() || MyApp.config.isBannerHidden(this);

            if( !pageLoader.isLoaded() && MyApp.config.isBannerHidden(this) ) pageLoader.load();

            AppUtils.setVisible(bannerContainer, !hideBanner);
            // Setup stops here when the loader is disabled, after the container visibility has
            // been set.
            if( !pageLoader.isEnabled() ) return;

            TimerTask ad = new TimerTask()
            {
                private void applyBanner(boolean adsHidden)
                {
                    try
                    {
                        actViewImage.accessPageLoader(actViewImage.this).setAdsHidden(adsHidden);
                        actViewImage.accessPageLoader(actViewImage.this).addContainer(actViewImage.accessBannerContainer(actViewImage.this));
                        actViewImage.accessPageLoader(actViewImage.this).init(actViewImage.this);
                    } catch(Exception e) { }
                }

                @Override
                public void run()
                {
                    try
                    {
                        // TimerTask runs on the timer's own thread, so the banner views are set up
                        // on the UI thread. The hide flag is captured as it was when the layout
                        // was built.
                        ThreadUtil.runOnUi(actViewImage.this, () -> applyBanner(hideBanner));
                    } catch(Exception ignore) { }
                }
            };
            // Banner setup is delayed by 100 ms.
            new Timer().schedule(ad, 100L);
        } catch(Exception ex) { }
    }

    private void showZoomDialog(View view)
    {
        try { new ZoomDialog(this, true, getZoomListener()).show(); } catch(Exception e) { }
    }

    private void reloadImage()
    {
        try
        {
            if( getCurrentView() != null ) getCurrentView().refresh();
            resetAutoTimer();
        } catch(Exception e) { }
    }

    static int accessSelectedIndex(actViewImage image)
    {
        return image.selectedIndex;
    }

    static ActionCommand accessTouchAction(actViewImage image, TouchArea area, MotionEvent event)
    {
        return image.getTouchAction(area, event);
    }

    static int accessSyncState(actViewImage image)
    {
        return image.getSyncState();
    }

    private Runnable createTextLoader(boolean reload)
    {
        try
        {
            char[] chars = TextDecoder.readChars(textSource);
            // Returns null when the source yields no characters or reading fails. Callers must
            // check for null.
            if( chars == null ) return null;
            // The read position is reset before the loader is handed out, so each loader starts
            // from the first character.
            textIndex = 0;
            return () -> loadText(chars);
        } catch(Exception e)
        {
            return null;
        }
    }

    private void handleTouchOption()
    {
        try
        {
            // The current view gets the first chance to consume the touch. After that, stopping
            // auto play comes before closing thumbnails, and both come before opening the option
            // view.
            if( getCurrentView() != null && getCurrentView().consumeTouchOption() ) return;

            if( isAutoPlaying() )                              stopAutoPlay();
            else if( AppUtils.isVisible(getThumbContainer()) ) handleBackNavigation(false, false);
            else                                               postMessage(MessageCode.WM_TOUCH_VIEW_OPTION);
        } catch(Exception e)
        {
        }
    }

    private void restoreState()
    {
        try
        {
            // History is loaded before the move to the next page.
            loadHistory(currentFileName());
            goNextPage();
        } catch(Exception ex) { }
    }

    private void showMarginDialog(View view)
    {
        try { new MarginDialog(this, true, getMarginListener()).show(); } catch(Exception e) { }
    }

    private void updateDataPath()
    {
        try
        {
            String dataPath = MyApp.config.getThemePath(getBaseContext());
            MyApp.config.setThemePath(dataPath);
            // Compact devices keep the data path but skip reapplying the theme.
            if( !Device.isCompact() )
            {
                ThemeUtils.applySavedTheme(this);
                ThemeUtils.onThemeChanged(this);
            }
        } catch(Exception ex) { }
    }

    static void accessSetDialog(actViewImage image, PdfViewDialog dialog)
    {
        image.dialog = dialog;
    }

    static TEzViewImage accessCurrentView(actViewImage image)
    {
        return image.getCurrentView();
    }

    static String accessSyncPath(actViewImage image)
    {
        return image.getSyncPath();
    }

    private void openImageFile(String path, boolean post, boolean close, int index)
    {
        try
        {
            // The open file is closed before the open request is posted.
            if( getCurrentView() != null ) getCurrentView().closeFile();
            String normalized = FileUtils.normalizePath(this, path);
            // With post set, the request goes through the config with the path in an array.
            // Otherwise it is posted on this activity at the given index.
            if( post )
                MyApp.config.postMessage(MessageCode.WM_FILE_OPEN_REQ_IMAGE.getValue(), index, new String[]{normalized});
            else
                postMessageAt(MessageCode.WM_FILE_OPEN_REQ_IMAGE, index, normalized);
            // The viewer is closed only after the request has been posted.
            if( close ) closeViewer();
        } catch(Exception ex) { }
    }

    private void openPath(String path)
    {
        openFile(path, false);
    }

    private void loadHistory(String path)
    {
        try
        {
            historyManager.load(this, path);
            ReadPosition position = ReadPosition.parse(path);
            // A missing position or a negative page leaves the current page unchanged.
            if( position != null && position.getPage() >= 0 ) moveToPage(position.getPage());
        } catch(Exception ex) { }
    }

    private void showSyncMenu(View view)
    {
        try
        {
            List titles = new ArrayList<>();
            // menuIds and titles are parallel lists. Each id must be added with its title so a
            // clicked position maps to the right action.
            List menuIds = new ArrayList<>();
            menuIds.add(MenuId.MENU_ID_SYNC_DOWN);
            titles.add(AppUtils.getString(this, 2131822638));
            menuIds.add(MenuId.MENU_ID_SYNC_UPLOAD);
            titles.add(AppUtils.getString(this, 2131822642));
            AppUtils.showPopupMenu(view, titles, new AppUtils.PopupListener()
            {
                @Override
                public boolean onItemClick(int position)
                {
                    try
                    {
                        MenuId menuId = (MenuId) menuIds.get(position);
                        switch (menuId)
                        {
                            case MENU_ID_SYNC_DOWN:
                                actViewImage.accessSyncDown(actViewImage.this);
                                break;
                            case MENU_ID_SYNC_UPLOAD:
                                actViewImage.accessSyncUpload(actViewImage.this);
                                break;
                            default:
                                break;
                        }
                    } catch(Exception e) { }
                    // The click is reported handled even for unknown ids or failures.
                    return true;
                }
            });
        } catch(Exception e) { }
    }

    private void applyScale(int value, boolean apply)
    {
        try
        {
            applyScaleText(NumberText.format(value, 1.0F), apply);
        } catch(Exception e) { }
    }

    static void accessSetPendingAction(actViewImage image, boolean pending)
    {
        image.pendingAction = pending;
    }

    static void accessHideMenus(actViewImage image)
    {
        image.hideMenus();
    }

    static void accessClearSync(actViewImage image)
    {
        image.clearSync();
    }
}
