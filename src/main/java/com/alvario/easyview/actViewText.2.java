package com.alvario.easyview;

import app.viewer.option.ActionCommand;
import app.viewer.option.ViewMode;
import app.settings.ReaderSettingsPanel;
import app.settings.ViewerSettingsPanel2;
import app.settings.DocumentLoader;
import app.files.FileRecord;
import app.text.TextBuffer;
import app.text.AttributeMap;
import app.cachesize.ThumbCache;
import app.doc.Book;
import app.doc.ReaderSession;
import app.html.HtmlParser;
import app.config.AppUtils;
import app.config.ErrorCodeHolder;
import app.config.IntentLauncher;
import app.config.StorageHelper;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.SaveMode;
import app.reader.settings.TimerInterval;
import download.PausableTaskQueue;
import app.viewer.BannerAdManager;
import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.NavigationHistory;
import app.viewer.OneShotFlags;
import app.viewer.SyncManager;
import app.viewer.SystemBarUtils;
import core.TtsController;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.ResultPanel;
import com.alvario.easyview.service.ttsService;

import java.util.ArrayList;
import java.util.List;

public class actViewText extends BaseActivity {
    private static ttsService.TtsCallback ttsCallback;
    private ViewGroup contentGroup;
    private final ViewMode viewType = ViewMode.TEXT;
    private final PageType viewMode = PageType.TEXT;
    private boolean autoScrolling;
    private final boolean autoScroll;
    private final boolean keepScreenOn;
    private final List bookmarks;
    private final BannerAdManager fileInfo;
    private final IntentLauncher bookmarkListState;
    private final IntentLauncher dictionary;
    private final ViewHelper ttsController;
    private final int defaultFontSize;
    private final int lineCount;
    private final boolean autoScroll2;
    private final int fontSize;
    private final ResultPanel ezView;
    private final NavigationHistory dialogLauncher;
    private final int colorIndex;
    private final TextBuffer bookPosition;
    private final List bookmarks2;
    private final String fileName;
    private final OneShotFlags bookmarkStore2;
    private final PausableTaskQueue fontLoader;
    private int dragOffset;
    private TEzViewText textView;
    private String backgroundColor2;
    private DocumentLoader.LoaderCallback colorPicker;
    private ReaderSettingsPanel.Listener bookState;
    private String currentPath;
    private boolean closing;
    private static String defaultText = "";

    /**
     * Builds the settings callback once and caches it in colorPicker, so repeated calls hand out
     * the same instance. Each handler swallows its own exceptions, so a failing setting change
     * leaves the reader as it was and the panel keeps working.
     */
    private DocumentLoader.LoaderCallback getSettingListener() {
        if (this.colorPicker == null) {
            this.colorPicker = new DocumentLoader.LoaderCallback() {

                @Override
                public AppCompatActivity getActivity() {
                    return actViewText.this;
                }

                @Override
                public void onConvertTablesChanged() {
                    // The reader is reset before the new table setting is read, so the sync and
                    // refresh below run against the new convertTables value.
                    actViewText.this.resetReader();
                    try {
                        HtmlParser.convertTables = MyApp.Prefs.getConvertTables();
                        // The same path is synced twice, first with true and then with false. Keep
                        // this order if either call changes.
                        ReaderSession.syncExternal(actViewText.this.getApplicationContext(), FileBrowser.getProgressDialog().getPath(), true);
                        ReaderSession.syncExternal(actViewText.this.getApplicationContext(), FileBrowser.getProgressDialog().getPath(), false);
                        getReaderView(actViewText.this).refreshOptions();
                    } catch (Exception e) {
                    }
                    // This call sits outside the try, so the page is redrawn even when a step
                    // above throws.
                    refreshPageView2(actViewText.this);
                }

                @Override
                public void onEpubFontColorChanged() {
                    try {
                        // The begin and end calls bracket the setter so the view applies the font
                        // color as one change.
                        getReaderView(actViewText.this).beginFontChange();
                        getReaderView(actViewText.this).setEpubFontColor(MyApp.Prefs.getEpubFontColor());
                        getReaderView(actViewText.this).endFontChange();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onEpubFontStyleChanged() {
                    try {
                        getReaderView(actViewText.this).beginStyleChange();
                        getReaderView(actViewText.this).setEpubFontStyle(MyApp.Prefs.getEpubFontStyle());
                        getReaderView(actViewText.this).endStyleChange();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onPageSettingsChanged() {
                    try {
                        FileBrowser.getProgressDialog().setChanged(true);
                        // The settings record is marked changed before the page settings are
                        // applied, inside the same style-change bracket.
                        getReaderView(actViewText.this).beginStyleChange();
                        actViewText text = actViewText.this;
                        ViewerSettingsPanel2.applyPageSettings(text, getPageSettings(text));
                        getReaderView(actViewText.this).endStyleChange();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onEpubImagePageCutChanged() {
                    try {
                        getReaderView(actViewText.this).setEpubImagePageCut(MyApp.Prefs.getEpubImagePageCut());
                        getRecentList(actViewText.this).update();
                        getReaderView(actViewText.this).refreshOptions();
                        getReaderView(actViewText.this).refreshLayout();
                        refreshPageView2(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onImageReload() {
                    try {
                        getReaderView(actViewText.this).clearImages();
                        getReaderView(actViewText.this).reloadImages();
                        actViewText.relayoutReader(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onImageShowTypeChanged() {
                    try {
                        getReaderView(actViewText.this).clearImages();
                        getReaderView(actViewText.this).setImageShowType(MyApp.Prefs.getImageShowType());
                        getReaderView(actViewText.this).refreshOptions();
                        getReaderView(actViewText.this).refreshLayout();
                        refreshPageView2(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onEpubImageSizeChanged() {
                    try {
                        getReaderView(actViewText.this).setEpubImageSize(MyApp.Prefs.getEpubImageSize());
                        getReaderView(actViewText.this).refreshOptions();
                        getReaderView(actViewText.this).refreshLayout();
                        refreshPageView2(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onStretchChanged() {
                    // Images are cleared before the stretch value changes and reloaded after it.
                    // Relayout and the option and layout refreshes then run against the reloaded
                    // images.
                    try {
                        getReaderView(actViewText.this).clearImages();
                        getReaderView(actViewText.this).setStretch(MyApp.Prefs.getStretch());
                        getReaderView(actViewText.this).reloadImages();
                        actViewText.relayoutReader(actViewText.this);
                        getReaderView(actViewText.this).refreshOptions();
                        getReaderView(actViewText.this).refreshLayout();
                        refreshPageView2(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onPageRefresh() {
                    try {
                        getReaderView(actViewText.this).refreshPage();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onEpubTextAlignChanged() {
                    try {
                        getReaderView(actViewText.this).setEpubTextAlign(MyApp.Prefs.getEpubTextAlign());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onEpubFontChanged() {
                    try {
                        // Each inner step has its own try. A failed save still lets the book
                        // reopen, and a failed reopen still lets the page redraw.
                        actViewText.this.resetReader();
                        String currentFile = getCurrentFilePath(actViewText.this);
                        try {
                            // The new font is stored on the settings record and saved to prefs
                            // before the book is reopened.
                            FileBrowser.getProgressDialog().setChanged(true);
                            FileBrowser.getProgressDialog().setFont(MyApp.Prefs.getEpubFont());
                            MyApp.Prefs.saveOptions(actViewText.this.getBaseContext());
                        } catch (Exception e) {
                        }
                        try {
                            FileRecord record = FileRecord.parse(currentFile);
                            // An unparsable current file path skips the reopen, and only the page
                            // is redrawn.
                            if (record != null) {
                                String fullPath = StorageHelper.toFullPath(actViewText.this, record.getFirstSegment());
                                Book.open(actViewText.this, null, fullPath);
                            }
                        } catch (Exception e2) {
                        }
                        refreshPageView2(actViewText.this);
                    } catch (Exception e3) {
                    }
                }
            };
        }
        return this.colorPicker;
    }

    /**
     * Prepares the text for a page and posts the apply step to the handler. It returns without
     * doing anything when there is no view or when the view is busy or closed.
     */
    private void loadPageAsync(final String path, final int index) {
        try {
            if (getTextView2() == null) {
                return;
            }
            if (getTextView2().isBusy() || getTextView2().isClosed()) {
                return;
            }
            final TextBuffer buffer = new TextBuffer();
            final List list = new ArrayList();
            final AttributeMap attributes = new AttributeMap();
            getTextView2().setLoading(false);
            // If preparation fails, the buffer is released, the list is emptied and loading is
            // finished here, because the posted step will not run to do it.
            if (!getTextView2().prepareText(buffer, list, attributes, path, index)) {
                buffer.release();
                list.clear();
                getTextView2().finishLoading();
                return;
            }
            try {
                // The apply step runs later from the handler queue, not inside this call.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        actViewText.this.loadInBackground(buffer, list, attributes, path, index);
                    }
                });
            } catch (Exception e) {
                // If posting fails, the loading flag is cleared and the delayed progress message
                // is closed, so nothing is left waiting.
                if (getTextView2() != null) {
                    getTextView2().setLoading(false);
                }
                showAlertMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Maps a touch action to its command. It returns true when the action is consumed, and false
     * when there is no view, the action is NONE, or an exception is thrown. The error code is
     * reset to 0 on every call.
     */
    private boolean handleTouchAction(MotionEvent motionEvent, ActionCommand action, boolean isLongPress) {
        try {
            ErrorCodeHolder.set(0);
            if (getTextView2() == null) {
                return false;
            }
            // Flag A is set before the NONE check, so even an unmapped touch sets it once a view
            // exists.
            this.bookmarkStore2.setFlagA();
            if (action == ActionCommand.NONE) {
                return false;
            }
            switch (action) {
                case PAGE_PREV:
                    showAlertMessage(MessageCode.WM_VIEW_PAGE_PREV);
                    return true;
                case PAGE_NEXT:
                    showAlertMessage(MessageCode.WM_VIEW_PAGE_NEXT);
                    return true;
                case PAGE_PREV_10:
                    showAlertMessage(MessageCode.WM_VIEW_PAGE_PREV_10);
                    return true;
                case PAGE_NEXT_10:
                    showAlertMessage(MessageCode.WM_VIEW_PAGE_NEXT_10);
                    return true;
                case SCROLL_UP:
                    showAlertMessage(MessageCode.WM_VIEW_SCROLL_UP);
                    return true;
                case SCROLL_DOWN:
                    showAlertMessage(MessageCode.WM_VIEW_SCROLL_DOWN);
                    return true;
                case BRIGHT_UP:
                    showAlertMessage(MessageCode.WM_BRIGHT_UP);
                    return true;
                case BRIGHT_DOWN:
                    showAlertMessage(MessageCode.WM_BRIGHT_DOWN);
                    return true;
                case BRIGHT_SYSTEM:
                    showAlertMessage(MessageCode.WM_BRIGHT_SYSTEM);
                    return true;
                case VIEW_OPTION:
                    // Only this action goes through the dialog path, with 0 as its argument. The
                    // others are posted as alert messages.
                    showDialogMessage(MessageCode.WM_TOUCH_VIEW_OPTION, 0);
                    return true;
                case OPTION:
                    showAlertMessage(MessageCode.WM_TOUCH_OPTION);
                    return true;
                case TTS_PLAY_PAUSE:
                    showAlertMessage(MessageCode.WM_TOUCH_TTS_PLAY_PAUSE);
                    return true;
                case TTS_PLAY_STOP:
                    showAlertMessage(MessageCode.WM_TOUCH_TTS_PLAY_STOP);
                    return true;
                case TTS_GOTO_POS:
                    showAlertMessage(MessageCode.WM_TOUCH_TTS_GOTO_POS);
                    return true;
                case TTS_PLAY_CUR:
                    showAlertMessage(MessageCode.WM_TOUCH_TTS_PLAY_CUR);
                    return true;
                case TTS_PLAY_PREV:
                    showAlertMessage(MessageCode.WM_TOUCH_TTS_PLAY_PREV);
                    return true;
                case TTS_PLAY_NEXT:
                    showAlertMessage(MessageCode.WM_TOUCH_TTS_PLAY_NEXT);
                    return true;
                case FILE_DELETE:
                    showAlertMessage(MessageCode.WM_TOUCH_FILE_DELETE);
                    return true;
                case APP_EXIT:
                    showAlertMessage(MessageCode.WM_TOUCH_APP_EXIT);
                    return true;
                case GOTO_HOMESCREEN:
                    showAlertMessage(MessageCode.WM_TOUCH_GOTO_HOMESCREEN);
                    return true;
                case FILE_PREV:
                    getTextView2().openNextFile(false);
                    return true;
                case FILE_NEXT:
                    getTextView2().openNextFile(true);
                    return true;
                case FOLDER_PREV:
                    openFileDialog(false);
                    return true;
                case FOLDER_NEXT:
                    openFileDialog(true);
                    return true;
                case FIND:
                    onMenu_TextFind(null);
                    return true;
                case AUTO_SCROLL:
                    showAlertMessage(MessageCode.WM_TOUCH_AUTO_SCROLL);
                    return true;
                case TOC_LIST:
                    onFileListClick(getTextView2());
                    return true;
                case FOLDER_LIST:
                    onFolderListClick(getTextView2());
                    return true;
                case TITLE_LIST:
                    onTitleListClick(getTextView2());
                    return true;
                case BOOKMARK:
                    onBookmark_ListClick(getTextView2());
                    return true;
                case HISTORY:
                    onHistory_ListClick(getTextView2());
                    return true;
                case VIEW_CLOSE:
                    saveReadPosition();
                    return true;
                case BOOKMARK_ADD:
                    // Plain add passes the confirm preference, while the direct add always passes
                    // true.
                    saveBookmark(MyApp.Prefs.isBookmarkConfirm());
                    return true;
                case BOOKMARK_ADD_DIRECT:
                    saveBookmark(true);
                    return true;
                case SYNC_DOWNLOAD:
                    reopenFile();
                    return true;
                case SYNC_UPLOAD:
                    uploadCurrentFile();
                    return true;
                case TOUCH_REVERSE:
                    toggleOption2(getTextView2());
                    return true;
                case CHANGE_VIEW_DIRECT:
                    showAlertMessage(MessageCode.CODE_CHANGE_VIEW_DIRECT);
                    return true;
                case COPY_PAGE:
                    showAlertMessage(MessageCode.WM_TOUCH_COPY_PAGE);
                    return true;
                case COPY_PAGE_WORDWRAP:
                    showAlertMessage(MessageCode.WM_TOUCH_COPY_PAGE_WORDWRAP);
                    return true;
                case AUTO_CROP_ON_OFF:
                    showAlertMessage(MessageCode.CODE_AUTO_CROP_ON_OFF);
                    return true;
                case CHANGE_THEME_LIGHT:
                    showAlertMessage(MessageCode.CODE_CHANGE_THEME_LIGHT);
                    return true;
                case CHANGE_THEME_DARK:
                    showAlertMessage(MessageCode.CODE_CHANGE_THEME_DARK);
                    return true;
                case CHANGE_THEME_ON_OFF:
                    showAlertMessage(MessageCode.CODE_CHANGE_THEME_ON_OFF);
                    return true;
                case FILE_CONVERT:
                    showAlertMessage(MessageCode.CODE_FILE_CONVERT);
                    return true;
                // Actions not listed here are still reported as consumed.
                default:
                    return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The button is shown only when the helper is active, the view-button preference is on, and
     * the reader is not loading. It returns early if the layout has no such button.
     */
    private void setupViewButton(boolean init) {
        try {
            boolean autoScrollVisible = this.ttsController.isActive();
            View view = findViewById(R.id.menu_view);
            if (view == null) {
                return;
            }
            if (!MyApp.Prefs.isViewButtonShown() || isReaderLoading()) {
                autoScrollVisible = false;
            }
            AppUtils.toggleGone(view, autoScrollVisible);
            if (autoScrollVisible) {
                AppUtils.setTooltipFromResource(view, 2131821411);
                ImageView imageView = (ImageView) view;
                SystemBarUtils.applyIconStyle(getTextView2(), imageView);
                // The click listener is attached only when the button is visible.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        showBackColorDialog(view, clicked);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Static forwarder to the instance method. Callers hold only a reference to the activity.
     */
    static void callUpdateViewState(actViewText text) {
        text.updateViewState();
    }

    static void callShowTextMenu(actViewText text, View view) {
        text.showTextMenu(view);
    }

    /**
     * Opens the entry at pageIndex. It returns true only when a file open was started. currentPath
     * is updated before the cache check, so it holds the new entry even when this returns false.
     */
    private boolean openEpubEntry(FileRecord record, int pageIndex) {
        if (record == null) {
            return false;
        }
        try {
            String previous = this.currentPath;
            // The encoded string includes the page index, so the same file at another page counts
            // as a different entry.
            String current = this.currentPath = record.encodeWithIndex(pageIndex);
            String path = StorageHelper.trimPath(this, record.toString());
            // A cached path only attaches and disables the loader. It does not record the last
            // file or open anything.
            if (ThumbCache.isCachedPath(this, path)) {
                MyApp.Prefs.getLoader().attach(this);
                MyApp.Prefs.getLoader().setEnabled(false);
                return false;
            }
            MyApp.Prefs.setLastFile(this, path);
            // The file reopens if the loader has finished, if there was no previous entry, or if
            // the entry differs, compared without case.
            if (MyApp.Prefs.getLoader().isFinished() || previous.isEmpty() || !current.equalsIgnoreCase(previous)) {
                MyApp.Prefs.getLoader().clear();
                MyApp.Prefs.openFile(this, path, true, false, false, false);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Uploads the current file only when sync is enabled and the sync mode is AUTO.
     */
    private void applyAutoMode() {
        if (!MyApp.Prefs.isSyncEnabled()) {
            return;
        }
        if (MyApp.Prefs.getSyncMode() == SaveMode.AUTO) {
            uploadCurrent();
        }
    }

    /**
     * Builds the menu listener once and caches it in bookState.
     */
    private ReaderSettingsPanel.Listener getMenuListener2() {
        if (this.bookState == null) {
            this.bookState = new ReaderSettingsPanel.Listener() {

                // The finally block always ends the font change and refreshes and relays out the
                // page, even if setting the option throws.
                private void applyGenFuri() {
                    try {
                        actViewText.onResumeUi(actViewText.this);
                        getReaderView(actViewText.this).beginFontChange();
                        // The view is updated only when its value differs from the preference.
                        if (getReaderView(actViewText.this).getGenFuri() != MyApp.Prefs.getGenFuriOption()) {
                            getReaderView(actViewText.this).setGenFuri(MyApp.Prefs.getGenFuriOption());
                        }
                    } catch (Exception e) {
                    } finally {
                        getReaderView(actViewText.this).endFontChange();
                        actViewText.refreshPageView(actViewText.this);
                        actViewText.relayoutReader(actViewText.this);
                    }
                }

                @Override
                public AppCompatActivity getOwner() {
                    return actViewText.this;
                }

                @Override
                public void onRefreshRequested() {
                    getImageStore(actViewText.this).refresh();
                }

                @Override
                public void onTextOptionChanged() {
                    actViewText.refreshTextOptions(actViewText.this);
                }

                @Override
                public void onHanjaChanged() {
                    try {
                        getReaderView(actViewText.this).setChangeHanja(MyApp.Prefs.getChangeHanja());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onJapanChanged() {
                    try {
                        getReaderView(actViewText.this).setChangeJapan(MyApp.Prefs.getChangeJapan());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onBackColorChanged() {
                    try {
                        getViewerState(actViewText.this).applyBackColor(actViewText.this.getBaseContext(), getReaderView(actViewText.this).getBackColor_Real());
                        // The navigation icon is enabled only while no dialog is open.
                        boolean enabled = getDialog(actViewText.this) == null;
                        updateNavIcon(actViewText.this, enabled);
                        View button = actViewText.this.findViewById(R.id.menu_view);
                        if (button != null) {
                            SystemBarUtils.applyIconStyle(getReaderView(actViewText.this), (ImageView) button);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onTouchOptionChanged() {
                    try {
                        // With the touch option off, touch is always disabled. Otherwise it
                        // follows the view's canTouch, and a missing view counts as false.
                        if (!MyApp.Prefs.isTouchOption()) {
                            setTouchEnabled(actViewText.this, false);
                        } else {
                            setTouchEnabled(actViewText.this, getReaderView(actViewText.this) != null && getReaderView(actViewText.this).canTouch());
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onBarsHideRequested() {
                    hideBars(actViewText.this);
                }

                @Override
                public void onGenFuriChanged() {
                    // Access is checked first, and the change is then applied on the UI thread.
                    if (!FeatureGate.ensureAccess(actViewText.this)) {
                        return;
                    }
                    postOnUiThread(actViewText.this, () -> applyGenFuri());
                }

                @Override
                public void onRubyTextColorChanged(String dialogTag) {
                    try {
                        getReaderView(actViewText.this).beginFontChange();
                        getReaderView(actViewText.this).setRubyTextColor(dialogTag);
                        getReaderView(actViewText.this).endFontChange();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onRubyTypeChanged() {
                    try {
                        // The page is redrawn only when ruby is in use. Otherwise the new type is
                        // just stored on the view.
                        if (getReaderView(actViewText.this).getRubyType() != MyApp.Prefs.getRubyTypeOption()) {
                            getReaderView(actViewText.this).setRubyType(MyApp.Prefs.getRubyTypeOption());
                            if (MyApp.Prefs.isRubyUseOption()) {
                                refreshPageView2(actViewText.this);
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onRubyUseChanged() {
                    try {
                        if (getReaderView(actViewText.this).isRubyUse() != MyApp.Prefs.isRubyUseOption()) {
                            getReaderView(actViewText.this).setRubyUse(MyApp.Prefs.isRubyUseOption());
                            // Bar visibility is read before the menu adapter is rebuilt and passed
                            // back afterwards, so the rebuild keeps the current bar state.
                            boolean isVisible = actViewText.isBarVisible(actViewText.this);
                            setupMenuAdapter(actViewText.this);
                            applyAutoScroll(actViewText.this, isVisible);
                            refreshPageView2(actViewText.this);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onUpdateRequested() {
                    try {
                        actViewText.updateFlag(actViewText.this, true);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onLayoutOptionChanged() {
                    try {
                        // The pager is reset and progress saved before the new layout option
                        // reaches the view. Skip is cleared just before the redraw.
                        getTextPager(actViewText.this).reset();
                        FileBrowser.getProgressDialog().save(actViewText.this.getBaseContext());
                        getReaderView(actViewText.this).getOption().layoutOption = MyApp.Prefs.getLayoutOption();
                        getReaderView(actViewText.this).refreshOptions();
                        getReaderView(actViewText.this).refreshLayout();
                        getReaderView(actViewText.this).setSkip(false);
                        refreshPageView2(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onScreenOptionChanged() {
                    try {
                        MyApp.Prefs.applyOrientation(actViewText.this);
                        MyApp.Prefs.applyScreenSettings(actViewText.this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onPageStateChanged(String dialogTag) {
                    refreshPageState(actViewText.this);
                }

                @Override
                public void onVerticalModeChanged() {
                    try {
                        if (getReaderView(actViewText.this).getVerticalMode() != MyApp.Prefs.getVerticalModeOption()) {
                            getReaderView(actViewText.this).setVerticalMode(MyApp.Prefs.getVerticalModeOption());
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onWordWrapNaturalChanged() {
                    try {
                        getReaderView(actViewText.this).setWordWrapNatural(MyApp.Prefs.getWordWrapNatural());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onWordWrapTypeChanged() {
                    try {
                        getReaderView(actViewText.this).setWordWrapType(MyApp.Prefs.getWordWrapType());
                    } catch (Exception e) {
                    }
                }
            };
        }
        return this.bookState;
    }

    /**
     * Shows the delayed-progress message, then applies the prepared text. On failure the message
     * is closed. The finally block always clears loading and finishes it while a view exists.
     */
    private void loadInBackground(TextBuffer textBuffer, List hyphenation, AttributeMap attrs, String uri, int nav) {
        try {
            if (getTextView2() == null) {
                return;
            }
            showAlertMessage(MessageCode.WM_MSG_PROGRESS_DELAY);
            getTextView2().applyText(textBuffer, hyphenation, attrs, uri, nav);
        } catch (Exception e) {
            showAlertMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
        } finally {
            if (getTextView2() != null) {
                getTextView2().setLoading(false);
                getTextView2().finishLoading();
            }
        }
    }

    /**
     * Reopens the current file from its first page. It does nothing when the name is empty or
     * cannot be parsed.
     */
    private void openLastFile() {
        try {
            String name = getCurrentFileName();
            if (name.isEmpty()) {
                return;
            }
            FileRecord r = FileRecord.parse(name);
            if (r == null) {
                return;
            }
            MyApp.Prefs.addHistory(getBaseContext(), name, true, false, false);
            // currentPath is set to the record's lowest page before the open, so later entry
            // comparisons start from that page.
            this.currentPath = r.encodeWithIndex(r.getMinPage());
            MyApp.Prefs.setLastFile(this, name);
            MyApp.Prefs.getLoader().clear();
            MyApp.Prefs.openFile(this, name, true, false, false, true);
        } catch (Exception e) {
        }
    }

    /**
     * While speech is playing, only the text mode is refreshed. Otherwise speech resumes after a
     * delay on the unwrapped activity.
     */
    private void switchDisplayMode() {
        try {
            if (TtsController.isPlaying()) {
                refreshTextMode();
                return;
            }
            TtsController.resumeDelayed(TtsController.unwrapActivity(this));
        } catch (Exception e) {
        }
    }

    /**
     * Static forwarder to the instance method, taking the flag through unchanged.
     */
    static void callApplyViewState(actViewText text, boolean flag) {
        text.applyViewState(flag);
    }

    static void callShowContextMenu(actViewText text, View view) {
        text.showContextMenu(view);
    }

    /**
     * Sync times are cleared whenever a sync is due, even when the interval is NONE and no upload
     * message follows.
     */
    private void syncUploadIfNeeded() {
        if (!MyApp.Prefs.isSyncEnabled()) {
            return;
        }
        if (SyncManager.shouldSync()) {
            SyncManager.clearSyncTimes();
            if (MyApp.Prefs.getSyncInterval() == TimerInterval.NONE) {
                return;
            }
            // The upload message carries the current file name as its only argument.
            MyApp.Prefs.postMessage(MessageCode.WM_SYNC_UPLOAD_AFTER_CLOSE.getCode(), new String[]{getCurrentFileName()});
        }
    }

}
