package com.alvario.easyview;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.alvario.easyview.dialog.Fi;
import com.alvario.easyview.dialog.FileInfoDialog;
import com.alvario.easyview.ezview.PageNavigator;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.recyclerview.CellInfo;
import com.alvario.easyview.recyclerview.ItemAdapter;
import com.alvario.easyview.recyclerview.WebtoonAdapter;
import com.alvario.ezlib.text.EzSimpleTextView;
import app.config.AppUtils;
import common.ScreenHelper;
import app.config.ToastHelper;
import app.viewer.BannerAdManager;
import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import core.PageLayout;
import app.viewer.SyncManager;
import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;
import core.ViewerStore;
import app.image.AutoCrop;
import download.PausableTaskQueue;
import download.ThreadUtil;
import app.files.FileRecord;
import app.files.FileType;
import app.doc.Book;
import app.doc.FolderUtil;
import java.util.List;
import java.util.Timer;
import app.reader.settings.ButtonId;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.ReaderState;
import app.viewer.option.ViewMode;
import panel.EffectPanel;
import app.settings.FileListView;
import app.settings.ListPanel;
import app.settings.PreviewPanel;
import app.settings.ViewerMenuPanel;
import app.viewer.option.ActionCommand;
import app.viewer.option.GestureSetting;
import app.viewer.option.ReaderCallback;
import app.viewer.option.TouchGesture;

public class actViewImage extends BaseActivity {
    public static int currentPageIndex;
    public static long lastGlobalActionTime;
    /**
     * Static, so the value is shared by every instance of this activity.
     */
    public static boolean autoAdvance = true;
    public static int pendingFolderIndex = -1;
    protected final ScreenHelper screenHelper = new ScreenHelper(this);
    protected final PointF downPoint = new PointF(0.0f, 0.0f);
    private final GestureSetting gestureSetting;
    private final ViewMode bitmapLoader;
    private final boolean featureEnabled;
    private final boolean optionEnabled;
    private final List pageList;
    private final BannerAdManager pageLoader;
    private final PageNavigator bookState;
    private final ViewerStore viewerStore;
    private final List bookmarkList;
    private final PausableTaskQueue taskQueue;
    protected int folderCount;
    protected int pageCount;
    ViewerMenuPanel buttonMenu;
    private ViewGroup overlayLayout;
    private boolean busy;
    private TEzViewImage imageView;
    private WebtoonAdapter webtoonAdapter;
    private boolean viewerReady;
    private boolean layoutChanged;
    private ReaderState pendingAction;
    private String fileName;
    private int currentFolderIndex;
    private int lastOpenedPage;
    private Timer autoScrollTimer;
    private EffectPanel.Listener effectListener;
    private FileListView.Callback fileSaveListener;
    private ViewGroup leftPane;
    private ViewGroup toolbar;
    private int op;
    private TEzViewImage cachedView;
    private PageLayout.Mode layoutMode;
    private int pageSplit;
    private Fi dialog;
    private String lastFileName;
    private ImageView coverImage;
    private final AutoScroller pageState;
    private boolean bookmarkDirty;
    private PreviewPanel imageCache;
    private long lastActionTime;
    private int bgColorTop;
    private boolean pendingReload;
    private Timer pageTimer;

    private ReaderCallback createReaderCallback(Context context) {
        return new ReaderCallback() {};
    }

    private void cycleDisplayMode(View view) {
        this.updateTitleText(true);
    }

    /**
     * The floating view is shown only when checkAutoPlay is set, auto scroll or auto play is
     * running, and toggleTtsControlButton returns false. Without a cover image nothing is
     * positioned, and any failure is ignored.
     */
    private void updateBanner(boolean checkAutoPlay) {
        try {
            if (this.coverImage == null) return;
            boolean autoScrolling = this.pageState.isRunning() || this.isAutoPlaying();
            boolean show = checkAutoPlay ? autoScrolling : false;
            show = !this.toggleTtsControlButton() ? show : false;
            ImageView miniBar = (ImageView) this.findViewById(R.id.miniProgress);
            SystemBarUtils.positionFloatingView(this.getCurrentView(), this.bitmapLoader, this.coverImage, miniBar, show);
        } catch (Exception ignored) {
        }
    }

    /**
     * Off the main thread the count is read under the class-wide monitor. On the main thread it is
     * read without locking, so the UI thread never waits on this lock.
     */
    private int getStateLocked() {
        if (!ThreadUtil.checkMainThread(false)) {
            synchronized (actViewImage.class) {
                return this.getRealPageCount();
            }
        }
        return this.getRealPageCount();
    }

    static WebtoonAdapter getPageAdapter(actViewImage image) {
        return image.webtoonAdapter;
    }

    static void showMessage(actViewImage image, String s) {
        image.openImage(s);
    }

    static void resetScrollState(actViewImage image) {
        image.closeViewer2();
    }

    /**
     * The close message is sent only for a running session. stopReading is still called on the
     * current view, and auto play is reset if active. Failures are swallowed, including when no
     * current view exists.
     */
    private void stopTts() {
        try {
            if (this.pageState.isRunning()) {
                this.dispatchMessage(MessageCode.TTS_SPEAK_CLOSE);
            }
            this.getCurrentView().stopReading();
            if (this.isAutoPlaying()) this.resetViewer();
        } catch (Exception ignored) {
        }
    }

    /**
     * Without a current view there is nothing to resolve, so NONE is returned.
     */
    private ActionCommand dispatchTouchResult(TouchGesture gesture, MotionEvent motionEvent) {
        if (this.getCurrentView() == null) return ActionCommand.NONE;
        ViewMode viewMode = this.getCurrentView().getViewType();
        return this.resolveTouchAction(viewMode, gesture, motionEvent);
    }

    /**
     * Every handled code returns true, including the two cases that break out of the switch. False
     * comes back only when something throws. Because a switch on a null enum throws
     * NullPointerException, a code that fromCode maps to null also ends here as false.
     */
    private boolean handleMessage(Message msg) {
        try {
            MessageCode messageCode = MessageCode.fromCode(msg.what);
            try {
                if (msg.getData() != null) {
                    msg.getData().getString("file");
                }
            } catch (Exception ignored) {
            }

            switch (messageCode) {
                case MSG_HIDE: {
                    ToastHelper.dismiss();
                    return true;
                }
                case MSG_WAIT_WORK: {
                    MessageDispatcher.showResource(this.getApplicationContext(), LogFilter.SYSTEM, 2131821666);
                    return true;
                }
                case MSG_WAIT_CONNECT: {
                    MessageDispatcher.showResource(this.getApplicationContext(), LogFilter.SYSTEM, R.string.dlg_connect_progress);
                    return true;
                }
                case MSG_CONNECT_OK: {
                    return true;
                }
                case MSG_CONNECT_ERROR: {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.showMessageNow(this, messageCode);
                    MyApp.appController.refreshAndStart(this, true);
                    return true;
                }

                // Playback is reset before any progress feedback is shown. The progress message is
                // used only when the network progress bar option is on; otherwise the controller
                // status is refreshed instead.
                case MSG_FILE_OPEN_DOWN_START:
                case MSG_FILE_DOWN_START: {
                    this.resetPlayback();
                    if (!MyApp.appController.isNetworkProgressBar()) {
                        MyApp.appController.refreshStatus(this);
                        break;
                    }
                    MessageDispatcher.showResource(this.getBaseContext(), LogFilter.SYSTEM, R.string.dlg_file_progress);
                    break;
                }
                case MSG_FILE_OPEN_DOWN:
                case MSG_FILE_DOWN: {
                    if (!MyApp.appController.isNetworkProgressBar()) {
                        MyApp.appController.updateFileCounts(this);
                    }
                    else {
                        MessageDispatcher.showResource(this.getBaseContext(), LogFilter.SYSTEM, R.string.dlg_file_progress);
                    }
                    return true;
                }
                case MSG_FILE_DOWN_ERROR: {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.refreshAndStart(this, true);
                    return true;
                }
                case MSG_FILE_DOWN_OK: {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.refreshAndStart(this, true);
                    return true;
                }
                case MSG_FILE_OPEN_STREAM_DOWN_OK: {
                    MessageDispatcher.hideMessage();
                    return true;
                }
                // The download is finished, so the progress message is cleared and the controller
                // refreshed before the next open request is posted. The file name and the two_page
                // flag are both read from the shared FileBrowser result bundle.
                case MSG_FILE_OPEN_DOWN_OK: {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.refreshAndStart(this, true);
                    String file2 = AppUtils.getBundleString(FileBrowser.getCache().getResultBundle(), "file_name");
                    if (AppUtils.getBundleBoolean(FileBrowser.getCache().getResultBundle(), "two_page")) {
                        this.postMessage(MessageCode.WM_FILE_OPEN_REQ_TWOPAGE, file2);
                    }
                    else {
                        // Success and failure both post the toon-mode open request with the string
                        // they receive, so the file is opened whether or not the sync worked.
                        SyncManager.startSyncTask(this, false, file2, new SyncManager.SyncCallback() {
                            @Override
                            public void onSuccess(String s) {
                                super.onSuccess(s);
                                actViewImage.sendStatusMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ_TOON_MODE, new String[] { s });
                            }

                            @Override
                            public void onFailure(String s) {
                                super.onFailure(s);
                                actViewImage.sendStatusMessage(actViewImage.this, MessageCode.WM_FILE_OPEN_REQ_TOON_MODE, new String[] { s });
                            }
                        });
                    }
                    return true;
                }
                // A blank two-page open is requested only when the failed download was flagged
                // two_page. Otherwise the error just clears the message and refreshes.
                case MSG_FILE_OPEN_DOWN_ERROR: {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.refreshAndStart(this, true);
                    if (AppUtils.getBundleBoolean(FileBrowser.getCache().getResultBundle(), "two_page")) {
                        this.postMessage(MessageCode.WM_FILE_OPEN_REQ_TWOPAGE_BLANK);
                    }
                    return true;
                }

                case MSG_FILE_RENAME_ERROR:
                case MSG_FILE_OPEN_DOWN_STOP:
                case MSG_FILE_DOWN_STOP:
                case MSG_FILE_PREV_NEXT_ERROR:
                case MSG_FILE_PREV_NEXT_ERROR_FIRST:
                case MSG_FILE_PREV_NEXT_ERROR_LAST:
                {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.showMessageNow(this, messageCode);
                    MyApp.appController.refreshAndStart(this, true);
                    return true;
                }

                // With open confirmation on, the user picks the neighbouring file. Otherwise it is
                // opened automatically.
                case MSG_FILE_PREV_NEXT_OK: {
                    String file2 = AppUtils.getBundleString(FileBrowser.getCache().getResultBundle(), "file_name");
                    if (MyApp.appController.isOpenConfirm()) {
                        this.postMessage(MessageCode.WM_FILE_OPEN_PREV_NEXT_SELECT, file2);
                    }
                    else {
                        this.postMessage(MessageCode.WM_FILE_OPEN_REQ_AUTO, file2);
                    }
                    return true;
                }
                // Work happens only when the reported count is positive. Paths that FileRecord
                // cannot parse are skipped, and each remaining path is passed to openFileWithFlag
                // and addFavorite with false, using its directory flag.
                case MSG_FILE_DELETE_OK: {
                    List pathList = AppUtils.getBundleStringList(FileBrowser.getCache().getResultBundle(), "file_list");
                    int deletedCount = AppUtils.getBundleInt(FileBrowser.getCache().getResultBundle(), "file_count");
                    if (deletedCount > 0) {
                        for (String file2 : (List<String>) pathList) {
                            FileRecord record = FileRecord.parse(file2);
                            if (record == null) continue;
                            MyApp.appController.openFileWithFlag(this, file2, false);
                            MyApp.appController.addFavorite(this, file2, record.isDirectory(), false);
                        }
                        MessageDispatcher.showResource(this.getApplicationContext(), LogFilter.SYSTEM, R.string.msg_file_delete);
                        this.setResult(0);
                    }
                    return true;
                }
                case MSG_FILE_LIST_ERROR: {
                    return true;
                }

                // All three sync outcomes end the same way. Viewer state is saved only when
                // SyncManager reports that a reload is required.
                case MSG_FILE_SYNC_COPY_OK:
                case MSG_FILE_SYNC_COPY_STOP:
                case MSG_FILE_SYNC_COPY_ERROR:
                {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.showMessageNow(this, messageCode);
                    MyApp.appController.checkWindow(this);
                    if (SyncManager.reloadRequired) {
                        this.saveViewerState();
                    }
                    return true;
                }

                default:
                {
                    MessageDispatcher.hideMessage();
                    MyApp.appController.showMessageNow(this, messageCode);
                    MyApp.appController.refreshAndStart(this, true);
                    return true;
                }
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Preview and empty panels are toggled in opposite directions, so exactly one of them is
     * visible.
     */
    private void toggleToolbar(boolean hidden) {
        try {
            this.showLoadError();
            AppUtils.toggleGone(this.findViewById(R.id.previewPanel), !hidden);
            AppUtils.toggleGone(this.findViewById(R.id.emptyPanel), hidden);
        } catch (Exception ignored) {
        }
    }

    /**
     * op cycles between 0 and 1. For example, a stored type of 1 becomes 2, which is over 1 and
     * wraps to 0. A stored 3 would become 4 and also wrap to 0. The new value is stored back only
     * when toggling.
     */
    private void updateTitleText(boolean toggle) {
        int n2;
        this.op = n2 = MyApp.appController.getFileInfoType();
        if (toggle) {
            // only two display types: wrap back to the first one
            if ((this.op = n2 + 1) > 1) {
                this.op = 0;
            }
            MyApp.appController.setFileInfoType(this.op);
        }

        try {
            TEzViewImage updateCtrlView = this.getCurrentView();
            String fileName2 = updateCtrlView.getDisplayName(currentFileName(), this.op);
            MyApp.appController.updateFileNameLabel(this, fileName2);
            View thumbContainer = this.getThumbContainer();
            if (thumbContainer != null) {
                EzSimpleTextView thumbNailHelper = (EzSimpleTextView) thumbContainer.findViewById(R.id.txtName);
                thumbNailHelper.setMaxLine(2);
                AppUtils.setText(thumbNailHelper, fileName2);
                AppUtils.setTooltipText(thumbNailHelper, fileName2);
                AppUtils.hideView(thumbContainer.findViewById(R.id.btnInfo));
            }
        }
        catch (Exception ignored) {
        }
    }

    static Timer getPageTimer(actViewImage image) {
        return image.pageTimer;
    }

    static void applyFileSetting(actViewImage image, String s, boolean flag) {
        image.openImageFile(s, flag);
    }

    static void refreshPageLayout(actViewImage image) {
        image.getView();
    }

    /**
     * Only acts on a running session and never while busy. The handler is created first so the
     * pause or resume message has a target.
     */
    private void toggleTtsPause() {
        if (this.busy) return;
        try {
            if (!this.pageState.isRunning()) return;
            if (this.handler == null) this.ensureHandler();
            if (this.pageState.isPlaying()) {
                this.dispatchMessage(MessageCode.TTS_SPEAK_PAUSE);
            } else {
                this.dispatchMessage(MessageCode.TTS_SPEAK_RESUME);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Panels refresh only while the second side layout is visible. Focus and system bars are
     * restored and the page loader's container is detached before back navigation runs.
     */
    private void closeViewer() {
        if (AppUtils.isVisible(this.findViewById(R.id.sideLayout2))) {
            MyApp.appController.refreshPanels(this);
        }
        AppUtils.clearCurrentFocus(this);
        this.updateSystemBars(true);
        this.pageLoader.setContainer(null);
        this.handleBackNavigation(false, false);
    }

    private void showFolderDialog(View view) {
        try {
            new FileInfoDialog(this, currentFileName(), new FileInfoDialog.DismissCallback()).open();
        } catch (Exception e) {
        }
    }

    private void showLoadError() {
        try {
            MyApp.appController.getStringSafe(this.getBaseContext(), 2131821021);
            AppUtils.setTextFromResource(this.findViewById(R.id.diffW), R.string.dlg_file_error_mark);
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty string when no folder matches the current folder path.
     */
    private String getCurrentFolderPath() {
        String result = "";
        Book info = FolderUtil.findFolder(this.getBaseContext(), FileBrowser.getProgressDialog().getFolderPath(this.getBaseContext()));
        if (info != null) result = FolderUtil.getDisplayPath(this.getBaseContext(), info);
        return result;
    }

    static BannerAdManager getPageLoader(actViewImage image) {
        return image.pageLoader;
    }

    static void applyLocalSetting(actViewImage image, String s, boolean flag) {
        image.openNextImage(s, flag);
    }

    static void reloadImage(actViewImage image) {
        image.getAutoCropType();
    }

    private void restoreBrightness() {
        this.startTtsOrSpeak(MyApp.appController.isTtsLangSelect());
    }

    /**
     * While busy, the cached view is dropped on every call so the webtoon adapter's current image
     * takes priority. If the adapter is missing, empty, returns null or throws, the lookup falls
     * back to the pdfView layout view. A failed cast or lookup leaves null.
     */
    private TEzViewImage getCurrentView() {
        if (this.busy) {
            imageView = null;
            try {
                WebtoonAdapter adapter = this.webtoonAdapter;
                if (adapter != null && adapter.getImageCount() > 0) {
                    TEzViewImage current = this.webtoonAdapter.getCurrentImage();
                    imageView = current;
                    if (current != null) {
                        return current;
                    }
                }
            } catch (Exception e) {
            }
        }
        if (imageView == null) {
            try {
                imageView = (TEzViewImage) findViewById(R.id.pdfView);
            } catch (Exception e2) {
                imageView = null;
            }
        }
        return imageView;
    }

    private void clearPending() {
    }

    static PageNavigator getController(actViewImage image) {
        return image.bookState;
    }

    static FileListView getFileOpenHelper(actViewImage image) {
        return image.getImageWindow();
    }

    static void resetAutoScroll(actViewImage image) {
        image.isAutoCropUsed();
    }

    /**
     * Nothing starts while busy or when TTS is unsupported or not ready. Auto play is reset first,
     * so auto play and TTS never run together. A running session is stopped and its dialog closed;
     * otherwise the split is cleared before speaking starts.
     */
    private void startTtsOrSpeak(boolean b) {
        try {
            if (this.busy) return;
            if (!FeatureGate.isTtsSupported(this)) return;
            if (!FeatureGate.isTtsReady(this)) return;

            this.ensureHandler();
            if (this.isAutoPlaying()) this.resetViewer();
            if (this.pageState.isRunning()) {
                this.dispatchMessage(MessageCode.TTS_SPEAK_STOP);
                if (this.dialog != null) this.dialog.close();
            } else {
                this.clearSplit();
                this.pageState.start(this.getBaseContext(), b);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The menu panel is built once and reused. setupMenus runs on every call so the menus are
     * rebuilt against this activity.
     */
    private void initButtonListener() {
        try {
            if (this.buttonMenu == null) {
                this.buttonMenu = new ViewerMenuPanel(this.bitmapLoader, this.getThumbContainer(), new ItemAdapter.ItemActionListener() {
                    @Override
                    public boolean onItemClick(View view, ItemAdapter.Row.ItemViewHolder itemViewHolder, int position, CellInfo cellInfo) {
                        try {
                            ButtonId id = cellInfo.getType();

                            switch (id) {
                                case BUTTON_FILE_LIST: {
                                    actViewImage.this.showFileOpenDialog(true);
                                    return true;
                                }
                                case BUTTON_FOLDER_LIST: {
                                    actViewImage.this.onFolderListClick(view);
                                    return true;
                                }
                                case BUTTON_BOOKMARK_LIST: {
                                    actViewImage.this.onBookmark_ListClick(view);
                                    return true;
                                }
                                case BUTTON_BOOKMARK_ADD: {
                                    actViewImage.this.onBookmark_AddClick(view);
                                    return true;
                                }
                                case BUTTON_SPLIT: {
                                    actViewImage.bindSplitOf(actViewImage.this, view);
                                    return true;
                                }
                                case BUTTON_ROTATE: {
                                    actViewImage.bindBookmarkOf(actViewImage.this, view);
                                    return true;
                                }
                                case BUTTON_CROP: {
                                    actViewImage.bindViewOf(actViewImage.this, view);
                                    return true;
                                }
                                case BUTTON_MARGIN: {
                                    actViewImage.bindPrevOf(actViewImage.this, view);
                                    return true;
                                }
                                case BUTTON_EFFECT: {
                                    actViewImage.bindFileOf(actViewImage.this, view);
                                    return true;
                                }
                                case BUTTON_ANI_GIF: {
                                    actViewImage.bindFileMenuOf(actViewImage.this, view);
                                    return true;
                                }
                                // With TTS auto start on and nothing running, the click goes to
                                // handleViewClick. In every other case it goes to refreshView.
                                case BUTTON_TTS: {
                                    if (MyApp.appController.isTtsAutoStart() && !actViewImage.getAutoScroller(actViewImage.this).isRunning()) {
                                        actViewImage.handleViewClick(actViewImage.this, view);
                                    } else {
                                        actViewImage.refreshView(actViewImage.this);
                                    }
                                    return true;
                                }
                                case BUTTON_TTS_START: {
                                    actViewImage.updateLayout(actViewImage.this);
                                    return true;
                                }
                                case BUTTON_AUTO_SCROLL: {
                                    actViewImage.resetAutoScroll(actViewImage.this);
                                    return true;
                                }
                                case BUTTON_FIND: {
                                    actViewImage.this.onMenu_TextFind(view);
                                    return true;
                                }
                                case BUTTON_SYNC_MENU: {
                                    actViewImage.bindInfoOf(actViewImage.this, view);
                                    return true;
                                }
                                case BUTTON_SCREEN_BRIGHT: {
                                    actViewImage.toggleScreenBright(actViewImage.this);
                                    return true;
                                }
                                case BUTTON_SCREEN_ROTATE: {
                                    actViewImage.this.onScreenRotateClick(view);
                                    return true;
                                }
                                case BUTTON_TOUCH_SETTING: {
                                    actViewImage.this.onTouchSettingClick(view);
                                    return true;
                                }
                                default:
                                    break;
                            }
                        } catch (Exception ignored) {
                        }
                        // Unmatched button types, and clicks whose handler throws, fall through to
                        // the default listener behaviour.
                        return super.onItemClick(view, itemViewHolder, position, cellInfo);
                    }

                    @Override
                    public boolean onItemBound(ItemAdapter.Row.ItemViewHolder itemViewHolder, int position, CellInfo cellInfo) {
                        try {
                            ListPanel.ItemState state = ListPanel.ItemState.ENABLED;
                            // Image list is disabled when the current folder has no images.
                            if (cellInfo.getType() == ButtonId.BUTTON_IMAGE_LIST) {
                                if (FileBrowser.getProgressDialog().getImageList(actViewImage.this.getApplicationContext()).isEmpty()) {
                                    state = ListPanel.ItemState.DISABLED;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_FILE_LIST) {
                                // the file list is only offered inside a non-empty zip, an epub or a pdf
                                if ((actViewImage.getEzViewer(actViewImage.this).getRootFileType() != FileType.ZIP
                                        || actViewImage.getEzViewer(actViewImage.this).getFolderListLast().isEmpty())
                                        && actViewImage.getEzViewer(actViewImage.this).getFileType() != FileType.EPUB
                                        && actViewImage.getEzViewer(actViewImage.this).getFileType() != FileType.PDF) {
                                    state = ListPanel.ItemState.DISABLED;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_EFFECT) {
                                // Effect shows as selected while the EasyView effect is on or any
                                // auto crop type is set.
                                if (MyApp.appController.getEasyView().isEnabled() || MyApp.appController.getAutoCropType2() != AutoCrop.NONE) {
                                    state = ListPanel.ItemState.SELECTED;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_CROP_AUTO) {
                                if (MyApp.appController.getAutoCropType2() != AutoCrop.NONE) {
                                    state = ListPanel.ItemState.SELECTED;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_ANI_GIF) {
                                if (MyApp.appController.isViewAnimated()) {
                                    state = ListPanel.ItemState.SELECTED;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_TTS) {
                                if (!FileType.isTextFile(actViewImage.getSourcePath(actViewImage.this))) {
                                    state = ListPanel.ItemState.HIDE;
                                } else if (actViewImage.getAutoScroller(actViewImage.this).isRunning()
                                        && actViewImage.getAutoScroller(actViewImage.this).isSpeaking()) {
                                    state = ListPanel.ItemState.SELECTED;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_FIND) {
                                if (!FileType.isTextFile(actViewImage.getSourcePath(actViewImage.this))) {
                                    state = ListPanel.ItemState.HIDE;
                                }
                            } else if (cellInfo.getType() == ButtonId.BUTTON_AUTO_SCROLL && actViewImage.this.isAutoPlaying()) {
                                state = ListPanel.ItemState.SELECTED;
                            }
                            ListPanel.applyState(itemViewHolder.getIconView(), state, false);
                        } catch (Exception ignored) {
                        }
                        return super.onItemBound(itemViewHolder, position, cellInfo);
                    }
                });
            }
            this.buttonMenu.setupMenus(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * This cache is separate from imageView and is never cleared by the busy state, so it always
     * resolves to the pdfView layout view once found.
     */
    private TEzViewImage getCachedView() {
        if (this.cachedView == null) {
            try {
                this.cachedView = (TEzViewImage) this.findViewById(R.id.pdfView);
            } catch (Exception e) {
                this.cachedView = null;
            }
        }
        return this.cachedView;
    }

    /**
     * The handler is created once on the main looper. It is handed to the controller on every
     * call, so the controller always holds this activity's handler.
     */
    private void ensureHandler() {
        if (this.handler == null) {
            actViewImage image = this;
            this.handler = new Handler(Looper.getMainLooper(), msg -> image.onHandlerMessage(msg));
        }
        MyApp.appController.setHandler(this.handler);
    }

    static Fi getDialog(actViewImage image) {
        return image.dialog;
    }

    static void refreshViewer(actViewImage image) {
        image.resetOptions();
    }

    static void toggleScreenBright(actViewImage image) {
        image.showSettingsDialog();
    }

    /**
     * lastSpeakTime is zeroed before the auto scroll timer check. A running session toggles
     * between pause and resume, and an idle one starts without language selection.
     */
    private void resumeReading() {
        if (this.busy) return;
        try {
            if (!FeatureGate.isTtsReady(this)) return;
            this.pageState.lastSpeakTime = 0L;
            this.checkAutoScrollTimer();
            if (this.pageState.isRunning()) {
                this.toggleTtsPause();
            } else {
                this.startTtsOrSpeak(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Nothing is shown when the current file name does not parse. The first segment is captured
     * before the dialog opens, so confirmation acts on that name even if the current file changes
     * later.
     */
    private void showDeleteConfirm() {
        try {
            FileRecord record = FileRecord.parse(this.currentFileName());
            if (record == null) {
                return;
            }
            String file_name = record.getFirstSegment();
            String msg_delete = MyApp.appController.getStringSafe(this, R.string.msg_file_delete_one);
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(this);
            builder.x(MyApp.appController.getStringSafe(this, R.string.title_file_delete))
                    .j(msg_delete)
                    .s(MyApp.appController.getStringSafe(this, R.string.btn_yes), (dialog, which) -> confirmAction(file_name, dialog, which))
                    .l(MyApp.appController.getStringSafe(this, R.string.btn_no), null);
            builder.p(actViewImage::onDialogDismiss);
            ThemeUtils.showDialog(this, builder);
        } catch (Exception e) {
        }
    }

    /**
     * The pane is looked up once and reused afterwards.
     */
    private ViewGroup getThumbContainer() {
        if (this.leftPane == null) {
            this.leftPane = (ViewGroup) this.findViewById(R.id.mainLayout2);
        }
        return this.leftPane;
    }

    /**
     * Flips the auto crop setting, then pushes the resulting crop type to the effect panel. The ON
     * or OFF notice, for example "<label> ⇒ ON", is shown only if the setting actually changed
     * after the flip.
     */
    private void toggleNightMode(View view) {
        try {
            boolean prevAutoScroll = MyApp.appController.isAutoCropEnabled();
            MyApp.appController.setCutUse(!MyApp.appController.isAutoCropEnabled());
            MyApp.appController.refreshPanels(this);
            this.getEffectListener().setCropType(MyApp.appController.getAutoCropType2());
            if (MyApp.appController.isAutoCropEnabled() == prevAutoScroll) {
                return;
            }
            String systemStr = AppUtils.getStringRes(this, R.string.btn_auto_cut);
            if (MyApp.appController.isAutoCropEnabled()) {
                systemStr = systemStr + " \u21d2 ON";
            } else {
                systemStr = systemStr + " \u21d2 OFF";
            }
            MessageDispatcher.showTextWithFlag(this, LogFilter.SYSTEM, systemStr, false);
        } catch (Exception e) {
        }
    }
}
