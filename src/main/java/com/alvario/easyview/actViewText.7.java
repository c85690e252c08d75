package com.alvario.easyview;

import app.viewer.option.PauseMark;
import app.viewer.option.ViewMode;
import app.viewer.option.PageDirection;
import app.viewer.option.TouchAction2;

import pen.gesture.PenGestureAction;
import pen.gesture.PenRemoteController;
import app.settings.FileListView;
import app.settings.ReaderSettingsPanel;
import app.settings.ToolbarPanel;
import app.settings.ViewerSettingsPanel2;
import app.settings.EffectsPanel;
import app.settings.DocumentLoader;

import app.files.FileRecord;

import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import app.text.AttributeMap;
import app.text.TextBuffer;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.dialog.TextInputDialog;
import com.alvario.easyview.dialog.TextSizeDialog;
import com.alvario.easyview.service.ttsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import download.PausableTaskQueue;
import download.ThreadUtil;

import app.config.ConfigUtils;
import app.config.ColorUtils;
import app.config.ErrorCodeHolder;
import app.config.IntentLauncher;
import app.config.StorageHelper;

import app.viewer.BluetoothMediaKeys;
import app.viewer.MessageDispatcher;
import app.viewer.BannerAdManager;
import app.viewer.CallStateMonitor;
import app.viewer.TabRefreshHelper;
import app.viewer.SystemBarUtils;
import app.viewer.OneShotFlags;
import app.viewer.FileBrowser;

import speech.TtsManager;

import app.reader.settings.ShortcutAction;
import app.reader.settings.ReaderState;
import app.reader.settings.PageType;
import app.reader.settings.ContentType;
import app.reader.settings.MessageCode;
import app.reader.settings.LogFilter;
import app.reader.settings.MediaKeyAction;
import app.reader.settings.ProgressPercent;

public class actViewText extends BaseActivity {
    public static int openCount = 0;
    public static long lastActionTime = 0;
    public static boolean autoStartEnabled = true;
    private static ttsService.TtsCallback ttsCallback;
    private static String defaultText = "";
    private ViewGroup contentGroup;
    private final ViewMode viewType = ViewMode.TEXT;
    private final PageType viewMode = PageType.TEXT;
    private final boolean autoScroll;
    private final boolean autoPageEnabled;
    private final List bookmarks;

    private final BannerAdManager fileInfo;
    private final IntentLauncher dictionary;
    private final TtsController ttsController;
    private final int defaultFontSize;
    private final int lineCount;
    private final int fontSize;
    private final TextBuffer bookPosition;

    private final AttributeMap bookInfo2;

    private final OneShotFlags bookmarkStore2;

    private final PausableTaskQueue fontLoader;

    protected boolean stateFlag;
    private ToolbarPanel bookInfo;
    private int backgroundColor;
    private final PowerManager.WakeLock screenWakeLock;
    private ViewGroup rootLayout;
    private String backgroundColor2;
    private ReaderState currentPage;
    private PenRemoteController bookmark;
    private ViewerSettingsPanel2.SettingsListener pageSettings;
    private EffectsPanel.AbstractChangeListener fileEntry;
    private DocumentLoader.LoaderCallback colorPicker;
    private ReaderSettingsPanel.ReaderCallback bookState;
    private FileListView bookmarkStore;
    private int bottomInset;
    private PdfViewDialog dialog;
    private boolean isBusy;

    private void saveBookmark(boolean flag) {
        try {
            String s = this.getTextView2().getLineText_Bookmark();
            String finalFileName = this.getCurrentFileName();
            String trimmedFileName = StorageHelper.trimPath(this.getBaseContext(), finalFileName);
            // Nothing is stored when the trimmed path does not parse into a FileRecord. The spine
            // is stored before the position is saved.
            if (FileRecord.parse(trimmedFileName) == null) {
                return;
            }
            MyApp.controller.storeSpine(this.getBaseContext(), trimmedFileName, this.getTextView2().getSpineList());
            TabRefreshHelper.saveItem(this, trimmedFileName, this.getTextView2().getBookmarkPosition(-1), this.getTextView2().getFileBufLen(), s, new TextInputDialog.TextInputListener() {
                @Override
                public void onTextEntered(TextInputDialog dialog2, String text) {
                    actViewText.setPageFlag(actViewText.this, true);
                    TabRefreshHelper.requestBookmarkReload();
                }
            }, flag);
        } catch (Exception e) {
        }
    }

    /**
     * For EPUB/CHM books a pending reload forces hidePrev to false, and ZIP books always force it
     * to true. For other books the previous button is always hidden, and only the next button
     * follows the flag.
     */
    private void updateNavButtons(boolean hidePrev) {
        try {
            if (this.isEpubOrChm() || this.isZipBook()) {
                if (this.isEpubOrChm() && FileBrowser.getProgressDialog().pendingReload) hidePrev = false;
                else if (this.isZipBook()) hidePrev = true;
            }
            this.updateStatusText();
            if (!this.isEpubOrChm() && !this.isZipBook()) {
                ConfigUtils.toggleGone(this.findViewById(R.id.nextPageButton), !hidePrev);
                ConfigUtils.hideView(this.findViewById(R.id.prevPageButton));
            } else {
                // The next button gets the inverse of hidePrev and the previous button gets
                // hidePrev itself, so exactly one of the two is set up to show.
                ConfigUtils.toggleGone(this.findViewById(R.id.nextPageButton), !hidePrev);
                ConfigUtils.toggleGone(this.findViewById(R.id.prevPageButton), hidePrev);
            }
        } catch (Exception e) {
        }
    }

    /**
     * These static accessors give nested listeners and tasks access to private members of a given
     * activity instance.
     */
    static BannerAdManager getPageLoader(actViewText act) {
        return act.fileInfo;
    }

    static void openLocationFrom(actViewText act, String path, ContentType line) {
        act.openLocation(path, line);
    }

    static void refreshNavButtons(actViewText act, boolean hidePrev) {
        act.updateNavButtons(hidePrev);
    }

    /**
     * Only NONE returns false. Every other action returns true, even one that lands in the default
     * branch and does nothing. The error code is reset to 0 before any action is handled.
     */
    private boolean handleKeyAction(TouchAction2 action) {
        try {
            ErrorCodeHolder.setErrorCode(0);
            if (action == TouchAction2.NONE) {
                return false;
            }
            if (action != TouchAction2.NONE) {
                switch (action) {
                    case PAGE_PREV:
                        this.setPageTurnMode(false, true);
                        break;
                    case PAGE_NEXT:
                        this.setPageTurnMode(true, true);
                        break;
                    case TTS_PLAY_PAUSE:
                        this.showAlertMessage(MessageCode.WM_TOUCH_TTS_PLAY_PAUSE);
                        break;
                    case VIEW_OPTION:
                        this.showDialogMessage(MessageCode.WM_TOUCH_VIEW_OPTION_AUTO, 0);
                        break;
                    case AUTO_SCROLL:
                        this.showAlertMessage(MessageCode.WM_TOUCH_AUTO_SCROLL);
                        break;
                    case VIEW_CLOSE:
                        this.showAlertMessage(MessageCode.WM_VIEW_CLOSE);
                        break;
                    default:
                        break;
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void handleTouchAction(PenGestureAction touchAction, boolean active, boolean forward) {
        try {
            // The display is woken before the S Pen checks, so any pen event keeps the screen on,
            // even when pen use is off or the action is NONE.
            MyApp.controller.startDisplay(this, this.rootLayout, this.screenWakeLock);
            if (!MyApp.controller.isSpenUsed()) return;
            if (touchAction == PenGestureAction.NONE) return;
            if (active) {
                if (this.getTextView2() == null) return;
                // PAGE_MOVE takes its direction from the caller's forward flag. PAGE_PREV and
                // PAGE_NEXT always go in a fixed direction.
                if (touchAction == PenGestureAction.PAGE_MOVE) this.setPageTurnMode(forward, true);
                else if (touchAction == PenGestureAction.PAGE_PREV) this.setPageTurnMode(false, true);
                else if (touchAction == PenGestureAction.PAGE_NEXT) this.setPageTurnMode(true, true);
                else if (touchAction == PenGestureAction.TTS) this.dispatchAction(ShortcutAction.TTS, MediaKeyAction.NONE, false);
                else if (touchAction == PenGestureAction.AUTO_SCROLL) this.dispatchAction(ShortcutAction.AUTO_SCROLL, MediaKeyAction.NONE, false);
            }
        } catch (Exception e) {
        }
    }

    private void hideTopPanel() {
        ConfigUtils.toggleGone(this.findTopPanel(), false);
    }

    private void updateStatusText() {
        try {
            String text;
            String status = MyApp.controller.getStringSafe(this.getBaseContext(), 2131821021) + "> ";
            // The dark theme uses the first theme string and every other theme uses the second.
            // Both are added after the same status prefix.
            if (getPopupPanel().darkTheme) {
                text = status + MyApp.controller.getStringSafe(this.getBaseContext(), this.getThemeResId());
            } else {
                text = status + MyApp.controller.getStringSafe(this.getBaseContext(), this.getThemeResId2());
            }
            ConfigUtils.setText(this.findViewById(R.id.textviewstatus), text);
        } catch (Exception e) {
        }
    }

    static PdfViewDialog getDialog(actViewText act) {
        return act.dialog;
    }

    static void openLocationWithFlag(actViewText act, String path, ContentType lineType, boolean autoOpen) {
        act.openLocationInternal(path, lineType, autoOpen);
    }

    static void initHandlerFrom(actViewText act) {
        act.initHandler();
    }

    private void updateSleepTimer() {
        try {
            // A speak time that has already passed is reset to 0, so the header labels below are
            // refreshed with 0 rather than a stale time. A value of 0 or less also stops the
            // update timer, which keeps this method from running again.
            if (this.ttsController.lastSpeakTime > 0 && this.ttsController.lastSpeakTime <= System.currentTimeMillis()) {
                this.ttsController.lastSpeakTime = 0;
            }
            if (this.ttsController.lastSpeakTime <= 0) {
                this.stopUpdateTimer();
            }
            this.updateBookmarkIcon();
            MyApp.controller.updateHeaderLabels(this, this.ttsController.lastSpeakTime);
        } catch (Exception e) {
        }
    }

    private void showSettingsDialog(View anchor) {
        try {
            // The engine name is captured before the dialog opens, so a change made inside the
            // dialog can be detected when the result is applied.
            final String oldName = TtsManager.engineName;
            final TextSizeDialog settingsDialog = new TextSizeDialog(this, new TextSizeDialog.Host() {

                private void onConfirmed(boolean update) {
                    // The flag is applied only when the dialog reports an update.
                    if (update) {
                        applyFlag(actViewText.this, false);
                    }
                }

                @Override
                public IntentLauncher getLauncher() {
                    return getListState(actViewText.this);
                }

                @Override
                public boolean isEnabled() {
                    try {
                        return getSettings(actViewText.this).isPlaying();
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onModeChanged(PauseMark mode) {
                    super.onModeChanged(mode);
                }

                @Override
                public boolean handleKey(int keyCode) {
                    return super.handleKey(keyCode);
                }

                @Override
                public void attach(TextSizeDialog dialog) {
                    try {
                        if (dialog.getFirstButton() != null) {
                            refreshText(actViewText.this);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void setActive(boolean b) {
                    refreshText(actViewText.this);
                }

                @Override
                public void applyResult(TextSizeDialog dialog, final boolean update) {
                    try {
                        updateTts(actViewText.this);
                        // The Host is captured here so that the lambda calls this Host's private
                        // onConfirmed and not a member of the activity.
                        var dialogHost = this;
                        Runnable runnable = () -> dialogHost.onConfirmed(update);
                        // A changed TTS engine is applied only after the loading dialog
                        if (!oldName.isEmpty() && !TtsManager.engineName.isEmpty() && !oldName.equalsIgnoreCase(TtsManager.engineName)) {
                            MyApp.controller.showLoadingDialog(actViewText.this, runnable);
                        } else {
                            runnable.run();
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public boolean canShow(TextSizeDialog dialog) {
                    try {
                        this.canHide(dialog);
                        // The speak time is reset before reloading. A font size above 0 reloads
                        // the page; any other value only refreshes the view.
                        getSettings(actViewText.this).lastSpeakTime = 0;

                        if (dialog.getFontSize() > 0) {
                            reloadPage(actViewText.this);
                        } else {
                            refreshView(actViewText.this);
                        }
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean canHide(TextSizeDialog dialog) {
                    try {
                        getSettings(actViewText.this).lastSpeakTime = 0;
                        hideProgress(actViewText.this);
                        refreshText(actViewText.this);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
            settingsDialog.dismiss2();
        } catch (Exception e) {
        }
    }

    private void hideBottomPanel() {
        ConfigUtils.toggleGone(this.findNavPanel(), false);
    }

    private void toggleOption(View view) {
        try {
            if (this.getTextView2() == null) return;
            boolean oldValue = MyApp.controller.isAutoCropUsed();
            MyApp.controller.setCutUse(!MyApp.controller.isAutoCropUsed());
            MyApp.controller.applySettings(this);
            this.getMenuListener().onValueChanged(MyApp.controller.getAutoCropType());
            // The setting is applied before this check. The ON/OFF message appears only if the
            // auto-crop flag really changed after that.
            if (MyApp.controller.isAutoCropUsed() == oldValue) return;
            String status = ConfigUtils.getStringRes(this, 2131820642);
            if (MyApp.controller.isAutoCropUsed()) status += " ⇒ ON";
            else status += " ⇒ OFF";
            MessageDispatcher.showTextWithFlag(this, LogFilter.NORMAL, status, false);
        } catch (Exception e) {
        }
    }

    private void clearSelection() {
    }

    private void changeSpeed(int delta) {
        try {
            if (this.ttsController != null && TtsController.getEngine(this.ttsController) != null) {
                // The new value is built from the stored speed plus delta. The stored speed is
                // then read back from the engine, so it keeps whatever rate the engine actually
                // accepted.
                this.ttsController.setSpeechPitch(MyApp.controller.getTtsSpeed() + delta);
                int speed = TtsController.getEngine(this.ttsController).getSpeechRate();
                MyApp.controller.setTtsSpeed(speed);
                MyApp.controller.applySettings(this);
                // The rate is shown in hundredths: 150 displays as "1.5", and each step of ±10
                // changes the shown value by 0.1.
                String s = String.format(Locale.getDefault(), "%.1f", (float) speed / 100);
                s = "speed: " + s + ConfigUtils.getStringRes(this, 2131822781);
                MessageDispatcher.showText(this.getApplicationContext(), LogFilter.SYSTEM, s);
            }
        } catch (Exception e) {
        }
    }

    static TtsController getSettings(actViewText act) {
        return act.ttsController;
    }

    static void reloadPageFrom(actViewText act) {
        act.refreshPageView2();
    }

    static void refreshBookmarkList(actViewText act) {
        act.refreshBookmarks();
    }

    private void restoreSettings() {
        try {
            // This does nothing unless TTS is playing. The handler is created before pausing,
            // because the pause path may post messages to it.
            if (!this.ttsController.isPlaying()) return;
            if (handler == null) this.initHandler();
            if (this.ttsController.isSpeakingNow())
                this.ttsController.pauseSpeaking(this.getBaseContext());
        } catch (Exception e) {
        }
    }

    private void onOptionPressed() {
        try {
            if (this.getTextView2() == null) return;
            if (this.getTextView2() != null && this.getTextView2().isLocked()) return;
            // The order is fixed. While TTS plays or the reader is loading, the quick menu wins.
            // Otherwise a visible toolbar is closed, and only then is the option dialog opened.
            if (this.ttsController.isPlaying() || this.isReaderLoading()) this.showQuickMenu();
            else if (ConfigUtils.isVisible(this.getToolbarContainer()))
                this.handleBackPressed(false, false);
            else this.showDialogMessage(MessageCode.WM_TOUCH_VIEW_OPTION, 0);
        } catch (Exception e) {
        }
    }

    private void stubUpdate() {
    }

    private void toggleDirection(View v) {
        try {
            // The direction only toggles between LEFT_RIGHT and RIGHT_LEFT. Any other value
            // becomes LEFT_RIGHT.
            if (this.getTextView2() == null) return;
            if (MyApp.controller.getTextViewRight() == PageDirection.LEFT_RIGHT)
                MyApp.controller.setTextViewRight(PageDirection.RIGHT_LEFT);
            else MyApp.controller.setTextViewRight(PageDirection.LEFT_RIGHT);
            MyApp.controller.applySettings(this);
            this.getMenuListener3().refresh();
            String status = ConfigUtils.getStringRes(this, 2131821697);
            MessageDispatcher.showTextWithFlag(this, LogFilter.NORMAL, status, false);
        } catch (Exception e) {
        }
    }

    private void initHandler() {
        try {
            if (handler == null) {
                // The handler is created once, on the main looper. It is still registered with the
                // controller on every call, so the controller always holds this activity's
                // handler.
                var owner = this; handler = new Handler(Looper.getMainLooper(), msg -> owner.handleUiMessage(msg));
            }
            MyApp.controller.setTextHandler(handler);
        } catch (Exception e) {
        }
    }

    private void decreaseSpeed() {
        this.changeSpeed(-10);
    }

    static ViewGroup getContentView(actViewText act) {
        return act.rootLayout;
    }

    static FileListView getTextPager(actViewText act) {
        return act.getSearchDialog();
    }

    static void setPageFlag(actViewText act, boolean show) {
        act.showPageInfo(show);
    }

    private void startReading(boolean flag) {
        try {
            // The delay and size values are pushed to TtsManager before the engine starts or
            // resumes, so they take effect on this run.
            TtsManager.setMaxLength(MyApp.controller.getTtsDelayTime());
            TtsManager.setVolume(MyApp.controller.getTtsTextSize());
            this.initHandler();
            // Text is reflowed only once the layout is ready, so speech starts from the current
            // layout.
            if (this.getTextView2().isLayoutReady()) this.getTextView2().reflow();
            // If TTS is not playing, the engine is started. If it is playing but silent, speech is
            // resumed. If it is already speaking, nothing happens.
            if (!this.ttsController.isPlaying()) {
                this.showQuickMenu();
                this.updatePageDisplay();
                this.ttsController.startEngine(this.getBaseContext(), flag);
            } else if (!this.ttsController.isSpeaking())
                this.ttsController.resumeSpeaking(this.getBaseContext());
        } catch (Exception e) {
        }
    }

    private void openAutoLocation(String path) {
        this.openLocation(path, ContentType.AUTO);
    }

    /**
     * The ad container is shown only when ads are not hidden. The loader is set up at most once:
     * if it already holds content, the method returns before scheduling anything.
     */
    private void scheduleLoadPage() {
        try {
            this.contentGroup = this.findViewById(R.id.loadAd);
            boolean adsHidden = MyApp.controller.isFlaggedV() || MyApp.controller.checkBannerDate(this);
            if (!this.fileInfo.shouldSkipAds() && MyApp.controller.checkBannerDate(this))
                this.fileInfo.destroy();
            ConfigUtils.toggleGone(this.contentGroup, !adsHidden);
            if (!this.fileInfo.isEmpty()) return;
            final boolean finalAdsHidden = adsHidden;
            TimerTask task = new TimerTask() {
                private void refreshAds(boolean visible) {
                    try {
                        getPageLoader(actViewText.this).setAdsHidden(visible);
                        getPageLoader(actViewText.this).addContainer(getRootLayout(actViewText.this));
                        getPageLoader(actViewText.this).init(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void run() {
                    try {
                        var self = this; ThreadUtil.runOnUi(actViewText.this, () -> self.refreshAds(finalAdsHidden));
                    } catch (Exception e) {
                    }
                }
            };
            // The task runs on the Timer's own thread after 100 ms, so the ad setup is posted back
            // to the UI thread through ThreadUtil.runOnUi.
            new Timer().schedule(task, 100);
        } catch (Exception e) {
        }
    }

    private void showTextMenu(View anchor) {
        try {
            ConfigUtils.showDialogList(anchor, ConfigUtils.getStringList(this, 2130903058), new ConfigUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int position) {
                    try {
                        ProgressPercent mode = ProgressPercent.fromCode(position);
                        MyApp.controller.setAlphaMode(mode);
                        MyApp.controller.applySettings(actViewText.this);
                        if (getMenuController(actViewText.this) != null)
                            getMenuController(actViewText.this).refresh();
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void refreshBookmarks() {
        try {
            // The bar is styled by whether any bookmarks exist, not by how many.
            this.applyReadingState(!this.bookmarks.isEmpty());
        } catch (Exception ignored) {
        }
    }

    private void increaseSpeed() {
        this.changeSpeed(10);
    }

    static ReaderState getCurrentPage(actViewText act) {
        return act.currentPage;
    }

    static void refreshAll(actViewText act) {
        act.searchAgain();
    }

    static void setPageAndTitle(actViewText act, ReaderState state, String title) {
        act.showConfirmDialog(state, title);
    }

    private void openLocation(String path, ContentType lineIndex) {
        this.openLocationInternal(path, lineIndex, false);
    }

    private void initReader2() {
        this.loadReader(false);
    }

    private void applyReadingState(boolean hasBookmarks) {
        // The background color is resolved first, because the system bar color is taken from it.
        this.resolveBackgroundColor();
        SystemBarUtils.applyBarColor(this, this.backgroundColor, hasBookmarks);
    }

    private void stopReaderService() {
        try {
            if (this.getToolbarHolder() != null) this.getToolbarHolder().release();
        } catch (Exception e) {
        }
    }

    static int getLineIndex(actViewText act) {
        return act.bottomInset;
    }

    static boolean isPlayingTts(actViewText act) {
        return act.canSeekForward();
    }

    static void resetLayout(actViewText act) {
        act.updatePageDisplay();
    }

    private void applyColorTheme(String fontColor, String backColor) {
        try {
            this.getTextView2().clearColors();
            // An empty color string leaves the value that clearColors() set in place.
            if (!fontColor.isEmpty()) this.getTextView2().setFontColor(fontColor);
            if (!backColor.isEmpty()) this.getTextView2().setBackColor(backColor);
            this.getTextView2().applyTheme();
            this.getTextView2().refreshLayout();
            // The background color is read after the theme and layout are applied, so the title
            // color and color scheme use the final value.
            this.backgroundColor2 = this.getTextView2().getBackgroundColor();
            String titleColor = MyApp.controller.getTitleColorText();
            // Without an explicit title color, blend the font color into the background
            if (titleColor == null || titleColor.isEmpty() || titleColor.equalsIgnoreCase("@TEXT_COLOR"))
                titleColor = ColorUtils.blendColors(this.getTextView2().getFontColor(), this.backgroundColor2, 0.6f);
            MyApp.controller.applyColorScheme(this, titleColor, this.backgroundColor2);
            this.showAlertMessage(MessageCode.WM_VIEW_CHANGE_TITLE_BAR);
            this.getSearchDialog().notifyChangedSafe();
        } catch (Exception ignored) {
        }
    }

    private void openLocationInternal(String path, ContentType lineIndex, boolean autoOpen) {
        try {
            // The back-key handling runs before the new file is opened, so the current view is
            // closed first.
            this.handleBackKey2();
            this.openFile(path, lineIndex, autoOpen);
        } catch (Exception ignored) {
        }
    }

    private void loadReader(boolean loadBookmarks) {
        try {
            // isBusy keeps the Bluetooth permission request to once per activity instance. The
            // media session below is started on every call.
            if (!this.isBusy) {
                this.isBusy = true;
                BluetoothMediaKeys.requestBluetoothPermissions();
            }
            if (loadBookmarks) this.saveViewType();
            BluetoothMediaKeys.startMediaSession(this, this.viewType, MyApp.controller.isBluetoothEnabled(), this.getMediaKeyListener());
            CallStateMonitor.enabled = false;
            this.initDbHelper();
            this.startAutoScroll();
        } catch (Exception ignored) {
        }
    }

    private void showContextMenu(View anchor) {
        try {
            List choices;
            choices = new ArrayList();
            choices.add(ConfigUtils.getStringRes(this.getBaseContext(), 2131821331));
            choices.add(ConfigUtils.getStringRes(this.getBaseContext(), 2131821497));
            SystemBarUtils.showChoiceDialog(anchor, choices, -1, new ConfigUtils.ItemSelectListener() {
                @Override
                public boolean onItemSelected(int position) {
                    try {
                        // Position 1 opens the replace dialog. Any other position clears the
                        // selection. If either one throws, the default result from super is
                        // returned.
                        if (position == 1) actViewText.this.showReplaceDialog(anchor, "");
                        else actViewText.getReaderView(actViewText.this).clearSelection();
                        return true;
                    } catch (Exception e) {
                    }
                    return super.onItemSelected(position);
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * There are two separate try blocks, so a failure while clearing the selection or hiding the
     * keyboard does not skip reattaching the ad container.
     */
    private void cleanupView() {
        try {
            this.clearSelection();
            ConfigUtils.hideKeyboardForView(this.getCurrentFocus());
        } catch (Exception ignored) {
        }
        try {
            this.fileInfo.onContainerAttached(this.contentGroup);
            this.refreshToolbarState();
            this.removeFocusView(this.findViewById(R.id.layoutbottom), false);
        } catch (Exception ignored) {
        }
    }
}
