package com.alvario.easyview;

import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.files.FileType;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.ResumeMode;
import app.settings.FileListView;
import app.settings.PreviewPanel;
import app.text.TextBuffer;
import app.viewer.option.SplitMode;
import app.viewer.option.TouchAction2;
import com.alvario.easyview.dialog.PdfViewDialog;
import com.alvario.easyview.dialog.TabbedSettingsDialog;
import com.alvario.easyview.dialog.TabsDialog;
import com.alvario.easyview.dialog.TextDialog;
import com.alvario.easyview.dialog.UpdateDialog;
import com.alvario.easyview.ezview.ResultPanel;
import com.alvario.easyview.ezview.ZoomPanel;
import app.viewer.BannerAdManager;
import app.viewer.BookmarkManager;
import app.viewer.CallStateMonitor;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.OneShotFlags;
import core.TtsController;
import download.PausableTaskQueue;
import java.util.List;
import pen.gesture.PenRemoteController;

public class actViewText extends BaseActivity {
    private final List<View> bookmarks;
    private int lastPageMax;

    private boolean skipEnabled;
    private int dragOffset;

    private boolean autoFlip;
    private TouchAction2 animationType;
    private int retryCount;
    private int savedState;

    private String filePath;

    private PowerManager.WakeLock pageWakeLock;

    private final PausableTaskQueue bgLoader;

    private final BookmarkManager animator;

    private PdfViewDialog dialog;

    private PenRemoteController bookmark;

    private FileListView bookmarkStore;

    private FileListView.Callback layoutState;

    private final BannerAdManager fileInfo;
    private final OneShotFlags bookmarkStore2;

    private boolean busy;

    private final PowerManager.WakeLock screenWakeLock;

    private ViewGroup bottomBar;
    private ViewGroup contentGroup;

    private CallStateMonitor autoScrollTimer;
    private boolean autoScroll3;

    static PowerManager.WakeLock getWakeLock(actViewText activity) {
        return activity.screenWakeLock;
    }

    static boolean isSplitActive(actViewText activity) {
        return activity.canSeekBackward();
    }

    static void refreshPanels(actViewText activity) {
        activity.closeDialog();
    }

    // Closes the open overlay views; returns whether anything was closed.
    private boolean closeViews(boolean includeDialogs, boolean allowIntercept) {
        boolean changed = false;
        boolean anyClosed = false;

        // When flag A is not set, nothing is hidden and the navigation refresh in the finally
        // block is skipped too, because this return comes before the try.
        if (!bookmarkStore2.isFlagASet()) {
            return false;
        }

        try {
            AppUtils.hideKeyboardForView(getCurrentFocus());

            fileInfo.hide(getBaseContext());

            // With interception enabled, the call counts as having closed something without
            // touching the zoom panel, so the stack below is then popped only when includeDialogs
            // is true.
            if (allowIntercept && MyApp.config.isInterceptEnabled(getBaseContext())) {
                anyClosed = true;
            } else if (!isFinishing() && ZoomPanel.closePanel(this, getToolbarContainer())) {
                anyClosed = true;
            }

            // Views are taken from the front of the list. Without includeDialogs at most one is
            // hidden per call. With it, the whole list is emptied.
            if (!anyClosed || includeDialogs) {
                while (!bookmarks.isEmpty()) {
                    View view = bookmarks.get(0);

                    // Hiding tv1_layout turns skipping on and hiding the toolbar container turns
                    // it off. Any other view leaves the skip state unchanged until the list
                    // becomes empty.
                    if (getTextView2() != null) {
                        if (view == findViewById(R.id.tv1_layout)) {
                            getTextView2().setSkip(true);
                        } else if (view == getToolbarContainer()) {
                            getTextView2().setSkip(false);
                        }
                    }

                    AppUtils.hideView(view);
                    bookmarks.remove(0);
                    anyClosed = true;

                    if (!includeDialogs) {
                        break;
                    }
                }
            }

            // An empty list always ends with skipping off, whatever the views closed above set.
            if (bookmarks.isEmpty() && getTextView2() != null) {
                getTextView2().setSkip(false);
            }

            changed = anyClosed;
        } catch (Exception e) {
            // On failure the result still reports whatever was closed before the exception.
            changed = anyClosed;
        } finally {
            // Runs after both success and failure, so the navigation buttons always match the
            // list's emptiness.
            initNavButtons(bookmarks.isEmpty());
            refreshBookmarks();
        }

        return changed;
    }

    private void openCurrentFile() {
        String path = getCurrentFileName();
        openFileRequest(path);
    }

    private void reopenCurrentFile() {
        try {
            String path = getCurrentFileName();
            loadLastPosition(path);
            scrollToStart();
        } catch (Exception e) {
            // ignore
        }
    }

    private void restartTimers() {
        try {
            updateStatusBar();
            clearSelection();
        } catch (Exception e) {
            // ignore
        }
    }

    private void releaseWakeLock() {
        MyApp.config.releaseWakeLock(pageWakeLock);
    }

    static boolean isAutoScroll(actViewText activity) {
        return activity.autoScroll3;
    }

    static void updateSkip(actViewText activity) {
        activity.pauseSession();
    }

    static void updateSidePanel(actViewText activity) {
        activity.switchDisplayMode();
    }

    private Runnable buildLoadTask(boolean includeDialogs) {
        try {
            // A null character buffer for filePath means there is nothing to load, so no task is
            // built and none of the state changes below happen.
            char[] fileChars = TextBuffer.stringToChars(filePath);
            if (fileChars == null) {
                return null;
            }

            AppUtils.hideKeyboardForView(getCurrentFocus());
            prepareLoad();
            // busy is cleared before the task exists, even if a later check still returns null.
            busy = false;
            updateNavButtons(false);

            boolean isEpubOrChm = isEpubOrChm();
            boolean isZip = isZipBook();
            String epubName = isEpubOrChm ? FileBrowser.getProgressDialog().getEpubName(getBaseContext()) : "";
            // For a non-zip book this falls back to the EPUB/CHM name. For a file that is neither,
            // that name is "", so the check below returns null.
            String zipPath = isZip ? FileBrowser.getProgressDialog().getZipPath(getBaseContext()) : epubName;

            if (zipPath == null || zipPath.isEmpty()) {
                return null;
            }

            // The lambda captures the values computed now, not the state at the time it runs.
            return () -> searchSpines(isZip, zipPath, isEpubOrChm, includeDialogs, fileChars);
        } catch (Exception e) {
            return null;
        }
    }

    private void openFileRequest(String filePath) {
        try {
            MyApp.config.prepareFileOpen(getBaseContext());
            MyApp.config.resetFileOpen();
            showAlertMessage(MessageCode.WM_FILE_OPEN_REQ_AUTO, filePath);
        } catch (Exception e) {
            // ignore
        }
    }

    private void loadLastPosition(String filePath) {
        try {
            animator.load(this, filePath);
            FileRecord record = FileRecord.parse(filePath);
            // A negative minimum page means no saved position, so the view is not scrolled. A null
            // record also skips scrolling.
            if (record != null && record.getMinPage() >= 0) {
                scrollToPosition(record.getMinPage());
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void showEncodingDialog(View view) {
        try {
            UpdateDialog dialog = new UpdateDialog(this, true, getBackgroundListener());
            dialog.showDialog();
        } catch (Exception e) {
            // ignore
        }
    }

    private void updateSplitButtons(boolean allow) {
        boolean nextEnabled = false;
        boolean prevEnabled = false;

        try {
            // When not allowed, the bar is hidden but the previous next/prev button states are
            // left as they were.
            if (!allow) {
                setBottomBarVisible(false);
                return;
            }

            ResumeMode nextMode = MyApp.config.getNextResumeMode();
            // path is assigned inside each condition. Short-circuiting means it is only read after
            // the view check and the mode check pass.
            String path;
            if (getTextView2() != null
                    && nextMode != ResumeMode.NONE
                    && (path = getCurrentFileName()) != null
                    && !path.isEmpty()
                    && !StorageHelper.isRelativeAlias(getBaseContext(), path)
                    && (nextMode == ResumeMode.ALWAYS || isLastPage())) {
                nextEnabled = true;
            }

            ResumeMode prevMode = MyApp.config.getPrevResumeMode();
            if (getTextView2() != null
                    && prevMode != ResumeMode.NONE
                    && (path = getCurrentFileName()) != null
                    && !path.isEmpty()
                    && !StorageHelper.isRelativeAlias(getBaseContext(), path)
                    && (prevMode == ResumeMode.ALWAYS || isLastPage())) {
                prevEnabled = true;
            }

            setNextButtonState(nextEnabled);
            setPrevButtonState(prevEnabled);
            // The bar shows only if at least one button is enabled. If an exception is thrown
            // above, bar and buttons keep their old state.
            setBottomBarVisible(nextEnabled || prevEnabled);
        } catch (Exception e) {
            // ignore
        }
    }

    private void scheduleWakeLockTimeout() {
        // 600_000 ms is 10 minutes.
        long timeout = 600_000L;
        AppUtils.acquireWakeLock(pageWakeLock, timeout);
    }

    static int getAutoScrollCount(actViewText activity) {
        return activity.retryCount;
    }

    static void updateScroll(actViewText activity) {
        activity.resumeSession();
    }

    static void refreshRows(actViewText activity) {
        activity.showQuickMenu();
    }

    private Runnable buildScrollTask(boolean includeDialogs) {
        Runnable task = null;

        try {
            char[] fileChars = TextBuffer.stringToChars(filePath);
            if (fileChars == null) {
                return null;
            }

            // A negative dragOffset marks it as unset. It is filled once from the current row and
            // then kept for later tasks.
            if (dragOffset < 0) {
                dragOffset = getTextView2().getRowOffset(getTextView2().getRow());
            }

            // The buffer length is captured now, so the task searches up to the length at build
            // time.
            int fileBufLen = getTextView2().getFileBufLen();
            task = () -> searchMatches(includeDialogs, fileChars, fileBufLen);
        } catch (Exception e) {
            // ignore
        }

        return task;
    }

    private void startAutoScroll() {
        try {
            // With speech off, the database helper is set up instead and no timer is scheduled.
            if (!MyApp.config.isSpeechEnabled()) {
                initDbHelper();
                return;
            }

            // While autoScrollTimer is set, nothing new is scheduled, which prevents a second
            // start.
            if (autoScrollTimer != null) {
                return;
            }

            // The speech start is delayed by 1000 ms, i.e. one second.
            handler.postDelayed(() -> initSpeech(), 1000L);
        } catch (Exception e) {
            // ignore
        }
    }

    private void showFontDialog(View view) {
        try {
            TextDialog dialog = new TextDialog(this, true, getMenuListener());
            dialog.showDialog();
        } catch (Exception e) {
            // ignore
        }
    }

    private void applyFontSettings() {
        try {
            TtsController.restart(TtsController.resolveActivity(this), getTtsCallback());
        } catch (Exception e) {
            // ignore
        }
    }

    static void setMenuDialog(actViewText activity, PdfViewDialog dialog) {
        activity.dialog = dialog;
    }

    static void applyRow(actViewText activity, int row) {
        activity.setPageFromSeek(row);
    }

    static void openSettings(actViewText activity) {
        activity.showSettingsDialog();
    }

    private void dismissProgress() {
        try {
            if (bookmark != null) {
                bookmark.disconnect(this);
            }
            bookmark = null;
        } catch (Exception e) {
            // ignore
        }

        // Cleared again here so the field is null even when disconnect throws.
        bookmark = null;
    }

    private void setKeepScreenOn(boolean keepOn) {
        MyApp.config.setKeepScreenOn(this, keepOn);
    }

    private void showSearchDialog(View view) {
        try {
            TabbedSettingsDialog dialog = new TabbedSettingsDialog(this, true, getSettingsListener());
            dialog.showDialog();
        } catch (Exception e) {
            // ignore
        }
    }

    private void applySplitMode(SplitMode mode) {
        try {
            getTextView2().setSplitMode(mode);
            // Stores the mode read back from the view, not the requested one, so config holds
            // whatever the view actually applied.
            MyApp.config.setSplitMode(getTextView2().getSplitMode());
            MyApp.config.save(getBaseContext());

            AppUtils.setTextFromArrayId(getBaseContext(), R.id.tc_mode, R.array.selectMode,
                    MyApp.config.getSplitMode().getIndex());

            String message = AppUtils.getStringRes(this, R.string.common_status_ok)
                    + " " + AppUtils.getStringRes(this, R.string.common_status_switch_select) + " ";

            // Any mode other than NONE or SPLIT is reported as AUTO.
            if (mode == SplitMode.NONE) {
                message += "OFF";
            } else if (mode == SplitMode.SPLIT) {
                message += "ON";
            } else {
                message += "AUTO";
            }

            MessageDispatcher.showTextWithFlag(this, LogFilter.NORMAL, message, false);
        } catch (Exception e) {
            // ignore
        }
    }

    static void setReady(actViewText activity, boolean ready) {
        activity.busy = ready;
    }

    static PreviewPanel getViewerState(actViewText activity) {
        return activity.getPagerHelper();
    }

    static void refreshStatus2(actViewText activity) {
        activity.updateMenuVisibility();
    }

    private void searchNext() {
        try {
            getSearchDialog().hideContent();
        } catch (Exception e) {
            // ignore
        }
    }

    private FileListView getSearchDialog() {
        try {
            // Created lazily on first use and then reused. If construction throws, null is
            // returned, and callers rely on their own catch.
            if (bookmarkStore == null) {
                bookmarkStore = new FileListView(this, true, getToolbarHolder().getAnchorView(), getFindCallback());
                bookmarkStore.displayMode = FileType.TEXT;
                // Hidden right after creation so that the first use starts from a closed state.
                bookmarkStore.hideContent();
            }
        } catch (Exception e) {
            // ignore
        }

        return bookmarkStore;
    }

    private void hideSplitViews() {
        try {
            fileInfo.hide(this);
            fileInfo.detach(contentGroup);
            AppUtils.toggleInvisible(findViewById(R.id.toolbar_split), false);
            AppUtils.toggleInvisible(findViewById(R.id.layout_pdf), false);
        } catch (Exception e) {
            // ignore
        }
    }

    private void showBookmarkDialog(View view) {
        try {
            TabsDialog dialog = new TabsDialog(this, true, getMenuListener3());
            dialog.showDialog();
        } catch (Exception e) {
            // ignore
        }
    }

    private void setAutoSplit() {
        applySplitMode(SplitMode.AUTO);
    }

    static void setTextSize(actViewText activity, int value) {
        activity.lastPageMax = value;
    }

    static ResultPanel getRecentList(actViewText activity) {
        return activity.getPopupPanel();
    }

    static void applyAutoScroll(actViewText activity, boolean enabled) {
        activity.setLayoutMode(enabled);
    }

    private void searchFrom(int start) {
        try {
            FileListView dialog = getSearchDialog();
            dialog.showItem(start);
        } catch (Exception e) {
            // ignore
        }
    }

    private void searchAgain() {
        searchNext();
    }

}
