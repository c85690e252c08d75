package com.alvario.easyview;

import android.graphics.Color;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.alvario.easyview.dialog.AboutDialog2;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.ImageViewerDialog;
import com.alvario.easyview.ezview.BaseEzView;
import com.alvario.easyview.ezview.StatusView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import app.config.AppUtils;
import app.config.IntentLauncher;
import core.ActionHub;
import core.FileProcessor;
import core.LineDrawer;
import core.ReaderHelper;
import app.viewer.ThemeUtils;
import data.AttributeList;
import app.text.AttributeMap;
import defs.ActionTarget;
import app.reader.settings.ContentType;
import app.reader.settings.MediaKeyAction;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.ReaderState;
import app.reader.settings.SkipState;
import app.files.FileRecord;
import app.files.FileType;
import java.util.List;
import java.util.Timer;
import app.viewer.option.ViewMode;
import support.WorkQueue;
import app.settings.DisplayStatus;
import ui.ImageReplacement;
import ui.KeyCallbackRegistry;
import app.settings.PreviewPanel;
import app.settings.ToolbarPanel;
import util.KssmScorer;

public class actViewText extends BaseActivity {
    public static int openCount;
    public static boolean autoStartEnabled = true;
    private static String defaultText = "";
    private final ViewMode viewType = ViewMode.TEXT;
    private final PageType viewMode = PageType.TEXT;
    private final boolean autoScroll;
    private final boolean autoScroll2;
    private final List bookmarks;
    private final IntentLauncher dictionary;
    private final IntentLauncher bookmarkListState;
    private final TtsController ttsController;
    private final int lineCount;
    private final boolean autoScroll3;
    private final int fontSize;
    private final StatusView statusView;
    private final AttributeList attributeList;
    private final AttributeMap bookInfo2;
    private final String fileName;
    private final int initialPosition;
    private final LineDrawer ezView;
    private final WorkQueue bgLoader;
    private final ReaderHelper readerHelper;

    protected boolean autoPageEnabled;

    private ToolbarPanel toolbarPanel;
    private int backgroundColor;
    private final PowerManager.WakeLock screenWakeLock;
    private ViewGroup rootLayout;
    private int scrollPos;
    private String filePath;
    private boolean isPaused;
    private String backgroundColor2;
    private int lastPageMax;
    private int dragOffset;
    private ReaderState readerState;
    private boolean autoScrolling;
    private String bookTitle;
    private String bookPath;
    private ImageReplacement.Entry pageSettings2;
    private KeyCallbackRegistry.Callback bookmarkCallback2;
    private boolean skipEnabled;
    private ActionHub.Listener bookState;
    private final PowerManager.WakeLock wakeLock;
    private boolean closing;
    private PreviewPanel pageReader;
    private SkipState keyResult;
    private long keyDownTime;
    private boolean isSkipMode;
    private Timer autoTimer;
    private boolean isBusy;

    /**
     * This is static, so the last file name is shared by every instance of this activity.
     */
    static void setLastFileName(String fileName) {
        actViewText.defaultText = fileName;
    }

    private void updateProgress(ViewGroup panel, int currentPos, int totalPos, int currentIdx, int totalIdx, boolean isDetailPanel) {
        if (panel == null)
            return;

        try {
            ToolbarPanel holder = getToolbarHolder();
            ProgressBar seekBar = holder.findSeekBar(panel);
            if (seekBar != null) {
                // A negative position is clamped to 0 before it reaches the bar or the search.
                int progress = currentPos;
                if (progress < 0)
                    progress = 0;

                // Progress is zero-based, so the maximum is one less than the total: 10 pages
                // gives a max of 9 and progress 0..9. The max is only set when it differs from the
                // current one.
                if (seekBar.getMax() != totalPos - 1) {
                    seekBar.setMax(totalPos - 1);
                }

                // An open search dialog restarts from the new position before the bar moves.
                if (getSearchDialog().isShowing()) {
                    searchFrom(progress);
                }

                seekBar.setProgress(progress);
            }

            TextView textView = (TextView) panel.findViewById(R.id.textPageStatus);
            if (textView != null) {
                String pageStatus = MyApp.app.formatPageStatus(currentPos, totalPos, currentIdx, totalIdx, "", true, true);
                // With percent display on, the index pair is shown as a percentage; otherwise the
                // formatted page status is shown.
                AppUtils.setText(textView, MyApp.app.isShowPercent() ? MyApp.app.formatPercent(currentIdx, totalIdx, "%") : pageStatus);
            }

            View infoPanel = getToolbarHolder().getRootView().findViewById(R.id.folderInfoPanel);
            AppUtils.toggleInvisible(infoPanel, true);

        } catch (Exception e) {
        }
    }

    private ViewGroup findTopBar() {
        try {
            return (ViewGroup) findViewById(R.id.systemInfoPanel);
        } catch (Exception e) {
        }
        return null;
    }

    private void setupViews() {
        // Each step has its own try, so a missing view or a failed step does not stop the later
        // ones.
        try {
            MyApp.app.applyScreenSettings(this);

            ThemeUtils.initTheme(this);

            try {
                // If the color string does not parse, backgroundColor keeps its previous value.
                backgroundColor = Color.parseColor(MyApp.app.getBackgroundColor());
            } catch (Exception e) {
            }

            MyApp.app.applyViewSettings(this, rootLayout, screenWakeLock, viewMode, true, true);

            MyApp.app.updateStatusBar(this);

            try {
                if (getTextView2() != null)
                    getTextView2().getTextInfo();
            } catch (Exception e) {
            }

            try {
                View statusPanel = findViewById(R.id.fileMenu);
                statusPanel.setOnClickListener(view -> onFileMenuClick(view));
                statusPanel.setOnLongClickListener(view -> onFileMenuLongClick(view));

                initNavButtons(true);
            } catch (Exception e) {
            }

            try {
                View fabButton2 = (FloatingActionButton) findViewById(R.id.fileMenu_DeleteOpenNext);
                if (fabButton2 != null) {
                    AppUtils.hideView(fabButton2);
                    fabButton2.setOnClickListener(this::onFileMenu_DeleteOpenNext);
                    AppUtils.setTooltipFromResource(fabButton2, R.string.delete_and_open_next_file);
                }
            } catch (Exception e) {
            }

            try {
                View panel2 = findViewById(R.id.readMenuPanel);
                if (panel2 != null) {
                    AppUtils.hideView(panel2);
                }

                View fabButton3 = (FloatingActionButton) findViewById(R.id.fileMenu_ReadDone);
                if (fabButton3 != null) {
                    AppUtils.hideView(fabButton3);
                    fabButton3.setOnClickListener(this::onFileMenu_ReadDone);
                    AppUtils.setTooltipFromResource(fabButton3, R.string.move_to_done);
                }

                View fabButton1 = (FloatingActionButton) findViewById(R.id.fileMenu_Close);
                if (fabButton1 != null) {
                    fabButton1.setOnClickListener(this::onFileMenu_Close);
                    AppUtils.setTooltipFromResource(fabButton1, R.string.menu_close);
                }
            } catch (Exception e) {
            }

            MyApp.app.refreshContext(getBaseContext());

        } catch (Exception e) {
        }
    }

    private void checkAutoPage() {
        try {
            // When auto paging is not available everything is set up again. Otherwise the bottom
            // panel is hidden unless auto read is on and TTS is playing.
            if (!isAutoPagingAvailable()) {
                setupAll();
                return;
            }

            if (!MyApp.app.isAutoReadEnabled()) {
                hideBottomPanel();
                return;
            }

            if (!ttsController.isPlaying()) {
                hideBottomPanel();
                return;
            }

            // The update timer is stopped and the TTS display refreshed only when auto paging is
            // on and the controller is not looping.
            if (autoPageEnabled && !TtsController.isLoopingFlag(ttsController)) {
                stopUpdateTimer();
                updateTtsDisplay();
            }
        } catch (Exception e) {
        }
    }

    /**
     * These static wrappers let other classes in the package call private methods of this
     * activity.
     */
    static boolean callSetPageTurnMode(actViewText activity, boolean checkAutoScroll, boolean pauseAutoScroll) {
        return activity.setPageTurnMode(checkAutoScroll, pauseAutoScroll);
    }

    static void callInitFileManager(actViewText activity) {
        activity.initFileManager();
    }

    private void prevPageAction() {
        if (getTextView2() != null) {
            getTextView2().increaseSpeed();
        }
    }

    private void refreshMenu() {
        restoreSettings();
    }

    private ViewGroup findPreviewStatus() {
        return (ViewGroup) findViewById(R.id.statusForPreview);
    }

    private void refreshToolbar() {
        setupToolbarButtons(false);
    }

    private void showExitDialog(ReaderState state) {
        showConfirmDialog(state, "");
    }

    static boolean callScrollHalfPage(actViewText activity, boolean checkAutoScroll, boolean pauseAutoScroll) {
        return activity.scrollHalfPage(checkAutoScroll, pauseAutoScroll);
    }

    static void callAttachHelper(actViewText activity) {
        activity.attachHelper();
    }

    private void nextPageAction() {
        if (getTextView2() != null) {
            getTextView2().decreaseSpeed();
        }
    }

    private void showNavButtons(boolean show) {
        try {
            if (!isAutoPagingAvailable() || !MyApp.app.isAutoReadEnabled()) {
                return;
            }

            View backwardBtn = findNavPanel().findViewById(R.id.autoBackward);
            if (backwardBtn != null) {
                AppUtils.toggleInvisible(backwardBtn, true);
            }

            View forwardBtn = findNavPanel().findViewById(R.id.autoForward);
            if (forwardBtn != null) {
                AppUtils.toggleInvisible(forwardBtn, true);
            }
        } catch (Exception e) {
        }
    }

    private ViewGroup findNavPanel() {
        return (ViewGroup) findViewById(R.id.bottomSettingsLayout);
    }

    private void setupToolbarButtons(boolean isExiting) {
        try {
            ViewGroup toolbarContainer = getToolbarContainer();
            if (toolbarContainer != null) {
                ImageButton taskButton2 = toolbarContainer.findViewById(R.id.addBookmark);
                if (taskButton2 != null) {
                    taskButton2.setOnClickListener(this::onBookmark_AddClick);
                    taskButton2.setLongClickable(true);
                    taskButton2.setOnLongClickListener(this::showMenu);
                }
                AppUtils.setTooltipFromResource(taskButton2, R.string.book_view_options);

                ImageButton searchBtn2 = toolbarContainer.findViewById(R.id.menuFind);
                if (searchBtn2 != null) {
                    searchBtn2.setOnClickListener(this::onMenu_TextFind);
                }
                AppUtils.setTooltipFromResource(searchBtn2, R.string.search_from_current);

                ImageButton eyeButton = toolbarContainer.findViewById(R.id.readerMode);
                if (eyeButton != null) {
                    eyeButton.setOnClickListener(this::onViewOptionClick);
                }
                AppUtils.setTooltipFromResource(eyeButton, R.string.switch_reading_mode);

                ImageButton skipButton = toolbarContainer.findViewById(R.id.readerMode_Image);
                if (skipButton != null) {
                    skipButton.setOnClickListener(view -> {
                        showOptionMenu(view);
                    });
                }

                try {
                    ImageButton taskButton3 = toolbarContainer.findViewById(R.id.readerMode_Close);
                    if (taskButton3 != null) {
                        AppUtils.setTooltipFromResource(taskButton3, R.string.reader_mode_close);
                        taskButton3.setOnClickListener(view -> {
                            showDialog(view);
                        });
                        // The close button is shown only when the view reports a skip target for
                        // the current file.
                        AppUtils.toggleGone(taskButton3, getTextView2().getSkipTarget(getCurrentFileName()));
                    }

                    ImageView imageButton2 = toolbarContainer.findViewById(R.id.imageButton2);
                    if (imageButton2 != null) {
                        AppUtils.setTooltipFromResource(imageButton2, R.string.more);
                        imageButton2.setOnClickListener(view -> {
                            onClickMenuButton(view);
                        });
                    }

                    ImageView imageButton3 = toolbarContainer.findViewById(R.id.imageButton3);
                    if (imageButton3 != null) {
                        AppUtils.setTooltipFromResource(imageButton3, R.string.replace_file);
                        imageButton3.setOnClickListener(this::onFileSave);
                    }
                } catch (Exception e) {
                }

                ViewGroup toolbarLayout = toolbarContainer.findViewById(R.id.textTopLayout);

                ThemeUtils.applyTheme(this, toolbarLayout);
                ThemeUtils.applyTheme(this, getToolbarHolder().getBarGroup1());

                bindControls(getToolbarHolder().getBarGroup1());

                try {
                    // The alternative theme sets the backgrounds and clears bar group 1.
                    // Otherwise, a tinted theme only recolors the text views.
                    if (MyApp.app.isAlternativeTheme(this)) {
                        AppUtils.setViewAlpha(toolbarContainer, 1.0f);

                        BaseDialog2.attachView(this, toolbarContainer, true, true);
                        BaseDialog2.attachView(this, toolbarLayout, true, true);

                        AppUtils.setBackgroundResTagged(toolbarLayout, 2131099804);

                        ViewGroup toolbar1 = toolbarContainer.findViewById(R.id.topText1);
                        AppUtils.setBackgroundResTagged(toolbar1, 2131099804);

                        ViewGroup toolbar2 = toolbarContainer.findViewById(R.id.topText2);
                        AppUtils.setBackgroundResTagged(toolbar2, 2131099804);

                        clearGroup(getToolbarHolder().getBarGroup1());
                    } else if (MyApp.app.getThemeSettings(this).isTinted()) {
                        AppUtils.setViewAlpha(toolbarContainer, 1.0f);
                        ThemeUtils.tintTextViews(this, toolbarLayout);
                        ThemeUtils.tintTextViews(this, (ViewGroup) toolbarContainer.findViewById(R.id.folderInfoPanel));
                        ThemeUtils.tintTextViews(this, (ViewGroup) toolbarContainer.findViewById(R.id.fileInfoPanel));
                        ThemeUtils.tintTextViews(this, (ViewGroup) toolbarContainer.findViewById(R.id.topText1));
                        ThemeUtils.tintTextViews(this, (ViewGroup) toolbarContainer.findViewById(R.id.topText2));
                        ThemeUtils.tintTextViews(this, getToolbarHolder().getBarGroup1());
                    }
                } catch (Exception e) {
                }

                // This runs only when a toolbar container exists.
                setLayoutMode(isExiting);
            }

        } catch (Exception e) {
        }
    }

    private void showConfirmDialog(ReaderState state, String title) {
        try {
            // The state is stored before the dialog opens because the listener reads it back
            // through getReaderState when the user acts.
            readerState = state;

            String message = "";
            boolean showFooter = false;

            // Only OPEN_NEXT shows the footer. A state not listed here gets an empty message.
            if (state == ReaderState.APP_EXIT) {
                message = getString(R.string.confirm_exit_app);
                showFooter = false;
            } else if (state == ReaderState.VIEW_EXIT) {
                message = getString(R.string.confirm_exit_view);
                showFooter = false;
            } else if (state == ReaderState.OPEN_LAST) {
                message = getString(R.string.last_book_is_first);
                showFooter = false;
            } else if (state == ReaderState.OPEN_NEXT) {
                message = getString(R.string.next_book);
                showFooter = true;
            } else if (state == ReaderState.OPEN_TEXT_SELECT) {
                message = getString(R.string.warn_end_book);
            }

            // Any open dialogs are closed first, so this one is the only one showing.
            BaseDialog2.closeAll();

            AboutDialog2 dialog = new AboutDialog2(this, "", message, title, showFooter, new AboutDialog2.ActionListener() {
                @Override
                public void onUrlAction(AboutDialog2 dialog, String fileUri) {
                    // For both exit states the action reloads the view instead of opening the
                    // given location.
                    if (getReaderState(actViewText.this) == ReaderState.APP_EXIT ||
                            getReaderState(actViewText.this) == ReaderState.VIEW_EXIT) {
                        reloadView(actViewText.this);
                        return;
                    }

                    openLocationWithFlag(actViewText.this, fileUri, ContentType.AUTO, true);
                }

                @Override
                public void onSecondaryAction(AboutDialog2 dialog) {
                    sendEvent(actViewText.this, MessageCode.WM_VIEW_CLOSE, new String[0]);
                }
            });

            dialog.show();

        } catch (Exception e) {
        }
    }

    static boolean callOpenEpubEntry(actViewText activity, FileRecord selectedPath, int resourceId) {
        return activity.openEpubEntry(selectedPath, resourceId);
    }

    static void callSetupAll(actViewText activity) {
        activity.setupAll();
    }

    private String getCurrentFileName() {
        // Without a view there is no file name to report.
        if (getTextView2() == null)
            return "";

        String fileName = getTextView2().getFileName();
        try {
            FileRecord fileInfo = FileRecord.parse(fileName);
            if (fileInfo == null)
                return fileName;

            // This has a side effect. A start index above 0 is written into the record's minimum
            // page, and the rebuilt name is stored back on the view. An unparseable name is
            // returned unchanged, and with no view the result is "".
            int startIndex = getTextView2().getStartIndex(-1);
            if (startIndex > 0) {
                fileInfo.setMinPage(startIndex);
                fileName = fileInfo.toString();
                getTextView2().setFileName(fileName);
            }
        } catch (Exception e) {
        }
        return fileName;
    }

    private void updateBookmarkIcon() {
        try {
            int iconRes = ttsController.lastSpeakTime > 0 ? R.drawable.bookmark_1 : R.drawable.bookmark_0;
            AppUtils.setImageRes(findBookmarkIcon(), iconRes);
            AppUtils.toggleGone(findBookmarkIcon(), MyApp.app.isBookmarkIconVisible());
        } catch (Exception e) {
        }
    }

    private ImageView findBookmarkIcon() {
        try {
            ViewGroup navPanel = findNavPanel();
            return (ImageView) navPanel.findViewById(R.id.imageDownloadError);
        } catch (Exception e) {
        }
        return null;
    }

    private boolean isEpubOrChm() {
        return getTextView2() != null
                && (BaseEzView.getCurrentFileType() == FileType.EPUB || BaseEzView.getCurrentFileType() == FileType.CHM);
    }

    private void refreshPageState() {
        releaseWakeLock();
    }

    private void updatePageDisplay() {
        showSection(false);
    }

    static boolean callGotoPage(actViewText activity, int pageNumber) {
        return activity.gotoPage(pageNumber);
    }

    static void callInitReader2(actViewText activity) {
        activity.initReader2();
    }

    private int getCurrentPage() {
        if (getTextView2() == null)
            return 0;

        return getTextView2().getInfo_Page();
    }

    private void restartWakeLockTimeout() {
        scheduleWakeLockTimeout();
    }

    private PreviewPanel getPagerHelper() {
        // The panel is created lazily on first use and reused afterwards.
        if (pageReader == null) {
            pageReader = new PreviewPanel(this, findNavPanel(), findPreviewStatus(), createQuickMenuListener());
        }
        return pageReader;
    }

    private boolean isLastPage() {
        try {
            if (getTextView2() == null)
                return false;

            if (!FileProcessor.getInstance().isEndCheckEnabled(getBaseContext()))
                return false;

            int currentPage = getCurrentPage();
            // With zero pages the last index is -1, so any current page counts as the last one.
            // The result is always false when the end check is disabled.
            int lastPageIndex = getPageCount() - 1;
            return currentPage >= lastPageIndex;
        } catch (Exception e) {
        }
        return false;
    }

    private void requestPage(int pageIndex) {
        showDialogMessage(MessageCode.WM_VIEW_SET_PAGE, 50, String.valueOf(pageIndex));
    }

    private void updatePageContent(boolean immediate, boolean isStartup) {
        if (getTextView2() == null)
            return;

        try {
            if (!getTextView2().isLoaded())
                return;

            if (getCurrentFileName().isEmpty())
                return;

            FileRecord currentFile = FileRecord.parse(getCurrentFileName());
            if (currentFile == null)
                return;

            int currentPage = getTextView2().getStartIndex(-1);
            int pageNum = getTextView2().getInfo_Page();
            int nextPageToDisplay = pageNum + 1;
            int maxPages = getTextView2().getInfo_PageMax();

            // On the last page (for example pageNum 119 with maxPages 120), the saved index is the
            // indexer's last position rather than the page's start index, so reopening lands at
            // the end of the book.
            if (nextPageToDisplay == maxPages) {
                currentPage = getTextView2().pageIndexer.getLastPosition();
            }

            // The key combines the file and the index, and it is compared with bookPath below. The
            // read position is only saved again when this key changes; an empty bookPath means
            // nothing has been saved yet this session.
            String bookKey = currentFile.encodeWithIndex(currentPage);
            actViewText.setLastFileName(getCurrentFileName());
            getTextView2().setSkip(false);

            if (nextPageToDisplay <= 1 && maxPages <= 1) {
                getTextView2().getTextInfo();
            }

            if (!getTextView2().isPreview()) {
                if (bookPath.isEmpty() || !bookPath.equalsIgnoreCase(bookKey)) {
                    bookPath = bookKey;

                    // The recent-file list, its change notice and the section refresh all run only
                    // when saving the read position succeeded.
                    if (MyApp.app.saveReadPosition(getTextView2(), currentFile, currentPage)) {
                        try {
                            String filePathStr = currentFile.toString();
                            MyApp.app.addRecentFile(getBaseContext(), filePathStr, true, false, false);
                            MyApp.app.getRecentList().notifyChanged();

                            // The epub entry is reopened only on the startup pass of an immediate
                            // update, when auto scroll is not running and single-file mode is off.
                            if (immediate && !isReaderLoading() && !MyApp.app.isSingleFileMode(getBaseContext())) {
                                if (isStartup) {
                                    openEpubEntry(currentFile, currentFile.getMinPage());
                                }
                            }
                        } catch (Exception e) {
                        }
                        updatePageDisplay();
                    }

                    // Keep-screen and scrolling are skipped once the activity is finishing.
                    if (!isFinishing()) {
                        MyApp.app.applyKeepScreen(this, rootLayout, screenWakeLock);
                        scrollToPosition(currentPage);
                    }
                }
            }

            boolean renderForFile = MyApp.app.isShowPercent();
            // This string decides whether the status work below is needed, for example
            // "12/120#false". The percent flag is part of it, so toggling percent mode forces a
            // refresh even when the page is unchanged.
            String pageInfo = String.valueOf(nextPageToDisplay) + "/" + String.valueOf(maxPages) + "#" + renderForFile;

            if (renderForFile) {
                // In percent mode the buffer offset and length replace the page numbers, for
                // example "5120/40960#true".
                pageInfo = String.valueOf(getTextView2().getBufPos(-1)) + "/" + String.valueOf(getTextView2().getFileBufLen()) + "#" + renderForFile;
            }

            // The position save above has already happened at this point. Only the title, status
            // bar and progress updates are skipped when nothing visible changed.
            if (bookTitle.equals(pageInfo))
                return;

            bookTitle = pageInfo;
            updateSplitButtons(true);

            if (!getTextView2().isPreview() && !isReaderLoading()) {
                try {
                    MyApp.app.updateTitle(this, getCurrentFileName());
                } catch (Exception e) {
                }

                View statusPanel = MyApp.app.getStatusBarView(this);
                if (statusPanel != null) {
                    int statusHeight = statusPanel.getHeight();

                    String bgColor2New = getTextView2().getBackImageColor();

                    if (!backgroundColor2.equals(bgColor2New)) {
                        backgroundColor2 = bgColor2New;
                    }

                    // A status bar height that differs from the stored one means the bar is
                    // re-applied and auto scroll is restarted.
                    if (statusHeight != MyApp.app.getStatusBarHeight()) {
                        MyApp.app.updateStatusBar(this);
                        getTextView2().onAutoScrollStart();
                    }
                }
            }

            int bufPos = getTextView2().getBufPos(-1);
            int bufLen = getTextView2().getFileBufLen();
            String pageStatus = MyApp.app.formatStatusText(pageNum, maxPages, bufPos, bufLen, FileProcessor.getInstance().getFileIndex());
            MyApp.app.setStatusText(this, pageStatus);

            updateProgress(getToolbarHolder().getBarGroup1(), pageNum, maxPages,
                    bufPos, bufLen, isStartup);

            // Only non-immediate updates flag the TTS controller as finishing and re-check auto
            // paging.
            if (!immediate) {
                if (autoPageEnabled && !TtsController.isLoopingFlag(ttsController)) {
                    TtsController.setFinishingFlag(ttsController, true);
                }

                checkAutoPage();
            }
        } catch (Exception e) {
        }
    }

    static boolean callDispatchAction(actViewText activity, ActionTarget target, MediaKeyAction a, boolean moveLeft) {
        return activity.dispatchAction(target, a, moveLeft);
    }

    static void callReopenCurrentFile(actViewText activity) {
        activity.reopenCurrentFile();
    }

    private int getPageCount() {
        if (getTextView2() == null)
            return 0;

        return getTextView2().getInfo_PageMax();
    }

    // Moves the view to the front of the open view list
    private void removeFocusView(View showNavigation, boolean showBars) {
        try {
            try {
                AppUtils.hideKeyboardForView(getCurrentFocus());
            } catch (Exception e) {
            }

            // The keyboard is hidden even when no view is given. The finally block still refreshes
            // the nav buttons from the list's emptiness on every path.
            if (showNavigation == null) {
                return;
            }

            View targetView = showNavigation;

            try {
                // With showBars set, back handling runs before the list is reordered.
                if (showBars) {
                    handleBackPressed(false, false);
                }

                // The scan runs from the end and removes only the last matching entry before the
                // view is re-inserted at index 0, so a view appears at most once more than before.
                for (int i = bookmarks.size() - 1; i >= 0; i--) {
                    if ((View) bookmarks.get(i) == targetView) {
                        bookmarks.remove(i);
                        break;
                    }
                }

                try {
                    if (getTextView2() != null) {
                        // The status view turns skipping off and the toolbar container turns it
                        // on; any other view leaves it as it is.
                        if (targetView == findViewById(R.id.statusView)) {
                            getTextView2().setSkip(false);
                        } else if (targetView == getToolbarContainer()) {
                            getTextView2().setSkip(true);
                        }
                    }

                    if (bookmarks.isEmpty()) {
                        bookmarks.add(targetView);
                    } else {
                        bookmarks.add(0, targetView);
                    }
                } catch (Exception e) {
                }

                AppUtils.showView(targetView);
            } catch (Exception e) {
            }
        } finally {
            initNavButtons(bookmarks.isEmpty());
        }
    }

    private StatusView getStatusView() {
        return statusView;
    }

    private boolean isAutoPagingAvailable() {
        // Rules in order: with neither auto read nor auto scroll enabled the answer is false. Auto
        // scroll counts only while the view is actually scrolling. Auto read counts only while TTS
        // is playing.
        if (!MyApp.app.isAutoReadEnabled() && !MyApp.app.isAutoScrollEnabled())
            return false;

        if (MyApp.app.isAutoScrollEnabled() && isReaderLoading()) {
            return true;
        }

        if (MyApp.app.isAutoReadEnabled()) {
            return ttsController.isPlaying();
        }

        return false;
    }

    private void refreshToolbarState() {
        try {
            MyApp.app.applyViewSettings(this, rootLayout, screenWakeLock, viewMode, true, true);
            setupToolbarButtons(isBottomBarVisible());
        } catch (Exception e) {
        }
    }

    private void showDetailPanel() {
        try {
            DisplayStatus.refreshControls(this, null, null, null);
        } catch (Exception e) {
        }
    }

    public void openFileDialog(boolean isSecondSelection) {
        try {
            String fileName = getCurrentFileName();
            MyApp.app.showFileList(this, isSecondSelection, fileName, false, new FileProcessor.ListingListener() {
                @Override
                public void onFileSelected(String filePath) {
                    try {
                        if (filePath.isEmpty())
                            return;

                        openFileByMode(actViewText.this, filePath, ContentType.AUTO);
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    public void showFileBrowser(String imagesUris) {
        try {
            handleBackKey2();

            final List fileInfos = FileProcessor.getInstance().getImageList(getBaseContext());

            AttributeMap linksFileModified = FileProcessor.getInstance().getLinkStore().getMap();
            // Entries are copied into a new map here, and the dialog's callbacks look links up in
            // this copy.
            final AttributeMap linksFile = new AttributeMap();

            for (int i1 = 0; i1 < linksFileModified.size(); i1++) {
                linksFile.put(linksFileModified.keyAt(i1), linksFileModified.valueAt(i1));
            }

            boolean zoomImage = false;
            if (getTextView2() != null)
                zoomImage = getTextView2().isZoomImage(false);

            ImageViewerDialog viewerDialog = new ImageViewerDialog(this, zoomImage, fileInfos, imagesUris, new ImageViewerDialog.Listener() {
                @Override
                public String resolvePath(String uri) {
                    String fullFilePathSource = uri;
                    String linkedFileName = linksFile.get(fullFilePathSource);
                    // Without a link entry the uri itself is used. Link-style sources are resolved
                    // as relative paths; others go through the linked-file lookup. A null or empty
                    // result keeps the previous value.
                    if (linkedFileName.isEmpty())
                        linkedFileName = fullFilePathSource;

                    String fullFilePath = KssmScorer.isLink(fullFilePathSource) ?
                            FileProcessor.getInstance().resolveRelativePath(getBaseContext(), fullFilePathSource) : FileProcessor.getInstance().findLinkedFile(getBaseContext(), linkedFileName);

                    if (fullFilePath != null && !fullFilePath.isEmpty())
                        fullFilePathSource = fullFilePath;

                    // Any non-empty path that is still not absolute is resolved relative once more
                    // before it is returned.
                    if (!fullFilePathSource.isEmpty() && !fullFilePathSource.startsWith("/")) {
                        fullFilePathSource = FileProcessor.getInstance().resolveRelativePath(getBaseContext(), fullFilePathSource);
                    }

                    return fullFilePathSource;
                }

                @Override
                public void refreshState() {
                    // The dialog's refreshState and onStateChanged callbacks switch the shared
                    // auto-start flag on and off.
                    actViewText.autoStartEnabled = true;
                }

                @Override
                public boolean isSaved(String imageWithPath) {
                    try {
                        String filePath = FileProcessor.getInstance().findImageFile(getBaseContext(), imageWithPath);
                        // The call returns false when the image file is not found or the current
                        // file cannot be parsed. The list is only extended while it is not locked,
                        // and the current file is then reopened through a threaded open event.
                        if (filePath.isEmpty())
                            return false;

                        FileRecord currentFile = FileRecord.parse(getCurrentFilePath(actViewText.this));
                        if (currentFile == null)
                            return false;

                        List files = currentFile.getFileList();

                        if (!FileProcessor.getInstance().listLocked) {
                            FileProcessor.getInstance().addToList(getBaseContext(), files, filePath);
                        }

                        String[] paths = {currentFile.toString()};
                        actViewText.sendEvent(actViewText.this, MessageCode.WM_FILE_OPEN_REQ_AUTO_THREAD, paths);
                        return true;
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean isBookmarked(String fileWithPage) {
                    try {
                        return getReaderView(actViewText.this).hasBookmark(fileWithPage);
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onStateChanged() {
                    actViewText.autoStartEnabled = false;
                }
            });

            viewerDialog.show();
        } catch (Exception e) {
        }
    }

    public boolean handleMotionEvent(MotionEvent event) {
        if (getTextView2() == null)
            return false;

        try {
            if (!MyApp.app.isTouchEnabled())
                return false;

            // Touch state is prepared before every event. Disabled touch or a missing view reports
            // the event as unhandled.
            getTextView2().prepareTouch();
            return getTextView2().handleTouch(event, true);

        } catch (Exception e) {
        }
        return false;
    }

    public boolean isReaderLoading() {
        // Returns false when there is no view or the check throws.
        try {
            if (getTextView2() != null)
                return getTextView2().isAutoScrolling();
        } catch (Exception e) {
        }
        return false;
    }

    public void resetReader() {
        try {
            prepareLoad();
            // -1 and "" mean no position and no file are held.
            scrollPos = -1;
            filePath = "";
            getTextView2().requestRedraw();
            getStatusView().setStatusMessage("");
            getStatusView().reset();
            getStatusView().refresh();
        } catch (Exception e) {
        }
    }

    public void handlePageChange(int newPageIndex) {
        try {
            stopAutoScrollAll();
        } catch (Exception e) {

        }
    }

}
