/*
 * Runs a file search and shows its results. The search box and button start a Jp2Decoder run from
 * currentDir, and its callbacks only post messages to a main-looper Handler. handleMessage turns
 * those messages into rows of a FileListView result list (left_panel) and a status line that
 * counts and sizes the hits. Each run also writes its hits to a cache file (a mode line, then one
 * record per line) plus a companion word file, so refreshThemeAppearance can rebuild the list
 * later. A second list (right_panel) holds past search words, and the two panels swap depending on
 * whether the query box is empty. bindView must run first, since every view lookup goes through
 * the root view it stores.
 */
package app.settings;

import app.browser.FileBrowserBase;
import app.browser.RefreshMode;

import app.cachesize.ThumbCache;

import app.text.AttributeMap;

import app.text2.TextEncoding;

import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import filetype.Jp2Decoder;
import app.files.TitleMode;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actMain;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.ChoiceDialog3;
import com.alvario.easyview.dialog.NameInputDialog;
import com.alvario.easyview.dialog.TextInputDialog;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.HistoryListAdapter;
import com.alvario.easyview.recyclerview.HistoryListView;
import com.alvario.easyview.recyclerview.ItemData;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.ZipListAdapter;
import com.alvario.ezlib.component.TEzEditText;
import com.alvario.ezlib.text.EzPathTextView;
import com.alvario.ezlib.text.EzSimpleTextView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import download.PausableTaskQueue;
import download.ThreadUtil;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.ErrorCodeHolder;
import app.config.Protocol;
import app.config.StorageHelper;
import app.config.ToastHelper;

import app.viewer.BookPreloader;
import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;
import app.viewer.ViewerDefaults;

import app.reader.settings.ContentType;
import app.reader.settings.LogFilter;
import app.reader.settings.MenuId;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.SelectMode;
import app.reader.settings.SortMode;
import app.reader.settings.TextSize;

import app.ftp.CacheManager;

import ui.filelist.ListBinder;

import app.theme.ThemeInfo;

import tree.TreeAdapter;
import tree.TreeNode;

public class FindPanel {

    /**
     * Fixed to MENU_TAB_FIND and returned by getTab, so each check in this class against the FILE,
     * HISTORY, FAVOR or BOOKMARK tab fails, and notifyTabChanged never refreshes this tab itself.
     */
    private final MenuTab tab = MenuTab.MENU_TAB_FIND;
    public final boolean showTitles = true;
    public final boolean showHidden = false;
    protected final ListLayoutType layoutMode = ListLayoutType.VERT;
    /**
     * Paths already added during the current run. addFoundItems skips any trimmed path found here,
     * and performSearch clears it at the start of each run, so duplicates are dropped only within
     * one run.
     */
    protected final AttributeMap seenPaths = new AttributeMap();
    /**
     * Only emptied by clearHelper; nothing in this class queues work on it.
     */
    private final PausableTaskQueue helper = new PausableTaskQueue();
    /**
     * Result cap given to the finder through setLimit. Once the adapter holds that many rows (for
     * example 1000 of 1000), addFoundItems and the MSG_FIND_ADD handler call Jp2Decoder.stopAll.
     */
    private final int pageSize = 1000;
    /**
     * Row layout for the past-words list adapter built in setupSecondaryList.
     */
    private final int layoutRes = R.layout.book_row_vert;
    /**
     * Paths of the cached results loaded by refreshThemeAppearance; refreshFoundItems rebuilds the
     * list from them through FileBrowser.parseEntries.
     */
    private final List selectedPaths = new ArrayList();
    private final boolean multiSelect = false;
    /**
     * Records passed to the last delete request. After MSG_FILE_DELETE_OK, cleanupRemovedFiles
     * walks them to drop rows and history, favorite and bookmark entries.
     */
    private final List fileList = new ArrayList();
    /**
     * Created on the main looper by createHandler during bindView. Finder callbacks, the thumbnail
     * listener and FileBrowser post here, so list changes run through handleMessage on the UI
     * thread. It is null until bindView.
     */
    protected Handler handler = null;
    /**
     * True while no search runs. performSearch sets it false when a run starts. MSG_FIND_DONE, any
     * error code, editing the query or pressing the button again set it back to true. The search
     * button icon and confirmClearQuery follow it.
     */
    protected boolean browseMode = true;
    /**
     * When set, onItemClick runs it before handling each tap.
     */
    protected Runnable pendingAction = null;
    private TextSize sortType;
    private View pathBar = null;
    private final Jp2Decoder finder;
    private ViewGroup rootView = null;
    private BookPreloader.PreloadCallback thumbnailListener = null;
    private HistoryListView fastScroller = null;
    /**
     * Folder the finder searches from. The constructor takes MyApp.app.currentPath and falls back
     * to the internal storage root when that is null or empty.
     */
    private String currentDir = "";
    private EzSimpleTextView statusText = null;
    /**
     * Path of the row last tapped or opened in the item menu. Most handlers in onMenuItemSelected
     * act on this string; GOTO_FOLDER, FILE_SYNC_UPLOAD and READ_DONE use the passed record
     * instead.
     */
    private String selectedPath = "";
    private View contentView = null;
    private EzPathTextView pathText = null;
    private ThemeInfo callback = null;
    private FileListView adapter = null;
    private FastScrollRecyclerView fileRecycler = null;
    private FastScrollRecyclerView menuRecycler = null;
    /**
     * Query of the latest run or of the restored word file; onBind passes it to
     * ListBinder.bindItem with every row.
     */
    private String searchText = "";
    /**
     * The search_hint view in the path bar, shown or hidden from MyApp.app.isShowSearchHint by
     * updateFooterVisibility.
     */
    private View hintView = null;
    /**
     * True lists results flat. Every call in this class sets the adapter's tree mode to the
     * negation of this flag. The constructor starts it at true.
     */
    private boolean flatView = false;
    private final FileBrowserBase.HostCallbacks host;

    /**
     * Creates the finder and keeps the host but binds no views; bindView must be called before
     * anything touches the UI. The root-path fallback already reaches the activity through the
     * host.
     */
    public FindPanel(FileBrowserBase.HostCallbacks host2) {
        this.finder = new Jp2Decoder();
        this.sortType = ViewerDefaults.defaultViewMode;
        this.host = host2;
        this.flatView = true;
        setTab(MenuTab.MENU_TAB_FIND);
        String nextDir = MyApp.app.currentPath;
        this.currentDir = nextDir;
        if (nextDir == null || nextDir.isEmpty()) {
            this.currentDir = StorageHelper.getInternalRootPath(getActivity());
        }
    }

    /**
     * Read-button handler. z is the state the button showed, so true marks the record unread and
     * false marks it read. Locked records are left alone. Afterwards row i is selected again in
     * the list.
     */
    private void toggleReadState(FileRecord record, boolean z, final FileListView fileListView, int i, View view) {
        try {
            if (record.isLocked()) {
                return;
            }
            if (z) {
                setReadFlag(record.toString(), false);
            } else {
                setReadFlag(record.toString(), true);
            }
            fileListView.selectIndex(i);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the one-line status text from a result list. Folders count as unknown entries; files
     * are counted per FileType and their sizes summed. Each part is appended only when its count
     * is above zero. Example: a folder plus a.zip listed twice gives one zip and one unknown
     * entry: the summary for 1 file, the zip part in parentheses, then the unknown part and the
     * total size, each joined with " / ".
     */
    private void updateSummary(List list, Context context) {
        try {
            AttributeMap attributeMap = new AttributeMap();
            int i = 0;
            int i2 = 0;
            int i3 = 0;
            int i4 = 0;
            int i5 = 0;
            int i6 = 0;
            int i7 = 0;
            long j = 0;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                FileRecord fileRecord = (FileRecord) it.next();
                // each path is counted only once
                if (attributeMap.getInt(fileRecord.getPath()) > 0) {
                    continue;
                }
                attributeMap.putInt(fileRecord.getPath(), 1);
                if (!fileRecord.isFile()) {
                    i2++;
                    continue;
                }
                FileType type = FileType.fromPath(fileRecord.getPath());
                i3++;
                if (type == FileType.ZIP) {
                    i++;
                } else if (type == FileType.IMAGE) {
                    i4++;
                } else if (type == FileType.EPUB) {
                    i5++;
                } else if (type == FileType.PDF) {
                    i6++;
                } else {
                    i7++;
                }
                // A record size of zero or less is treated as unknown and read from disk. A failed
                // lookup below zero counts as 0, so the total never goes down.
                long size = fileRecord.getSize();
                if (size <= 0) {
                    size = FileUtils.getFileSize(context, fileRecord.getPath());
                    if (size < 0) {
                        size = 0;
                    }
                }
                j += size;
            }
            String stringRes = AppUtils.getStringRes(context, R.string.msg_find_summary);
            String format = String.format(Locale.getDefault(), stringRes, Integer.valueOf(i3));
            String stringRes2 = AppUtils.getStringRes(context, R.string.msg_find_unknown);
            String format2 = String.format(Locale.getDefault(), stringRes2, Integer.valueOf(i2));
            if (i3 > 0) {
                // Type parts are joined with ", " in a fixed order: other, image, EPUB, PDF, zip.
                String str = "";
                if (i7 > 0) {
                    String stringRes3 = AppUtils.getStringRes(context, R.string.msg_file_type_object);
                    str = str + String.format(Locale.getDefault(), stringRes3, Integer.valueOf(i7));
                }
                if (i4 > 0) {
                    if (!str.isEmpty()) {
                        str = str + ", ";
                    }
                    String stringRes4 = AppUtils.getStringRes(context, R.string.msg_file_type_image);
                    str = str + String.format(Locale.getDefault(), stringRes4, Integer.valueOf(i4));
                }
                if (i5 > 0) {
                    if (!str.isEmpty()) {
                        str = str + ", ";
                    }
                    String stringRes5 = AppUtils.getStringRes(context, R.string.msg_file_type_epub);
                    str = str + String.format(Locale.getDefault(), stringRes5, Integer.valueOf(i5));
                }
                if (i6 > 0) {
                    if (!str.isEmpty()) {
                        str = str + ", ";
                    }
                    String stringRes6 = AppUtils.getStringRes(context, R.string.msg_file_type_pdf);
                    str = str + String.format(Locale.getDefault(), stringRes6, Integer.valueOf(i6));
                }
                if (i > 0) {
                    if (!str.isEmpty()) {
                        str = str + ", ";
                    }
                    String stringRes7 = AppUtils.getStringRes(context, R.string.msg_file_type_zip);
                    str = str + String.format(Locale.getDefault(), stringRes7, Integer.valueOf(i));
                }
                format = format + " (" + str + ")";
            }
            if (i2 > 0) {
                format = format + " / " + format2;
            }
            String str2 = "";
            if (i3 > 0) {
                String stringRes8 = AppUtils.getStringRes(context, R.string.msg_find_totalsize);
                str2 = AppUtils.formatFileSize(j);
                format = format + " / " + String.format(Locale.getDefault(), stringRes8, str2);
            }
            // The formatted total size becomes the accel string, drawn in the text's own color;
            // with no files it stays empty.
            AppUtils.setTextColorCompat(statusText, Color.parseColor(ThemeUtils.Drawables.textColor));
            statusText.setAccelString(str2);
            statusText.setAccelColor(statusText.getPaint().getColor());
            statusText.setMultiLine(false);
            AppUtils.setText(statusText, format);
        } catch (Exception e) {
        }
    }

    private ListLayoutType getLayoutModeOf() {
        return getAdapter().getLayoutType();
    }

    /**
     * Summarizes the rows now in the adapter again; a null file list leaves the status text as it
     * is.
     */
    private void refreshSummary(Context context) {
        try {
            List files = getAdapter().getFiles();
            if (files == null) {
                return;
            }
            showSummary(context, files);
        } catch (Exception e) {
        }
    }

    /**
     * Moves a path into or out of favorites so its state matches z2; z tells the store whether the
     * path is a file. If it already matches, nothing happens. Otherwise a toast is shown and the
     * favorites tab is reloaded.
     */
    private void setFavorite(String str, boolean z, boolean z2) {
        try {
            if (MyApp.app.isFavorite(getActivity(), str) == z2) {
                return;
            }
            if (z2) {
                MyApp.app.addFavorite(getActivity(), str, z, true);
                MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.msg_favour_add);
            } else {
                MyApp.app.removeFavorite(getActivity(), str, z, true);
                MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.msg_favour_del);
            }
            notifyTabChanged(MenuTab.MENU_TAB_FAVOR, RefreshMode.RELOAD);
        } catch (Exception e) {
        }
    }

    /**
     * Parses the string back into a record, adds it to history and then updates that entry with
     * every flag set to true. A string that doesn't parse does nothing.
     */
    private void addHistory(String str) {
        try {
            FileRecord record = FileRecord.parse(str);
            if (record == null) {
                return;
            }
            MyApp.app.addHistory(getActivity(), record);
            MyApp.app.getHistory().update(getActivity(), record.toString(), true, true, true, true, true);
            MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.msg_history_add);
            notifyTabChanged(MenuTab.MENU_TAB_HISTORY, RefreshMode.RELOAD);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the path from history, keeps it as selectedPath and reloads the history tab.
     */
    private void deleteHistory(String str) {
        try {
            AppUtils.hideKeyboard(getActivity());
            this.selectedPath = str;
            MyApp.app.removeHistory(getActivity(), str, true);
            MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.msg_history_del);
            notifyTabChanged(MenuTab.MENU_TAB_HISTORY, RefreshMode.RELOAD);
        } catch (Exception e) {
        }
    }

    /**
     * Marks the parsed record read or unread through MyApp.app.setReadDone. The toast and row
     * refresh happen only when that call returns 0 or more. selectedPath is left pointing at the
     * record.
     */
    private void setReadFlag(String str, boolean z) {
        try {
            FileRecord record = FileRecord.parse(str);
            if (record == null) {
                return;
            }
            record.setReadDone(z);
            this.selectedPath = record.toString();
            if (MyApp.app.setReadDone(getActivity(), this.selectedPath, z) >= 0) {
                if (z) {
                    MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.NORMAL, R.string.msg_mark_as_read);
                } else {
                    MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.NORMAL, R.string.msg_mark_as_unread);
                }
                getAdapter().refreshItems();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only shows the result panel; the activity argument is not used.
     */
    private void refreshPanels(AppCompatActivity appCompatActivity) {
        updateSummaryPanel();
    }

    /**
     * Used by cmdAddBook. Asks before wiping the stored search words; the yes button goes to
     * onClearCacheConfirm.
     */
    private void confirmClearFound(final AppCompatActivity appCompatActivity) {
        try {
            ThemeUtils.showDialog(appCompatActivity, ThemeUtils.createDialogBuilder(appCompatActivity).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.msg_clear_find).setNegativeButton(R.string.title_no, (dialogInterface, i) -> {
                noopDialogClick(dialogInterface, i);
            }).setPositiveButton(R.string.title_yes, (dialogInterface, i) -> {
                onClearCacheConfirm(dialogInterface, i);
            }));
        } catch (Exception e) {
        }
    }

    /**
     * Used by cmdAddHistory. Asks before clearing the result list. While a search runs (browseMode
     * false) it shows a message instead and opens no dialog.
     */
    private void confirmClearQuery(final AppCompatActivity appCompatActivity) {
        try {
            if (!browseMode) {
                MessageDispatcher.showResourceMessage(appCompatActivity.getApplicationContext(), LogFilter.SYSTEM, R.string.msg_finding, false);
                return;
            }
            ThemeUtils.showDialog(appCompatActivity, ThemeUtils.createDialogBuilder(appCompatActivity).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.msg_clear_search).setNegativeButton(R.string.title_no, (dialogInterface, i) -> {
                noopClick(dialogInterface, i);
            }).setPositiveButton(R.string.title_yes, (dialogInterface, i) -> {
                onClearQueryConfirmed(appCompatActivity, dialogInterface, i);
            }));
        } catch (Exception e) {
        }
    }

    /**
     * Last step of bindView. The handler is created in its own try, so the header buttons and
     * listeners are wired even if that step throws.
     */
    private void clearSearchDetails() {
        try {
            createHandler();
        } catch (Exception e) {
        }
        try {
            setupHeaderButtons();
            setupListeners();
        } catch (Exception e2) {
        }
    }

    /**
     * Wires the search button and the query box. A click or an Enter release both call
     * performSearch, and the text watcher reacts to edits.
     */
    private void setupListeners() {
        try {
            final ImageButton searchButton = getSearchButton();
            final EditText searchEditText = getSearchEditText();
            updateFlatViewButton(flatView);
            final View.OnClickListener onClickListener = (v) -> {
                onSearchClick(v);
            };
            final View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
                return onEnterKey(onClickListener, v, keyCode, event);
            };
            if (searchButton != null) {
                updateToolbarIcons();
                searchButton.setOnClickListener(onClickListener);
            }
            if (searchEditText != null) {
                // ORs in 3, the value of EditorInfo.IME_ACTION_SEARCH, so the keyboard offers a
                // search action; the key listener then catches the Enter release.
                getSearchEditText().setImeOptions(getSearchEditText().getImeOptions() | 3);
                searchEditText.setOnKeyListener(onKeyListener);
                getEzEditText().addTextWatcher(new TextWatcher() {
                    String previousText = "";

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        this.previousText = getSearchEditText().getText().toString();
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (!getSearchEditText().getText().toString().equals(this.previousText)) {
                            if (!FindPanel.this.browseMode) {
                                FindPanel.this.browseMode = true;
                                FindPanel.this.updateToolbarIcons();
                                Jp2Decoder.stopAll();
                            }
                            FindPanel.this.checkEmptyQuery();
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * cmdHistory toggles the help panel. cmdViewMode shows a two-entry menu whose current entry is
     * 1 when MyApp.app.isFindListMode is true. cmdSubCondition opens ChoiceDialog3 and refreshes
     * the hint when it closes, and cmdSortBook swaps the two panels.
     */
    private void setupHeaderButtons() {
        try {
            getRootView().findViewById(R.id.cmdHistory).setOnClickListener((v) -> {
                onFileButtonClick(v);
            });
            TextView textView = getRootView().findViewById(R.id.cmdViewMode);
            List arrayList = new ArrayList();
            arrayList.add(AppUtils.getStringRes(getActivity(), R.string.msg_view_mode1));
            arrayList.add(AppUtils.getStringRes(getActivity(), R.string.msg_view_mode2));
            AppUtils.setTextFromList(getActivity(), textView, arrayList, MyApp.app.isFindListMode() ? 1 : 0);
            View.OnClickListener onClickListener = (v) -> {
                showSortMenu(textView, arrayList, v);
            };
            if (textView != null) {
                textView.setOnClickListener(onClickListener);
            }
            View findViewById = getRootView().findViewById(R.id.cmdSubCondition);
            updateHintText();
            View.OnClickListener onClickListener2 = (v) -> {
                showFilterDialog(v);
            };
            if (findViewById != null) {
                findViewById.setOnClickListener(onClickListener2);
            }
            ImageButton sortButton = getSortButton();
            if (sortButton != null) {
                AppUtils.setTooltip(sortButton, R.string.btn_menu_file);
                sortButton.setOnClickListener((v) -> {
                    togglePanelVisibility(v);
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Main-looper handler that passes every message to handleMessage; an exception while creating
     * it leaves the field null.
     */
    private void createHandler() {
        try {
            this.handler = new Handler(Looper.getMainLooper(), (msg) -> {
                return handleMessage(msg);
            });
        } catch (Exception e) {
        }
    }

    private void onInitViews() {
    }

    private void sendMessage(MessageCode messageCode, String... strArr) {
        AppUtils.sendFileMessageNow(this.handler, messageCode.getCode(), strArr);
    }

    /**
     * Reports the adapter's isInitialized result, or false when there is no adapter; showItemMenu
     * opens no menu while it is true.
     */
    private boolean isAnySelected() {
        boolean z = false;
        try {
            if (getAdapter() != null) {
                z = getAdapter().isInitialized();
            }
        } catch (Exception e) {
        }
        return z;
    }

    /**
     * Handles a tap on a result row: a file is opened, and a folder becomes the current path for
     * the file tab. Returns false when the path can't be parsed, when a media_rw folder's tree Uri
     * gives no DocumentFile, or when an exception occurs; otherwise true.
     */
    private boolean onItemClick(FileListView fileListView, View view, int i, String str, boolean z) {
        try {
            Runnable runnable = this.pendingAction;
            if (runnable != null) {
                runnable.run();
            }
            Jp2Decoder.stopAll();
            this.selectedPath = "";
            String trimPath = StorageHelper.trimPath(getActivity(), str);
            FileRecord record = FileRecord.parse(trimPath);
            if (record == null) {
                return false;
            }
            boolean isFile = record.isFile();
            fileListView.setSelection(i);
            // For a file the history tab is always reloaded; the favorites and bookmark tabs are
            // reloaded only when the path appears in them.
            if (isFile) {
                notifyTabChanged(MenuTab.MENU_TAB_HISTORY, RefreshMode.RELOAD);
                if (MyApp.app.getFavorites().indexOf(getActivity(), trimPath) >= 0) {
                    notifyTabChanged(MenuTab.MENU_TAB_FAVOR, RefreshMode.RELOAD);
                }
                if (MyApp.app.getBookmarks().indexOfPath(getActivity(), trimPath) >= 0) {
                    notifyTabChanged(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
                }
                this.selectedPath = trimPath;
                MyApp.app.setLastFile(trimPath);
                boolean z2;
                // With a sync service present, the open goes out as a WM_FILE_OPEN_SYNC_REQ post.
                // The file opens here only when there is no service or the post returns false.
                if (MyApp.app.getSyncService() != null) {
                    z2 = !MyApp.app.postMessage(MessageCode.WM_FILE_OPEN_SYNC_REQ.getCode(), new String[]{trimPath});
                } else {
                    z2 = true;
                }
                if (z2) {
                    MyApp.app.openFile(getActivity(), trimPath, ContentType.AUTO);
                }
            } else {
                ListBinder.needsReload = true;
                BookPreloader.stop();
                // Folders under media_rw need a tree Uri permission. Flag value 3 is read plus
                // write; it is granted to this package and then made persistable through the
                // content resolver.
                if (StorageHelper.isMediaRwPath(record.getPath())) {
                    String normalized = AppUtils.normalizePath(record.getPath());
                    String str2 = StorageHelper.getPathOrUri(getActivity(), normalized, false);
                    if (!str2.isEmpty()) {
                        Uri parse = Uri.parse(str2);
                        if (parse != null) {
                            DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), parse);
                            if (documentFile == null) {
                                return false;
                            }
                            try {
                                Uri treeUri = documentFile.getUri();
                                getActivity().grantUriPermission(getActivity().getPackageName(), treeUri, 3);
                                if (getActivity().getContentResolver() != null) {
                                    getActivity().getContentResolver().takePersistableUriPermission(treeUri, 3);
                                }
                            } catch (Exception e4) {
                            }
                        }
                    }
                }
                // One FileRecord is reused to take the folder part of the old and the new current
                // path. When they differ, ignoring case, the list selection is cleared after the
                // FIND tab is invalidated.
                FileRecord fileRecord = new FileRecord();
                fileRecord.setPath(AppUtils.getFolderPath(MyApp.app.currentPath));
                String s = fileRecord.getFolder("/", false, false);
                fileRecord.setPath(trimPath);
                String s2 = fileRecord.getFolder("/", false, false);
                MyApp.app.currentPath = trimPath;
                TabRefreshHelper.refreshTab(getTab(), RefreshMode.INVALIDATE, true);
                if (!s.equalsIgnoreCase(s2)) {
                    fileListView.setSelection(-1);
                }
                TabRefreshHelper.refreshTab(MenuTab.MENU_TAB_FILE, RefreshMode.INVALIDATE, true);
                MyApp.app.postMessage(MessageCode.WM_TAB_FILE.getCode(), new String[0]);
            }
            return true;
        } catch (Exception e5) {
            return false;
        }
    }

    /**
     * Opens a row's popup menu and stores selectedPath and MyApp.app.menuPosition for the
     * handlers. Both are reset first and stay reset when it returns false: when isAnySelected is
     * true, the path can't be parsed, or no popup can be made. z is the row's editable flag.
     */
    private boolean showItemMenu(FileListView fileListView, View view, String str, int i, boolean z) {
        try {
            this.selectedPath = "";
            MyApp.app.menuPosition = -1;
            if (isAnySelected()) {
                return false;
            }
            FileRecord record = FileRecord.parse(StorageHelper.trimPath(getActivity(), str));
            if (record == null) {
                return false;
            }
            record.setSelected(true);
            boolean isFile = record.isFile();
            boolean isRemote = StorageHelper.isRemotePath(getActivity(), record.getPath());
            String fileRecord = record.toString();
            this.selectedPath = fileRecord;
            // A file record that prints as empty falls back to its raw path, so the menu handlers
            // still have a path to act on.
            if (isFile && fileRecord.isEmpty()) {
                this.selectedPath = record.getRawPath();
            }
            MyApp.app.menuPosition = i;
            PopupMenu popupMenu = AppUtils.createPopupMenu(view);
            if (popupMenu == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setGravity needs API 23.
                popupMenu.setGravity(Gravity.END);
            }
            Menu menu = popupMenu.getMenu();
            menu.add(1, MenuId.MENU_ID_GOTO_FOLDER.getId(), 0, R.string.menu_file_goto);
            menu.add(1, MenuId.MENU_ID_FAVOR_ADD.getId(), 0, R.string.menu_file_favor_add);
            if (!isFile) {
                menu.add(1, MenuId.MENU_ID_DEF_PATH_ADD.getId(), 0, R.string.menu_file_default_add);
            }
            MenuItem add = menu.add(1, MenuId.MENU_ID_FILE_RENAME.getId(), 0, R.string.menu_file_rename);
            MenuItem add2 = menu.add(1, MenuId.MENU_ID_FILE_DEL.getId(), 0, R.string.menu_file_del);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isFile) {
                menu.add(1, MenuId.MENU_ID_SHORTCUT_ADD.getId(), 0, R.string.menu_file_shortcut);
            }
            // For remote paths using one of the five listed protocols, rename and delete are
            // enabled explicitly. A row that isn't editable (z false) still gets both disabled
            // below.
            if (StorageHelper.isRemotePath(getActivity(), fileRecord)) {
                ConnectionProfile profile = MyApp.app.getConnection(getActivity(), fileRecord);
                if (profile != null) {
                    if (profile.getProtocol() == Protocol.SMB) {
                        add2.setEnabled(true);
                        add.setEnabled(true);
                    } else if (profile.getProtocol() == Protocol.GDRIVE) {
                        add2.setEnabled(true);
                        add.setEnabled(true);
                    } else if (profile.getProtocol() == Protocol.DROPBOX) {
                        add2.setEnabled(true);
                        add.setEnabled(true);
                    } else if (profile.getProtocol() == Protocol.WEBDAV) {
                        add2.setEnabled(true);
                        add.setEnabled(true);
                    } else if (profile.getProtocol() == Protocol.ONEDRIVE) {
                        add2.setEnabled(true);
                        add.setEnabled(true);
                    }
                }
            }
            if (!z) {
                add2.setEnabled(false);
                add.setEnabled(false);
            }
            // The cache item appears only for remote paths. Its handler also needs the path to lie
            // under the local cache folder.
            if (isRemote) {
                menu.add(1, MenuId.MENU_ID_CACHE_CLEAR.getId(), 0, R.string.menu_file_cache_del);
            }
            popupMenu.setOnMenuItemClickListener((menuItem) -> {
                return onMenuItemSelected(record, menuItem);
            });
            popupMenu.setOnDismissListener((popupMenu2) -> {
                onMenuDismissed(popupMenu2);
            });
            popupMenu.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows the result panel (left_panel) and hides the past-words panel (right_panel);
     * swapPanelVisibility does the reverse.
     */
    private void updateSummaryPanel() {
        try {
            AppUtils.hide(getSecondaryPanel());
            AppUtils.show(getPrimaryPanel());
        } catch (Exception e) {
        }
    }

    private void onClearHistoryConfirm(DialogInterface dialogInterface, int i) {
        MyApp.app.clearHistory(getActivity());
        MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.NORMAL, R.string.msg_history_clear);
        notifyTabChanged(MenuTab.MENU_TAB_HISTORY, RefreshMode.RELOAD);
        dialogInterface.dismiss();
    }

    /**
     * While a search runs (browseMode false), the search button shows the close icon and tooltip;
     * otherwise it shows the find icon. The tint follows the dark theme either way.
     */
    private void updateToolbarIcons() {
        try {
            ImageButton searchButton = getSearchButton();
            if (!this.browseMode) {
                AppUtils.setImageRes(searchButton, R.drawable.vd_find_close);
                AppUtils.setTooltip(searchButton, R.string.menu_view_none);
            } else {
                AppUtils.setImageRes(searchButton, R.drawable.vd_find);
                AppUtils.setTooltip(searchButton, R.string.title_find);
            }
            AppUtils.applyTint(searchButton, MyApp.app.isDarkTheme(getActivity()));
        } catch (Exception e) {
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Tints the search and help buttons and paints the panel separators and both footers in
     * default_underline.
     */
    private void updateColors() {
        try {
            boolean dark = MyApp.app.isDarkTheme(getActivity());
            AppUtils.applyTint(getSearchButton(), dark);
            AppUtils.applyTint((ImageView) getRootView().findViewById(R.id.cmdHistory), dark);
            int color = AppUtils.getColorRes(getActivity(), R.color.default_underline);
            AppUtils.setBackgroundColor(getRootView().findViewById(R.id.history_panel), color);
            AppUtils.setBackgroundColor(getRootView().findViewById(R.id.book_panel), color);
            AppUtils.setBackgroundColor(getRootView().findViewById(R.id.string_panel), color);
            if (getPrimaryPanel() != null) {
                AppUtils.setBackgroundColor(getPrimaryPanel().findViewById(R.id.book_foot), color);
            }
            if (getSecondaryPanel() != null) {
                AppUtils.setBackgroundColor(getSecondaryPanel().findViewById(R.id.find_foot), color);
            }
        } catch (Exception e) {
        }
    }

    private void swapPanelVisibility() {
        try {
            AppUtils.show(getSecondaryPanel());
            AppUtils.hide(getPrimaryPanel());
        } catch (Exception e) {
        }
    }

    private void reloadHistory() {
        notifyTabChanged(MenuTab.MENU_TAB_HISTORY, RefreshMode.RELOAD);
    }

    private void onClearBookmarksConfirm(DialogInterface dialogInterface, int i) {
        MyApp.app.clearBookmarks(getActivity(), true);
        MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.NORMAL, R.string.msg_bookmakr_clear);
        notifyTabChanged(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
        dialogInterface.dismiss();
    }

    private static void dismissAlert(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Labels cmdSubCondition with the find condition's entry in find_condition_result, indexed by
     * the condition value minus one (value 1 picks entry 0). The subfolder suffix is added when
     * subfolder search is on.
     */
    private void updateHintText() {
        try {
            View findViewById = getRootView().findViewById(R.id.cmdSubCondition);
            String text = AppUtils.getArrayString(getActivity(), R.array.find_condition_result, MyApp.app.getFindCondition().getValue() - 1);
            AppUtils.setText(findViewById, MyApp.app.isFindSubfolder() ? text + AppUtils.getStringRes(getActivity(), R.string.find_option_subfolder) : text);
        } catch (Exception e) {
        }
    }

    /**
     * Starts or stops a search from the query box. Pressing it during a run stops that run
     * instead, and an empty query does nothing. A new run resets the cache files, records the word
     * in the recent list, and clears all per-run state and the adapter. It then sets the row
     * details from the find condition and starts the finder; its callbacks only post to the
     * handler, so every list change happens in handleMessage.
     */
    private void performSearch() {
        try {
            AppUtils.setText(this.statusText, "");
            View rootView = getRootView();
            if (rootView == null) {
                return;
            }
            EditText searchEditText = getSearchEditText();
            if (searchEditText == null) {
                return;
            }
            String obj = searchEditText.getText().toString();
            if (!this.browseMode) {
                this.browseMode = true;
                updateToolbarIcons();
                Jp2Decoder.stopAll();
                return;
            }
            if (obj.isEmpty()) {
                return;
            }
            boolean z = false;
            this.browseMode = !this.browseMode;
            updateToolbarIcons();
            if (this.browseMode) {
                Jp2Decoder.stopAll();
                return;
            }
            // Before any hit arrives, the cache file is rewritten with only its mode line and the
            // query is saved beside it; addFoundItems appends records as hits come in.
            removeCachedFile();
            saveSearchCache();
            writeSearchWord(obj);
            if (!this.foundItems.containsKey(obj)) {
                this.foundItems.putString(obj, "1");
                MyApp.app.saveFindWords(getActivity(), this.foundItems);
                // keep at most 10 recent search words
                if (this.foundItems.size() > 10) {
                    int i = 0;
                    // Removes entries at index 0 and gives up after 100 passes, even if more than
                    // ten remain.
                    while (this.foundItems.size() > 10 && ++i <= 100) {
                        try {
                            this.foundItems.removeAt(0);
                        } catch (Exception e) {
                        }
                    }
                }
                this.fastScroller.addWord(obj, true);
                updateSummaryPanel();
            }
            Jp2Decoder.reset();
            AppUtils.hideKeyboard(rootView.getContext());
            this.seenPaths.clear();
            this.finder.clear();
            this.selectedPaths.clear();
            this.fileList.clear();
            clearAdapterSearch();
            TitleMode condition = MyApp.app.getFindCondition();
            // Any condition other than FILENAME shows row details and paths, matching the "1" mode
            // line saveSearchCache writes.
            boolean showDetails = condition != TitleMode.FILENAME;
            getAdapter().setShowDetails(showDetails);
            getAdapter().setShowPath(showDetails);
            updateFlatViewButton(this.flatView);
            getAdapter().setTreeMode(!(this.flatView));
            this.searchText = obj;
            if (getAdapter() != null) {
                getAdapter().setSubfolders(MyApp.app.isFindSubfolder());
            }
            this.selectedPaths.clear();
            // Folders count as hits only for the ALL, FILENAME and FOLDER conditions.
            if (condition == TitleMode.ALL || condition == TitleMode.FILENAME || condition == TitleMode.FOLDER) {
                z = true;
            }
            this.finder.setLimit(this.pageSize).setCondition(condition).setIncludeFolders(z).setSubfolders(MyApp.app.isFindSubfolder()).setExtraOption(MyApp.app.isFindExtraOption()).setRecursive(true);
            this.finder.start(rootView.getContext(), this.currentDir, MyApp.app.isFindListMode(), obj, new Jp2Decoder.SearchCallback() {
                @Override
                public AppCompatActivity getActivity() {
                    return FindPanel.this.getActivityContext();
                }

                @Override
                public void onFound(Jp2Decoder jp2Decoder, List list) {
                    try {
                        if (list == null || list.isEmpty()) {
                            return;
                        }
                        AppUtils.sendListMessage(FindPanel.this.handler, MessageCode.CODE_FILELIST_UPDATE.getCode(), list);
                    } catch (Exception e) {
                    }
                    try {
                        AppUtils.sendListMessage(FindPanel.this.handler, MessageCode.MSG_FIND_ADD.getCode(), list);
                    } catch (Exception e2) {
                    }
                }

                @Override
                public void onFolder(Jp2Decoder jp2Decoder, String str) {
                    try {
                        String str2 = FindPanel.this.getAdapter().query;
                        String normalized = AppUtils.normalizePath(StorageHelper.trimPath(getActivity(), str));
                        if (normalized.equalsIgnoreCase(str2)) {
                            return;
                        }
                        AppUtils.sendFileMessageNow(FindPanel.this.handler, MessageCode.MSG_FIND_BEGIN.getCode(), normalized);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onDone(Jp2Decoder jp2Decoder) {
                    try {
                        AppUtils.sendFileMessageNow(FindPanel.this.handler, MessageCode.MSG_FIND_DONE.getCode());
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e2) {
        }
    }

    private void onClearFavorConfirm(DialogInterface dialogInterface, int i) {
        MyApp.app.clearFavorites(getActivity());
        MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.msg_favour_del);
        notifyTabChanged(MenuTab.MENU_TAB_FAVOR, RefreshMode.RELOAD);
        dialogInterface.dismiss();
    }

    /**
     * An empty query shows the past-words list, building it if needed; any text shows the results
     * instead.
     */
    private void checkEmptyQuery() {
        try {
            if (getSearchEditText() == null) {
                return;
            }
            if (!getSearchEditText().getText().toString().isEmpty()) {
                updateSummaryPanel();
                return;
            }
            setupFavorList(true);
            swapPanelVisibility();
        } catch (Exception e) {
        }
    }

    private static void dismissPrompt(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Runs the chosen popup entry. Returns false only when sync upload is not allowed, a needed
     * record can't be parsed, or a cache clear targets a path outside the cache folder. Every
     * other case, including unknown ids, returns true.
     */
    private boolean onMenuItemSelected(FileRecord fileRecord, MenuItem menuItem) {
        MenuId fromId = MenuId.fromId(menuItem.getItemId());
        switch (fromId) {
            case MENU_ID_FILE_RENAME:
                showRenameDialog(this.selectedPath);
                break;
            case MENU_ID_FILE_DEL: {
                List arrayList = new ArrayList();
                arrayList.add(FileRecord.parse(this.selectedPath));
                showDeleteDialog(arrayList);
                break;
            }
            case MENU_ID_FILE_SYNC_UPLOAD: {
                if (!FeatureGate.isSyncAllowed(getActivity())) {
                    return false;
                }
                FileRecord historyRecord;
                // getTab is fixed to FIND here, so the record is uploaded as passed, without first
                // being added to history.
                if (getTab() == MenuTab.MENU_TAB_FILE) {
                    historyRecord = MyApp.app.addHistory(getActivity(), fileRecord);
                } else {
                    historyRecord = fileRecord;
                }
                FileRecord uploadRecord = historyRecord != null ? historyRecord : fileRecord;
                SyncManager.upload(getActivity(), ListUtils.asList(uploadRecord.toString()), true);
                break;
            }
            case MENU_ID_GOTO_FOLDER:
                TabRefreshHelper.openFolder(getActivity(), fileRecord.toString());
                try {
                    // Going to the folder also finishes the host activity.
                    getActivity().finish();
                    break;
                } catch (Exception e2) {
                    break;
                }
            case MENU_ID_FAVOR_ADD: {
                FileRecord record = FileRecord.parse(this.selectedPath);
                if (record == null) {
                    return false;
                }
                MyApp.app.addFavorite(getActivity(), this.selectedPath, record.isFile(), true);
                MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.msg_favour_add);
                notifyTabChanged(MenuTab.MENU_TAB_FAVOR, RefreshMode.RELOAD);
                break;
            }
            case MENU_ID_FAVOR_ADD_FOLDER: {
                FileRecord record = FileRecord.parse(this.selectedPath);
                if (record == null) {
                    return false;
                }
                // For a file, its parent folder is favorited instead. The entries are cleared, the
                // folder path is inserted at index 0 and the record is marked as a folder.
                String path = record.getPath();
                String folder = record.isFile() ? AppUtils.getParentPath(path) : path;
                record.getEntries().clear();
                record.insertPath(0, folder);
                record.setFolder(true);
                MyApp.app.addFavorite(getActivity(), record.toString(), record.isFile(), true);
                MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.msg_favour_add);
                notifyTabChanged(MenuTab.MENU_TAB_FAVOR, RefreshMode.RELOAD);
                break;
            }
            case MENU_ID_FAVOR_DEL: {
                FileRecord record = FileRecord.parse(this.selectedPath);
                if (record == null) {
                    return false;
                }
                MyApp.app.removeFavorite(getActivity(), this.selectedPath, record.isFile(), true);
                MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.msg_favour_del);
                notifyTabChanged(MenuTab.MENU_TAB_FAVOR, RefreshMode.RELOAD);
                break;
            }
            case MENU_ID_FAVOR_CLEAR:
                ThemeUtils.showDialog(getActivity(), ThemeUtils.createDialogBuilder(getActivity()).setMessage(R.string.menu_favour_clear).setPositiveButton(R.string.title_yes, (dialogInterface, i) -> {
                    onClearFavorConfirm(dialogInterface, i);
                }).setNegativeButton(R.string.title_no, (dialogInterface, i) -> {
                    dismissPrompt(dialogInterface, i);
                }));
                break;
            case MENU_ID_HISTORY_DEL:
                deleteHistory(this.selectedPath);
                break;
            case MENU_ID_HISTORY_MAX_OPTION:
                MyApp.app.showHistoryMaxOption(getActivity(), null, () -> {
                    reloadHistory();
                });
                break;
            case MENU_ID_HISTORY_CLEAR:
                ThemeUtils.showDialog(getActivity(), ThemeUtils.createDialogBuilder(getActivity()).setMessage(R.string.menu_history_clear).setPositiveButton(R.string.title_yes, (dialogInterface, i) -> {
                    onClearHistoryConfirm(dialogInterface, i);
                }).setNegativeButton(R.string.title_no, (dialogInterface, i) -> {
                    dismissDialog(dialogInterface, i);
                }));
                break;
            case MENU_ID_BOOKMARK_MEMO:
                showMemoDialog(getActivity());
                break;
            case MENU_ID_BOOKMARK_CLEAR:
                ThemeUtils.showDialog(getActivity(), ThemeUtils.createDialogBuilder(getActivity()).setMessage(R.string.menu_bookmark_clear).setPositiveButton(R.string.title_yes, (dialogInterface, i) -> {
                    onClearBookmarksConfirm(dialogInterface, i);
                }).setNegativeButton(R.string.title_no, (dialogInterface, i) -> {
                    dismissAlert(dialogInterface, i);
                }));
                break;
            case MENU_ID_BOOKMARK_FILE_DEL:
                if (MyApp.app.removeBookmarkFile(getActivity(), this.selectedPath, true)) {
                    MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.NORMAL, R.string.msg_bookmakr_del);
                }
                notifyTabChanged(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
                break;
            case MENU_ID_BOOKMARK_DEL:
                if (MyApp.app.removeBookmark(getActivity(), this.selectedPath, true)) {
                    MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.NORMAL, R.string.msg_bookmakr_del);
                }
                notifyTabChanged(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
                break;
            case MENU_ID_BOOKMARK_CLEAR_SEL:
                if (MyApp.app.clearBookmarkSelection(getActivity(), this.selectedPath, true)) {
                    MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.NORMAL, R.string.msg_bookmakr_del);
                }
                notifyTabChanged(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
                break;
            case MENU_ID_CACHE_CLEAR: {
                FileRecord record = FileRecord.parse(this.selectedPath);
                if (record == null) {
                    return false;
                }
                String path = record.getPath();
                // Only paths inside the cache folder for Protocol.NONE are cleared; for a file,
                // the cache of its parent folder is cleared.
                if (!path.startsWith(ThumbCache.getDirFor(getActivity(), Protocol.NONE))) {
                    return false;
                }
                String cachePath = record.isFile() ? AppUtils.getParentPath(path) : path;
                MyApp.app.clearCache(getActivity(), cachePath, "");
                break;
            }
            case MENU_ID_DEF_PATH_ADD: {
                FileRecord record = FileRecord.parse(this.selectedPath);
                if (record == null) {
                    return false;
                }
                MyApp.app.setDefaultPath(getActivity(), this.selectedPath);
                MyApp.app.saveConfig(getActivity());
                MyApp.app.addFavorite(getActivity(), this.selectedPath, record.isFile(), true);
                MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.msg_default_change);
                break;
            }
            case MENU_ID_READ_DONE:
                // Toggles the record's own read flag.
                setReadFlag(fileRecord.toString(), !fileRecord.isReadDone());
                break;
            case MENU_ID_SHORTCUT_ADD:
                MyApp.app.addShortcut(getActivity(), this.selectedPath);
                break;
            default:
                break;
        }
        return true;
    }

    private static void onMenuDismissed(PopupMenu popupMenu) {
    }

    /**
     * Opens the bookmark memo editor for selectedPath and reloads the bookmark tab after input;
     * the context argument is not used.
     */
    private void showMemoDialog(Context context) {
        try {
            String path = this.selectedPath;
            TabRefreshHelper.showBookmarkMemo(getActivity(), path, new TextInputDialog.TextInputListener() {
                @Override
                public void onInput(TextInputDialog textInputDialog, String text) {
                    notifyTabChanged(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD);
                }
            });
        } catch (Exception e) {
        }
    }

    private void showFilesDialog(List list, DialogInterface dialogInterface, int i) {
        deleteFiles(list);
    }

    private void onDeleteDialogOk(List list, DialogInterface dialogInterface, int i) {
        deleteOrConfirm(list);
    }

    /**
     * Turns off the search hint, saves the config and hides the hint view.
     */
    private void onPanelReset(ViewGroup viewGroup) {
        MyApp.app.setShowSearchHint(false);
        MyApp.app.saveConfig(viewGroup.getContext());
        updateFooterVisibility();
    }

    /**
     * After the name dialog confirms, progress is hidden, this tab is reloaded and FileBrowser
     * renames the file; when that finishes, renameFoundFile rewrites the cached results with the
     * new path. Cancel only hides progress.
     */
    private void showRenameDialog(String str) {
        try {
            new NameInputDialog(getActivity(), str, new NameInputDialog.RenameListener() {
                @Override
                public void onCancel(NameInputDialog nameInputDialog) {
                    MyApp.app.hideProgress();
                }

                @Override
                public void onRenamed(NameInputDialog nameInputDialog, String path, String name) {
                    try {
                        MyApp.app.hideProgress();
                        if (getTab() == MenuTab.MENU_TAB_FILE) {
                            TabRefreshHelper.refreshFileTab();
                        } else {
                            notifyTabChanged(getTab(), RefreshMode.RELOAD);
                        }
                        FileBrowser.getInstance().renameFile(getActivity(), getHandler(), new CacheManager.CancelSignal() {
                            @Override
                            public boolean isCancelable() {
                                return true;
                            }

                            @Override
                            public void onDone(AppCompatActivity appCompatActivity) {
                                MyApp.app.hideProgress();
                                try {
                                    renameFoundFile(appCompatActivity, path, name);
                                } catch (Exception e) {
                                }
                            }
                        }, str, path, name);
                    } catch (Exception e) {
                    }
                }
            }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the records in fileList for cleanupRemovedFiles, then asks FileBrowser to delete their
     * paths with this panel's handler. An empty list does nothing.
     */
    private void deleteFiles(List list) {
        try {
            AppUtils.hideKeyboard(getActivity());
            if (!list.isEmpty()) {
                this.fileList.clear();
                this.fileList.addAll(list);
                TabRefreshHelper.refreshFileTab();
                FileBrowser.getInstance().deleteFiles(getActivity(), this.handler, new CacheManager.CancelSignal() {
                }, AppUtils.toPathList(list));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks before resetting the panels; yes goes to onPanelReset.
     */
    private void showPanelResetConfirm(final ViewGroup viewGroup, View view) {
        ThemeUtils.showConfirmDialog(viewGroup.getContext(), 0, R.string.msg_reset_panels, () -> {
            onPanelReset(viewGroup);
        });
    }

    /**
     * A second confirmation is asked only in the file tab with delete confirmation on. getTab is
     * fixed to FIND, so this goes straight to deleteFiles.
     */
    private void deleteOrConfirm(List list) {
        try {
            AppUtils.hideKeyboard(getActivity());
            if (getTab() == MenuTab.MENU_TAB_FILE && MyApp.app.isDeleteConfirm()) {
                AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivity());
                builder.setTitle(R.string.menu_file_del).setMessage(R.string.msg_file_auto_del).setPositiveButton(AppUtils.getStringRes(getActivity(), R.string.title_yes), (dialogInterface, i) -> {
                    showFilesDialog(list, dialogInterface, i);
                }).setNegativeButton(AppUtils.getStringRes(getActivity(), R.string.title_no), null);
                ThemeUtils.showDialog(getActivity(), builder);
            } else {
                deleteFiles(list);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Flips flat and tree listing and updates the toggle button and the adapter to match.
     */
    private void toggleFlatView(View view) {
        try {
            boolean z = !this.flatView;
            this.flatView = z;
            updateFlatViewButton(z);
            getAdapter().setTreeMode(!(this.flatView));
        } catch (Exception e) {
        }
    }

    /**
     * Runs on MSG_FILE_DELETE_OK. For each record of the last delete request whose local file
     * FileUtils.delete removes, the row is dropped and matching history and bookmark entries are
     * deleted. Each store is saved once at the end, and only if something in it changed. The final
     * toast shows even when nothing was deleted.
     */
    private void cleanupRemovedFiles() {
        try {
            boolean historyChanged = false;
            boolean favorChanged = false;
            boolean bookmarkChanged = false;
            Iterator it = this.fileList.iterator();
            while (it.hasNext()) {
                FileRecord fileRecord = (FileRecord) it.next();
                if (fileRecord == null) {
                    continue;
                }
                try {
                    String localPath = StorageHelper.resolveLocalPath(getActivity(), fileRecord.getPath());
                    if (!FileUtils.delete(getActivity(), localPath, true)) {
                        continue;
                    }
                    if (getAdapter() != null) {
                        getAdapter().removeItemsByPath(fileRecord.getPath(), false);
                    }
                    String path = fileRecord.toString();
                    if (MyApp.app.deleteHistoryEntry(getActivity(), path)) {
                        historyChanged = true;
                        TabRefreshHelper.refreshHistoryTab();
                    }
                    if (MyApp.app.deleteBookmarkEntry(getActivity(), path)) {
                        bookmarkChanged = true;
                        TabRefreshHelper.refreshBookmarkTab();
                    }
                    if (getTab() == MenuTab.MENU_TAB_HISTORY) {
                        if (MyApp.app.removeHistory(getActivity(), path, false)) {
                            historyChanged = true;
                            TabRefreshHelper.refreshHistoryTab();
                        }
                    } else if (getTab() == MenuTab.MENU_TAB_FAVOR) {
                        if (MyApp.app.removeFavorite(getActivity(), path, fileRecord.isFile(), false)) {
                            favorChanged = true;
                            TabRefreshHelper.refreshFavorTab();
                        }
                    } else if (getTab() == MenuTab.MENU_TAB_BOOKMARK && MyApp.app.removeBookmark(getActivity(), path, false)) {
                        bookmarkChanged = true;
                        TabRefreshHelper.refreshBookmarkTab();
                    }
                } catch (Exception e) {
                }
            }
            if (historyChanged) {
                MyApp.app.saveHistory(getActivity());
            }
            if (favorChanged) {
                MyApp.app.saveFavorites(getActivity());
            }
            if (bookmarkChanged) {
                MyApp.app.saveBookmarks(getActivity());
            }
            if (getAdapter() != null) {
                getAdapter().removeDeleted();
            }
            MessageDispatcher.showResource(getActivity().getApplicationContext(), LogFilter.SYSTEM, R.string.msg_item_delete_final);
        } catch (Exception e2) {
        }
    }

    private void onSearchClick(View view) {
        performSearch();
    }

    /**
     * Handles CODE_FILELIST_UPDATE. Each posted path is trimmed; paths already seen this run and
     * paths that don't parse are skipped. New records are appended to the cache file, added to the
     * adapter in one batch and then refreshed row by row. Example: [" /x/a.zip", "/x/a.zip",
     * "/x/b.zip"] adds two records.
     */
    private void addFoundItems(List list) {
        try {
            showStatusText(getActivity());
            if (list != null && !list.isEmpty()) {
                getAdapter().setAutoScroll(true);
                List arrayList = new ArrayList();
                for (int i = 0; i < list.size(); i++) {
                    String trim = ((String) list.get(i)).trim();
                    if (!this.seenPaths.containsKey(trim)) {
                        this.seenPaths.putBool(trim, true);
                        FileRecord record = FileRecord.parse(trim);
                        if (record != null) {
                            arrayList.add(record);
                        }
                    }
                }
                if (!arrayList.isEmpty()) {
                    appendToCache(arrayList);
                    getAdapter().getCount();
                    try {
                        // BaseDialog2's open-dialog count is set to 100 for this batch and set back to the
                        // saved value after the rows are refreshed.
                        int limit = BaseDialog2.getOpenCount();
                        BaseDialog2.setOpenCount(100);
                        // incrementUpdate and decrementUpdate bracket the adds so they land as one
                        // batch; each path is then refreshed by updateItem.
                        getAdapter().incrementUpdate();
                        for (FileRecord record : (List<FileRecord>) arrayList) {
                            try {
                                getAdapter().addItem(record);
                            } catch (Exception e2) {
                            }
                        }
                        getAdapter().decrementUpdate();
                        for (FileRecord record : (List<FileRecord>) arrayList) {
                            try {
                                getAdapter().updateItem(record.toString());
                            } catch (Exception e3) {
                            }
                        }
                        BaseDialog2.setOpenCount(limit);
                    } catch (Exception e4) {
                    }
                    Jp2Decoder currentFinder = this.finder;
                    // Stops the search when there is no finder, or when the cap is positive and
                    // reached, for example a count of 1000 with a limit of 1000.
                    if (currentFinder == null || (currentFinder.getLimit() > 0 && getAdapter().getCount() >= this.finder.getLimit())) {
                        Jp2Decoder.stopAll();
                    }
                }
            }
        } catch (Exception e5) {
        }
    }

    /**
     * The search fires once, when the key is
     * released. The key is consumed even if the click throws.
     */
    private static boolean onEnterKey(View.OnClickListener onClickListener, View view, int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            try {
                onClickListener.onClick(view);
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    /**
     * Asks before deleting the records. Names are collected until three non-empty ones are found,
     * then "..." is added, so a, b, c show as [a, b, c, ...] while a, b show as [a, b]. With a
     * fixed FIND tab, the title is the find title ⇒ the remove title, with the remove message. A
     * null or empty list, or one with no names, opens no dialog.
     */
    private void showDeleteDialog(List list) {
        String str;
        int i;
        int i2;
        if (list != null && !list.isEmpty()) {
            ArrayList arrayList = new ArrayList();
            Iterator it = list.iterator();
            while (true) {
                if (it.hasNext()) {
                    FileRecord fileRecord = (FileRecord) it.next();
                    if (fileRecord != null) {
                        String name = fileRecord.getName(true);
                        if (name != null && !name.isEmpty()) {
                            arrayList.add(name);
                            // The list is printed with ArrayList.toString, giving the bracketed,
                            // comma-separated form.
                            if (arrayList.size() >= 3) {
                                arrayList.add("...");
                                break;
                            }
                        }
                    }
                } else {
                    break;
                }
            }
            if (!arrayList.isEmpty()) {
                AppUtils.hideKeyboard(getActivity());
                MenuTab tab2 = getTab();
                if (tab2 == MenuTab.MENU_TAB_FILE) {
                    i2 = R.string.menu_file_del;
                    i = R.string.msg_file_del;
                } else {
                    i2 = R.string.msg_file_title_del_remove;
                    i = R.string.msg_file_del_remove;
                }
                switch (tab2) {
                    case MENU_TAB_HISTORY:
                        str = AppUtils.getStringRes(getActivity(), R.string.title_history);
                        break;
                    case MENU_TAB_FAVOR:
                        str = AppUtils.getStringRes(getActivity(), R.string.title_favor);
                        break;
                    case MENU_TAB_BOOKMARK:
                        str = AppUtils.getStringRes(getActivity(), R.string.title_bookmark);
                        break;
                    case MENU_TAB_FIND:
                        str = AppUtils.getStringRes(getActivity(), R.string.title_find);
                        break;
                    default:
                        str = AppUtils.getStringRes(getActivity(), R.string.title_file);
                        break;
                }
                String str2 = "[" + str + "] \u21d2 " + AppUtils.getStringRes(getActivity(), i2);
                String str3 = (arrayList + "\n\n") + AppUtils.getStringRes(getActivity(), i);
                AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getActivity());
                builder.setTitle(str2).setMessage(str3).setPositiveButton(AppUtils.getStringRes(getActivity(), R.string.title_yes), (dialogInterface, i3) -> {
                    onDeleteDialogOk(list, dialogInterface, i3);
                }).setNegativeButton(AppUtils.getStringRes(getActivity(), R.string.title_no), null);

                ThemeUtils.showDialog(getActivity(), builder);
            }
        }
    }

    /**
     * Toggles the help panel each time cmdHistory is pressed.
     */
    private void onFileButtonClick(View view) {
        try {
            View findViewById = getRootView().findViewById(R.id.help_panel);
            if (AppUtils.isVisible(findViewById)) {
                AppUtils.hide(findViewById);
            } else {
                AppUtils.show(findViewById);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the view-mode choices under the text view; the picked index goes to ListChoiceCallback
     * along with the view and the list.
     */
    private void showSortMenu(TextView textView, List list, View view) {
        try {
            AppUtils.showListMenu(textView, list, (index, listViewMenu) -> new ListChoiceCallback(this, textView, list).onItemSelected(index));
        } catch (Exception e) {
        }
    }

    /**
     * Opens the find-condition dialog; closing it redraws the cmdSubCondition label.
     */
    private void showFilterDialog(View view) {
        try {
            new ChoiceDialog3(getActivity(), () -> {
                FindPanel.this.updateHintText();
            }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Flips between the result panel and the past-words panel according to which one is showing
     * now.
     */
    private void togglePanelVisibility(View view) {
        if (AppUtils.isVisible(getSecondaryPanel())) {
            updateSummaryPanel();
        } else {
            swapPanelVisibility();
        }
    }

    /**
     * cmdAddHistory: clear the results, after confirmation.
     */
    private void onHistoryClick(View view) {
        confirmClearQuery(getActivity());
    }

    /**
     * cmdAddFavor: go back to the result panel.
     */
    private void onFavorClick(View view) {
        refreshPanels(getActivity());
    }

    /**
     * cmdAddBook: clear the stored search words, after confirmation.
     */
    private void onBookmarkClick(View view) {
        confirmClearFound(getActivity());
    }

    private static void noopDialogClick(DialogInterface dialogInterface, int i) {
    }

    /**
     * Empties the past-words list and saves the empty word set.
     */
    private void onClearCacheConfirm(DialogInterface dialogInterface, int i) {
        this.fastScroller.clear();
        this.foundItems.clear();
        MyApp.app.saveFindWords(getActivity(), this.foundItems);
    }

    private static void noopClick(DialogInterface dialogInterface, int i) {
    }

    /**
     * Clears only the adapter rows and the status text; the cache file on disk is kept.
     */
    private void onClearQueryConfirmed(AppCompatActivity appCompatActivity, DialogInterface dialogInterface, int i) {
        getAdapter().clear();
        AppUtils.setText(this.statusText, "");
        MessageDispatcher.showResourceMessage(appCompatActivity.getApplicationContext(), LogFilter.NORMAL, R.string.msg_clear_over, false);
    }

    /**
     * Recent search words, kept as map keys with the value "1". They are saved with saveFindWords
     * and reloaded by refreshThemeAppearance, which rebuilds fastScroller from the keys.
     */
    private AttributeMap foundItems = new AttributeMap();

    /**
     * Reloads another tab's list through the tab manager; a request for the FIND tab itself is
     * skipped.
     */
    protected void notifyTabChanged(MenuTab menuTab, RefreshMode refreshMode) {
        try {
            if (menuTab != MenuTab.MENU_TAB_FIND) {
                TabRefreshHelper.tabManager.getTab(menuTab.getIndex()).refresh(refreshMode);
            }
        } catch (Exception e) {
        }
    }

    /**
     * History-button handler. z true (the row shows as in history) removes the record; false adds
     * it. Row i is then selected again.
     */
    private void onFileAction(boolean z, FileRecord fileRecord, FileListView fileListView, int i, View view) {
        if (z) {
            deleteHistory(fileRecord.toString());
        } else {
            addHistory(fileRecord.toString());
        }
        fileListView.selectIndex(i);
    }

    /**
     * Favorite-button handler. Asks setFavorite for the opposite of the shown state z3; z2 is
     * whether the record is a file.
     */
    private void onBookmarkAction(FileRecord record, boolean z2, boolean z3, FileListView fileListView, int i, View view) {
        setFavorite(record.toString(), z2, !z3);
        fileListView.selectIndex(i);
    }

    /**
     * Found once in content_panel and cached. Null while there is no content view or the lookup
     * throws.
     */
    public View getPathBar() {
        try {
            if (this.pathBar == null) {
                View contentView2 = getContentView();
                if (contentView2 == null) {
                    return null;
                }
                this.pathBar = contentView2.findViewById(R.id.path_bar);
            }
            return this.pathBar;
        } catch (Exception e) {
            return null;
        }
    }

    public FileListView getAdapter() {
        return this.adapter;
    }

    /**
     * Created once and reused. Each preloaded path is posted as CODE_FILELIST_UPDATE_ITEM with the
     * path under "file", which handleMessage passes to updateItem.
     */
    protected BookPreloader.PreloadCallback getThumbnailListener() {
        if (this.thumbnailListener != null) {
            return this.thumbnailListener;
        }
        this.thumbnailListener = new BookPreloader.PreloadCallback() {
            @Override
            public void onPreloaded(Context context, String str) {
                try {
                    sendMessage(MessageCode.CODE_FILELIST_UPDATE_ITEM, new String[]{"file", str});
                } catch (Exception e) {
                }
            }

            @Override
            public void onFinished(Context context) {
            }
        };
        return this.thumbnailListener;
    }

    public MenuTab getTab() {
        return tab;
    }

    /**
     * Found once in the path bar, cached and set to one line; null if the path bar is missing.
     */
    public EzPathTextView getPathTextView() {
        try {
            if (this.pathText == null) {
                this.pathText = (EzPathTextView) getPathBar().findViewById(R.id.path_text);
                this.pathText.setMultiLine(false);
            }
            return this.pathText;
        } catch (Exception e) {
            return null;
        }
    }

    public AppCompatActivity getActivity() {
        return host.getActivity();
    }

    /**
     * Binds the panel to its root view, and the order matters. rootView is stored first, since
     * every getter resolves views from it. The adapter is built before the past-words list, and
     * clearSearchDetails creates the handler last. cmdClearFile is hidden but still gets the
     * panel-reset handler.
     */
    public void bindView(ViewGroup rootView2, ThemeInfo themeInfo) {
        try {
            this.rootView = rootView2;
            this.callback = themeInfo;
            try {
                this.hintView = getPathBar().findViewById(R.id.search_hint);
                this.statusText = (EzSimpleTextView) getPathBar().findViewById(R.id.page_info);
                AppUtils.setText(this.statusText, "");
            } catch (Exception e) {
            }
            ImageButton imageButton = getRootView().findViewById(R.id.cmdClearFile);
            if (imageButton != null) {
                AppUtils.hide(imageButton);
                imageButton.setOnClickListener((v) -> {
                    showPanelResetConfirm(rootView2, v);
                });
            }
            updateFooterVisibility();
            onInitViews();
            setupFileList();
            setupToggleButton();
            onBindEmpty();
            setupFavorList(true);
            clearSearchDetails();
            BaseDialog2.applyTheme(getActivity(), getRootView(), this.callback);
        } catch (Exception e2) {
        }
    }

    protected void setupToggleButton() {
        try {
            View findViewById = getPathBar().findViewById(R.id.cmdToggleHeader);
            if (findViewById != null) {
                updateFlatViewButton(flatView);
                findViewById.setOnClickListener((v) -> toggleFlatView(v));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the cache written by saveSearchCache and appendToCache. The mode line sets the row
     * details, and the remaining lines are parsed into records, skipping any that don't parse.
     * Returns null when the file is missing or empty, holds no valid record, or reading throws; on
     * success the saved query is restored too.
     */
    public List loadFoundFiles(Context context) {
        List lines = FileUtils.readLines(context, getSearchPath(), TextEncoding.ttUTF8);
        if (lines != null) {
            try {
                if (!lines.isEmpty()) {
                    List arrayList = new ArrayList();
                    // first line holds the find mode: "0" for file-name search
                    boolean z = !((String) lines.get(0)).equals("0");
                    getAdapter().setShowDetails(z);
                    getAdapter().setShowPath(z);
                    lines.remove(0);
                    for (String line : (List<String>) lines) {
                        FileRecord record = FileRecord.parse(line);
                        if (record == null) {
                            continue;
                        }
                        arrayList.add(record);
                    }
                    if (!arrayList.isEmpty()) {
                        loadSearchWord();
                        return arrayList;
                    }
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Puts the query saved in the .find_word file back into the box and shows the results; a
     * missing or empty word changes nothing.
     */
    public void loadSearchWord() {
        try {
            String str = getSearchPath() + ".find_word";
            String word = FileUtils.readText(getActivity(), str, TextEncoding.ttUTF8);
            if (word != null && !word.isEmpty()) {
                AppUtils.setText(getSearchEditText(), word);
                updateSummaryPanel();
                this.searchText = word;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Updates the cached results after a rename. Each file record whose path equals str, ignoring
     * case, gets str2 inserted at index 0, its cached data renamed and its adapter row replaced.
     * Only when something matched is the cache rewritten (mode line, then every record) and the
     * adapter notified. Returns whether anything matched.
     */
    public boolean renameFoundFile(Context context, String str, String str2) {
        List lines = FileUtils.readLines(context, getSearchPath(), TextEncoding.ttUTF8);
        try {
            List arrayList = new ArrayList();
            Iterator iterator = lines.iterator();
            boolean z = false;
            while (iterator.hasNext()) {
                FileRecord record = FileRecord.parse((String) iterator.next());
                if (record == null) {
                    continue;
                }
                if (record.isFile() && record.getPath().equalsIgnoreCase(str)) {
                    record.insertPath(0, str2);
                    FileUtils.renameCache(context, str, str2);
                    int index = getAdapter().indexOfPath(str);
                    if (index >= 0) {
                        getAdapter().replaceFileAt(index, record);
                    }
                    z = true;
                }
                arrayList.add(record);
            }
            if (z) {
                removeCachedFile();
                saveSearchCache();
                appendToCache(arrayList);
                getAdapter().notifyChanged();
            }
            return z;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts a fresh cache file holding only the mode line: "0" for the FILENAME condition, "1"
     * otherwise, then byte 10, a newline.
     */
    public void saveSearchCache() {
        removeCachedFile();
        try (FileOutputStream fileOutputStream = new FileOutputStream(getSearchPath(), false)) {
            fileOutputStream.write((MyApp.app.getFindCondition() == TitleMode.FILENAME ? "0" : "1").getBytes());
            fileOutputStream.write(10);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the result list, themes left_panel, and wires cmdAddHistory to clear the results.
     */
    public void setupFileList() {
        try {
            setupAdapter();
            BaseDialog2.applyTheme(getActivity(), (ViewGroup) getRootView().findViewById(R.id.left_panel), this.callback);
            AppUtils.setBackgroundColor(this.fileRecycler, 0);
            View findViewById = getRootView().findViewById(R.id.cmdAddHistory);
            if (findViewById != null) {
                findViewById.setOnClickListener((v) -> onHistoryClick(v));
            }
            AppUtils.setTooltip(findViewById, R.string.btn_menu_clear);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the past-words list, themes right_panel, and wires cmdAddBook to clear the words and
     * cmdAddFavor to show the results.
     */
    public void setupFavorList(boolean visible) {
        try {
            setupSecondaryList(visible);
            BaseDialog2.applyTheme(getActivity(), (ViewGroup) getRootView().findViewById(R.id.right_panel), this.callback);
            AppUtils.setBackgroundColor(this.menuRecycler, 0);
            View findViewById = getRootView().findViewById(R.id.cmdAddBook);
            if (findViewById != null) {
                findViewById.setOnClickListener((v) -> onBookmarkClick(v));
            }
            AppUtils.setTooltip(findViewById, R.string.btn_menu_clear);
            View findViewById2 = getRootView().findViewById(R.id.cmdAddFavor);
            if (findViewById2 != null) {
                findViewById2.setOnClickListener((v) -> onFavorClick(v));
            }
            AppUtils.setTooltip(findViewById2, R.string.btn_menu_close);
        } catch (Exception e) {
        }
    }

    /**
     * The toggle button reflects the tree state, so it is given the negation of z; a missing path
     * bar or button does nothing.
     */
    public void updateFlatViewButton(boolean z) {
        try {
            View pathBar2 = getPathBar();
            if (pathBar2 == null) {
                return;
            }
            ImageButton imageButton = (ImageButton) pathBar2.findViewById(R.id.cmdToggleHeader);
            if (imageButton == null) {
                return;
            }
            ListBinder.setToggleState(imageButton, !z);
        } catch (Exception e) {
        }
    }

    /**
     * Creates the result FileListView on book_recyclerview with one ZipListAdapter using the
     * layout from setupRecyclerOptions. Its callback binds the row buttons, sends taps to
     * onItemClick and host.onPageEvent, and opens the item menu from the menu button, name, info
     * or thumbnail. Animations are off; the layout is VERT with details, paths and check boxes, no
     * header and columns -1. The grid is then sized from the current configuration.
     */
    public void setupAdapter() {
        try {
            this.fileList.clear();
            this.fileRecycler = (FastScrollRecyclerView) getRootView().findViewById(R.id.book_recyclerview);
            Configuration configuration = null;
            this.fileRecycler.setAnimation(null);
            this.fileRecycler.setItemAnimator(null);
            final int rowLayout = setupRecyclerOptions();
            this.adapter = new FileListView(getTab().getIndex(), null, this.fileRecycler, Collections.singletonList(new ZipListAdapter(rowLayout)), new TreeAdapter.AdapterCallback() {
                // Read-only nodes ignore the check button.
                private void onCheckToggle(TreeNode treeNode, View view) {
                    if (!treeNode.isReadOnly()) {
                        FindPanel.this.getAdapter().toggleCheck(treeNode);
                    }
                }

                private void onItemAction(ZipListAdapter.ZipItemHolder holder, FileRecord fileRecord, int index, TreeNode treeNode, View view) {
                    // Opens the item menu only while the row's menu button is visible, passing the
                    // node's editable flag.
                    try {
                        if (!AppUtils.isVisible(holder.getMenuButton())) {
                            return;
                        }
                        showItemMenu(FindPanel.this.getAdapter(), view, fileRecord.toString(), index, treeNode.isEditable());
                    } catch (Exception e) {
                    }
                }

                @Override
                public AppCompatActivity getActivity() {
                    return getActivityContext();
                }

                @Override
                public void onBind(RecyclerView.ViewHolder viewHolder, int index, TreeNode treeNode) {
                    if (viewHolder == null) {
                        return;
                    }
                    try {
                        ZipListAdapter.ZipItemHolder holder = (ZipListAdapter.ZipItemHolder) viewHolder;
                        ItemData itemData = (ItemData) treeNode.getData();
                        boolean dark = MyApp.app.isDarkTheme(getActivity());
                        try {
                            BaseDialog2.applyTheme(getActivity(), (ViewGroup) holder.getItemView(), FindPanel.this.callback);
                        } catch (Exception e) {
                        }
                        FileRecord record = new FileRecord(itemData.source);
                        try {
                            if (holder.getCheckButton() != null) {
                                AppUtils.applyTint(holder.getCheckButton(), dark);
                                holder.getCheckButton().setOnClickListener((v) -> onCheckToggle(treeNode, v));
                            }
                            View.OnClickListener onClickListener = (v) -> onItemAction(holder, record, index, treeNode, v);
                            if (holder.getMenuButton() != null) {
                                AppUtils.applyTint(holder.getMenuButton(), dark);
                                holder.getMenuButton().setOnClickListener(onClickListener);
                            }
                            if (holder.getNameText() != null) {
                                holder.getNameText().setOnClickListener(onClickListener);
                            }
                            if (holder.getInfoText() != null) {
                                holder.getInfoText().setOnClickListener(onClickListener);
                            }
                            View thumbView = holder.getThumbnailImage();
                            if (thumbView != null) {
                                thumbView.setOnClickListener(onClickListener);
                            }
                        } catch (Exception e2) {
                        }
                        boolean editable = treeNode.isEditable();
                        boolean isFile = record.isFile();
                        String searchWord = FindPanel.this.getSearchWord();
                        ListBinder.bindItem(record.toString(), getActivity(), true, holder, FindPanel.this.getAdapter(), index, editable, record, searchWord);
                        AppUtils.setVisible(holder.getTagText(), true);
                        boolean canShowBadge = canShowBadge(editable, isFile);
                        // canShowBadge decides whether the quick action bar appears; the first
                        // argument, false, skips the separate read-record lookup in bindItemView.
                        bindItemView(false, canShowBadge, getActivity(), holder, index, record, record.isFile());
                    } catch (Exception e3) {
                    }
                }

                @Override
                public void onRefresh() {
                    super.onRefresh();
                    try {
                        MyApp.app.refreshFileViews(getActivity(), null, null, true);
                    } catch (Exception e) {
                    }
                }

                @Override
                public boolean onClick(View view, TreeNode treeNode, RecyclerView.ViewHolder viewHolder) {
                    FileRecord fileRecord;
                    boolean handled;
                    FileBrowserBase.HostCallbacks currentHost;
                    try {
                        fileRecord = ((ItemData) treeNode.getData()).source;
                        FindPanel.this.selectedPath = fileRecord.toString();
                        int position = viewHolder.getAdapterPosition();
                        handled = FindPanel.this.onItemClick(FindPanel.this.getAdapter(), view, position, fileRecord.toString(), !treeNode.isReadOnly());
                        currentHost = host;
                    } catch (Exception e4) {
                        return false;
                    }
                    if (currentHost != null) {
                        try {
                            host.onPageEvent(fileRecord.isFile(), fileRecord.toString());
                        } catch (Exception e) {
                        }
                    }
                    return handled;
                }
            });
            this.adapter.applyLayoutType(this.layoutMode, true);
            this.adapter.setShowDetails(true);
            this.adapter.setShowPath(true);
            this.adapter.setTheme(ThemeUtils.getThemeName());
            this.adapter.setMode(getTab().getIndex());
            this.adapter.setShowHeader(false);
            this.adapter.setShowCheck(true);
            this.adapter.setColumns(-1);
            try {
                configuration = getActivity().getResources().getConfiguration();
            } catch (Exception e) {
            }
            onConfigChanged(configuration);
        } catch (Exception e2) {
        }
    }

    /**
     * Colors the panel again, reloads the saved search words into the past-words list, discards a
     * cache file older than the app start, and rebuilds the results from the cache when its count
     * differs from the adapter's. With an empty query, the box gets focus and a WM_SHOW_KEYBOARD
     * message is posted.
     */
    public void refreshThemeAppearance() {
        try {
            updateColors();
            setupFavorList(true);
            if (!(this.foundItems = MyApp.app.loadFindWords(getActivity())).isEmpty()) {
                try {
                    this.fastScroller.clear();
                    this.fastScroller.beginUpdate();
                    for (int i = 0; i < this.foundItems.size(); i++) {
                        this.fastScroller.add(this.foundItems.keyAt(i));
                    }
                    this.fastScroller.notifyChanged();
                    this.fastScroller.endUpdate();
                } catch (Exception e) {
                }
                checkEmptyQuery();
            }
            HistoryListView historyList = this.fastScroller;
            if (historyList != null) {
                historyList.notifyChanged();
            }
            if (getAdapter() != null) {
                getAdapter().notifyChanged();
                deleteStaleCache();
                List list = loadFoundFiles(getActivity());
                if (list != null) {
                    this.selectedPaths.clear();
                    this.selectedPaths.addAll(AppUtils.toPathList(list));
                    // Example: 5 cached records with 0 rows shown clears the adapter and posts the
                    // 5 paths again; equal counts keep the current rows.
                    if (getAdapter().getCount() != list.size()) {
                        getAdapter().clear();
                        refreshFoundItems(false);
                        showSummary(getActivity(), list);
                        showStatusText(getRootView().getContext());
                    }
                } else {
                    getAdapter().clear();
                    getAdapter().notifyChanged();
                }
            }
            Editable text = getSearchEditText().getText();
            if (text == null || text.toString().isEmpty()) {
                getSearchEditText().requestFocus();
                AppUtils.sendFileMessageNow(this.handler, MessageCode.WM_SHOW_KEYBOARD.getCode());
            }
        } catch (Exception e) {
        }
    }

    public void onBindEmpty() {
    }

    /**
     * Builds the past-words list on find_recyclerview once; later calls return at once while both
     * the recycler and the list exist. A tap puts the word in the query box and runs
     * performSearch. A long press asks before removing the word from the list and from the saved
     * words.
     */
    public void setupSecondaryList(boolean searchMode) {
        try {
            if (this.menuRecycler != null && this.fastScroller != null) {
                return;
            }
            this.menuRecycler = (FastScrollRecyclerView) getRootView().findViewById(R.id.find_recyclerview);
            this.menuRecycler.setAnimation(null);
            this.menuRecycler.setItemAnimator(null);
            HistoryListView.Listener listener = new HistoryListView.Listener() {
                // Drops the word at index i from the list and the key str from foundItems, then
                // saves the word set.
                private void removeItem(int i, String str, DialogInterface dialogInterface, int i2) {
                    try {
                        fastScroller.getWords().removeAt(i);
                        foundItems.remove(str);
                        MyApp.app.saveFindWords(getHostActivity(), foundItems);
                    } catch (Exception e) {
                    }
                }

                private static void ignoreDialog(DialogInterface dialogInterface, int i) {
                }

                @Override
                public boolean onBindItem(HistoryListAdapter.ItemHolder itemHolder, int index) {
                    try {
                        AppUtils.setBackgroundRes(itemHolder.getTextView(), R.drawable.bg_magic_metallic);
                        itemHolder.getTextView().setTextColor(Color.parseColor(ThemeUtils.Drawables.textColor));
                        itemHolder.getTextView().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        AppUtils.setTooltip(itemHolder.getTextView(), R.string.title_removal);
                    } catch (Exception e) {
                    }
                    return true;
                }

                @Override
                public boolean onClick(View view, int index, String path) {
                    try {
                        Jp2Decoder.stopAll();
                        AppUtils.setText(getSearchEditText(), path);
                        updateSummaryPanel();
                        performSearch();
                    } catch (Exception e) {
                    }
                    return super.onClick(view, index, path);
                }

                @Override
                public boolean onLongClick(View view, int index, String path) {
                    try {
                        AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(getHostActivity()).setMessage(R.string.msg_find_removal).setPositiveButton(R.string.title_removal, (dialogInterface, i) -> {
                            removeItem(index, path, dialogInterface, i);
                        }).setNegativeButton(R.string.title_no, (dialogInterface, i) -> {
                            ignoreDialog(dialogInterface, i);
                        });
                        ThemeUtils.showDialog(getHostActivity(), builder);
                    } catch (Exception e) {
                    }
                    // Returns false after showing the dialog, so the long press isn't reported as
                    // handled.
                    return false;
                }

                @Override
                public boolean onSelect(View view, int index, String str) {
                    return super.onSelect(view, index, str);
                }

                public AppCompatActivity getHostActivity() {
                    return host.getActivity();
                }
            };
            HistoryListAdapter findListAdapter = new HistoryListAdapter(this.layoutRes, listener);
            this.fastScroller = new HistoryListView(getActivity(), this.menuRecycler, findListAdapter, listener);
            String background = AppUtils.getColorString(getActivity(), R.color.default_drawable);
            this.fastScroller.getView().setBackgroundColor(Color.parseColor(background));
            if (searchMode) {
                this.fastScroller.clear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs applyFileList on the UI thread.
     */
    protected void postToUi(final List list, final SortMode sortMode, final boolean z) {
        ThreadUtil.runOnUi(getActivity(), () -> {
            applyFileList(list, sortMode, z);
        });
    }

    protected void postFileList(List list, boolean z) {
        postToUi(list, SortMode.NONE, z);
    }

    /**
     * Returns AppUtils.isActivityClosed for the host activity; updateCurrentPath does nothing
     * while this is true.
     */
    public boolean isCacheAvailable() {
        return AppUtils.isActivityClosed(getActivity());
    }

    public void onConfigChanged(Configuration configuration) {
        if (getAdapter() != null) {
            if (configuration != null) {
                try {
                    getAdapter().updateGridLayout(getActivity());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * True only for an editable file row when the select mode is ALL or FILE and the layout is not
     * GRID. Example: select mode FILE with a vertical layout gives true; the same row in GRID
     * gives false.
     */
    public boolean canShowBadge(boolean z, boolean z2) {
        boolean z3 = false;
        if (!z) {
            return false;
        }
        if (!z2) {
            return false;
        }
        try {
            SelectMode selectMode = MyApp.app.getSelectMode();
            boolean z4;
            if (selectMode != SelectMode.NONE) {
                z4 = true;
                if (selectMode != SelectMode.ALL && (selectMode != SelectMode.FILE || !z2)) {
                    z4 = false;
                }
            } else {
                z4 = false;
            }
            if (getLayoutModeOf() != ListLayoutType.GRID) {
                z3 = z4;
            }
        } catch (Exception e) {
        }
        return z3;
    }

    public void setTab(MenuTab menuTab) {
    }

    /**
     * Restarts thumbnail preloading for the list, then lets ListBinder fill the adapter; tree mode
     * is set only when applyFiles reports success, and z is the flat flag.
     */
    protected void applyFileList(List list, SortMode sortMode, boolean z) {
        BookPreloader.clear();
        BookPreloader.start(getActivity(), list, getThumbnailListener());
        if (ListBinder.applyFiles(getActivity(), getAdapter(), list, sortMode)) {
            getAdapter().setTreeMode(!(z));
        }
    }

    protected void clearAdapterSearch() {
        try {
            getAdapter().clearItems(true);
        } catch (Exception e) {
        }
    }

    /**
     * Shows a scanned folder in the path bar and stores it as the adapter's query, which onFolder
     * compares against. A remote path whose normalized form starts with "/" is not shown.
     */
    public void updateCurrentPath(String path) {
        if (!isCacheAvailable()) {
            try {
                boolean isRemote = StorageHelper.isRemotePath(getActivity(), path);
                String canonicalPath = AppUtils.normalizePath(StorageHelper.trimPath(getActivity(), path));
                boolean restrictedPath = isRemote && canonicalPath.startsWith("/");
                if (!restrictedPath) {
                    getAdapter().query = canonicalPath;
                    String displayPath = AppUtils.normalizePath(StorageHelper.getDisplayPath(getActivity(), canonicalPath));
                    AppUtils.setText(getPathTextView(), displayPath);
                }
            } catch (Exception e) {
            }
        }
    }

    public void clearHelper() {
        helper.clear();
    }

    public void updateFooterVisibility() {
        AppUtils.setVisible(this.hintView, MyApp.app.isShowSearchHint());
    }

    /**
     * Refreshes the status line from the adapter's rows; if that throws, the text is emptied.
     */
    public void showStatusText(Context context) {
        try {
            if (this.statusText == null) {
                return;
            }
            ((Runnable) () -> {
                refreshSummary(context);
            }).run();
        } catch (Exception e) {
            AppUtils.setText(this.statusText, "");
        }
    }

    /**
     * Handles every message posted to this panel's handler, reading bundle keys "file", "data" and
     * "list" from a copy. Returns true for codes handled here, and the dispatcher's result for
     * other codes that don't start with MSG_. Returns false if anything throws.
     */
    public boolean handleMessage(Message message) {
        MessageCode messageCode;
        try {
            Message message2 = new Message();
            message2.copyFrom(message);
            messageCode = MessageCode.fromCode(message2.what);

            String s = "";
            String s2 = "";
            ArrayList<String> arrayList = null;
            try {
                if (message2.getData() != null) {
                    s = message2.getData().getString("file");
                    s2 = message2.getData().getString("data");
                    message2.getData().getString("action");
                    arrayList = message2.getData().getStringArrayList("list");
                }
            } catch (Exception e) {
            }

            // codes whose name contains "error" end the running search
            if (messageCode.name().toLowerCase().contains("error")) {
                try {
                    switch (messageCode) {
                        case MSG_CONNECT_ERROR:
                            MyApp.app.showConnectError(getActivity(), messageCode);
                            MyApp.app.closeConnection(getActivity());
                            break;
                        default:
                            break;
                    }
                    this.browseMode = true;
                    updateToolbarIcons();
                    updateCurrentPath("");
                    getAdapter().setTreeMode(!(this.flatView));
                    getAdapter().notifyChanged();
                } catch (Exception e) {
                }
                return true;
            }
            switch (messageCode) {
                case MSG_FILE_LIST_OK:
                    return true;
                case MSG_HIDE:
                    ToastHelper.hide();
                    return true;
                case MSG_WAIT_WORK:
                    MessageDispatcher.showResourceMessage(getActivity(), LogFilter.SYSTEM, R.string.msg_wait_work, true);
                    return true;
                case MSG_WAIT_CONNECT:
                    MessageDispatcher.showResource(getActivity(), LogFilter.SYSTEM, R.string.msg_wait_connect);
                    return true;
                case MSG_CONNECT_OK:
                    ToastHelper.hide();
                    return true;
                case MSG_FILE_DELETE_OK:
                    cleanupRemovedFiles();
                    return true;
                case WM_SHOW_KEYBOARD:
                    try {
                        AppUtils.showKeyboard(getActivity().getApplicationContext(), getSearchEditText());
                    } catch (Exception e) {
                    }
                    return true;
                case MSG_FIND_BEGIN:
                    updateCurrentPath(s);
                    BookPreloader.stop();
                    return true;
                case MSG_FIND_ADD:
                    // Refreshes rows already added by CODE_FILELIST_UPDATE, updates the status
                    // line and enforces the result cap.
                    if (arrayList == null) {
                        return true;
                    }
                    try {
                        getAdapter().setAutoScroll(true);
                        for (int i = 0; i < arrayList.size(); i++) {
                            getAdapter().updateItem(arrayList.get(i).trim());
                        }
                        showStatusText(getRootView().getContext());
                        if (this.finder == null || (this.finder.getLimit() > 0 && getAdapter().getCount() >= this.finder.getLimit())) {
                            Jp2Decoder.stopAll();
                        }
                    } catch (Exception e) {
                    }
                    return true;
                case MSG_FIND_UPDATE:
                    if (arrayList == null) {
                        return true;
                    }
                    try {
                        for (String str4 : arrayList) {
                            FileRecord.parse(str4);
                        }
                    } catch (Exception e) {
                    }
                    // The search continues while the cap is 0 or less or not yet reached;
                    // otherwise it is stopped.
                    if (this.finder != null && (this.finder.getLimit() <= 0 || getAdapter().getCount() < this.finder.getLimit())) {
                        return true;
                    }
                    Jp2Decoder.stopAll();
                    return true;
                case MSG_FIND_DONE:
                    try {
                        // Returns the panel to idle, hides the progress indicators, clears the
                        // scanned-folder path and posts CODE_FILELIST_UPDATE with no list.
                        // addFoundItems then only refreshes the status line.
                        this.browseMode = true;
                        MyApp.app.hideProgress();
                        MessageDispatcher.hideWaiting();
                        updateToolbarIcons();
                        updateCurrentPath("");
                        getAdapter().setTreeMode(!(this.flatView));
                        sendMessage(MessageCode.CODE_FILELIST_UPDATE);
                    } catch (Exception e) {
                    }
                    return true;
                case WM_FILELIST_UPDATE:
                    // Drops the path cache, redraws, refreshes the rows and scrolls to the top.
                    try {
                        if (getAdapter() != null) {
                            getAdapter().clearPathCache();
                            getAdapter().notifyChanged();
                            getAdapter().refreshItems();
                            getAdapter().scrollTo(0);
                        }
                    } catch (Exception e5) {
                    }
                    return true;
                case CODE_FILELIST_UPDATE:
                    try {
                        addFoundItems(arrayList);
                    } catch (Exception e) {
                    }
                    return true;
                case CODE_FILELIST_UPDATE_ITEM:
                    try {
                        if (getAdapter() != null && !s.isEmpty()) {
                            getAdapter().updateItem(s);
                        }
                    } catch (Exception e) {
                    }
                    return true;
                case WM_FILELIST_INVALIDATE:
                    try {
                        if (getAdapter() != null) {
                            getAdapter().refresh(true);
                        }
                    } catch (Exception e2) {
                    }
                    return true;
                case WM_SHOW_PATH_INFO:
                    try {
                        // Shows "file" as the status text, with "data" as its accel string.
                        AppUtils.setTextColorCompat(statusText, Color.parseColor(ThemeUtils.Drawables.textColor));
                        statusText.setAccelString(s2);
                        statusText.setAccelColor(statusText.getPaint().getColor());
                        statusText.setMultiLine(false);
                        AppUtils.setText(statusText, s);
                    } catch (Exception e4) {
                    }
                    return true;
                default:
                    // Other MSG_ codes are shown through showMessageCode with the last stored
                    // error code; everything else goes to MessageDispatcher.
                    if (messageCode.name().startsWith("MSG_")) {
                        MyApp.app.showMessageCode(getActivity(), messageCode, ErrorCodeHolder.get());
                        return true;
                    }
                    return MessageDispatcher.dispatchMessageCode(getRootView().getContext(), message2, messageCode);
            }
        } catch (Exception e7) {
            return false;
        }
    }

    /**
     * Summarizes the given list into the status line; a missing status view or a null list does
     * nothing, and an exception empties the text.
     */
    public void showSummary(Context context, java.util.List list) {
        try {
            if (statusText == null) {
                return;
            }
            if (list == null) {
                return;
            }
            Runnable runnable = () -> {
                updateSummary(list, context);
            };
            runnable.run();
        } catch (Exception e) {
            AppUtils.setText(statusText, "");
        }
    }

    public void removeCachedFile() {
        try {
            new File(getSearchPath()).delete();
        } catch (Exception e) {
        }
    }

    /**
     * Adds one record per line in append mode. The mode line must already be there, written by
     * saveSearchCache.
     */
    public void appendToCache(List list) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(getSearchPath(), true)) {
            for (FileRecord record : (List<FileRecord>) list) {
                fileOutputStream.write(record.toString().getBytes());
                fileOutputStream.write(10);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops thumbnail preloading. An empty str falls back to selectedPath, and for a path that
     * isn't remote, the file and thumbnail loaders of FileBrowser are cancelled.
     */
    public void resetFindSession(String str) {
        try {
            BookPreloader.stop();
            if (str == null || str.isEmpty()) {
                str = this.selectedPath;
            }
            String normalized = AppUtils.normalizePath(StorageHelper.trimPath(getActivity(), str));
            if (!StorageHelper.isRemotePath(getActivity(), normalized)) {
                FileBrowser.getInstance().getFileLoader().cancel();
                FileBrowser.getInstance().getThumbLoader().cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the cache file when its last-modified time is before actMain.startTime, so results
     * from an earlier app run are not restored.
     */
    public void deleteStaleCache() {
        try {
            File file = new File(getSearchPath());
            if (file.exists()) {
                if (file.lastModified() < actMain.startTime) {
                    file.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills a row's quick action bar when z2 is true and hides it otherwise. z4 is whether the
     * record is a file, and it enables the history button. Each button is fully opaque when its
     * state is on and at 0.35 alpha when off. History is on for a file found in history, favor for
     * a favorite, and read when the record or its history entry is marked read.
     */
    public void bindItemView(boolean z, boolean z2, Context context, ZipListAdapter.ZipItemHolder zipItemHolder, int i, FileRecord fileRecord, boolean z4) {
        try {
            MenuTab tab2 = getTab();
            FileListView adapter2 = getAdapter();
            View quickPanel = zipItemHolder.getActionBar();
            if (z2) {
                AppUtils.show(quickPanel);
                ImageButton historyButton = zipItemHolder.getHistoryButton();
                AppUtils.hide(zipItemHolder.getActionSpace());
                FileRecord historyRecord = MyApp.app.getHistoryRecord(context, fileRecord);
                boolean z5 = z4 && (tab2 == MenuTab.MENU_TAB_HISTORY || historyRecord != null);
                if (historyButton != null) {
                    AppUtils.show(historyButton);
                    AppUtils.applyTint(historyButton, MyApp.app.isDarkTheme(context));
                    AppUtils.setTooltip(historyButton, R.string.msg_item_book);
                    AppUtils.setEnabled(historyButton, z4);
                    if (z5) {
                        AppUtils.setAlpha(historyButton, 1.0f);
                    } else {
                        AppUtils.setAlpha(historyButton, 0.35f);
                    }
                    historyButton.setOnClickListener((v) -> onFileAction(z5, fileRecord, adapter2, i, v));
                }
                boolean z6 = tab2 == MenuTab.MENU_TAB_FAVOR || MyApp.app.isFavorite(context, fileRecord.toString());
                ImageButton favorButton = zipItemHolder.getFavorButton();
                if (favorButton != null) {
                    AppUtils.show(favorButton);
                    AppUtils.applyTint(favorButton, MyApp.app.isDarkTheme(context));
                    AppUtils.setTooltip(favorButton, R.string.menu_file_favor_add);
                    if (z6) {
                        AppUtils.setAlpha(favorButton, 1.0f);
                    } else {
                        AppUtils.setAlpha(favorButton, 0.35f);
                    }
                    favorButton.setOnClickListener((v) -> onBookmarkAction(fileRecord, z4, z6, adapter2, i, v));
                }
                ImageButton readButton = zipItemHolder.getReadButton();
                if (readButton != null) {
                    boolean readDone = fileRecord.isReadDone();
                    if (!readDone && z) {
                        historyRecord = MyApp.app.getReadRecord(context, fileRecord);
                    }
                    // Example: an unread record whose history entry is read shows as read; a
                    // record already marked read stays read.
                    boolean z7 = !readDone && historyRecord != null ? historyRecord.isReadDone() : readDone;
                    AppUtils.setVisible(readButton, fileRecord.isFile());
                    AppUtils.applyTint(readButton, MyApp.app.isDarkTheme(context));
                    AppUtils.setTooltip(readButton, R.string.menu_file_read);
                    if (!z) {
                        AppUtils.setEnabled(historyButton, z4);
                    }
                    if (z7) {
                        AppUtils.setAlpha(readButton, 1.0f);
                    } else {
                        AppUtils.setAlpha(readButton, 0.35f);
                    }
                    readButton.setOnClickListener((v) -> toggleReadState(fileRecord, z7, adapter2, i, v));
                }
            } else {
                AppUtils.hide(quickPanel);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites the .find_word file beside the cache with the query and a newline.
     */
    public void writeSearchWord(String str) {
        String str2 = getSearchPath() + ".find_word";
        try (FileOutputStream fileOutputStream = new FileOutputStream(str2, false)) {
            fileOutputStream.write(str.getBytes());
            fileOutputStream.write(10);
        } catch (Exception e) {
        }
    }

    /**
     * Cancels local loaders, then posts the cached paths to be listed with the current flat
     * setting; returns false only when an exception occurs.
     */
    public boolean refreshFoundItems(boolean flag) {
        try {
            resetFindSession("");
            postFileList(FileBrowser.parseEntries(selectedPaths), flatView);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private ViewGroup getSecondaryPanel() {
        try {
            return (ViewGroup) getRootView().findViewById(R.id.right_panel);
        } catch (Exception e) {
            return null;
        }
    }

    private ViewGroup getPrimaryPanel() {
        try {
            return (ViewGroup) getRootView().findViewById(R.id.left_panel);
        } catch (Exception e) {
            return null;
        }
    }

    public AppCompatActivity getActivityContext() {
        return getActivity();
    }

    public View getContentView() {
        View view = null;
        try {
            if (this.contentView == null) {
                View rootView2 = getRootView();
                if (rootView2 == null) {
                    return null;
                }
                this.contentView = rootView2.findViewById(R.id.content_panel);
            }
            view = this.contentView;
        } catch (Exception e) {
        }
        return view;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public ImageButton getSearchButton() {
        try {
            return (ImageButton) getRootView().findViewById(R.id.cmdSearch);
        } catch (Exception e) {
            return null;
        }
    }

    public ImageButton getSortButton() {
        try {
            return (ImageButton) getRootView().findViewById(R.id.cmdSortBook);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The results cache lives at this path under MyApp.app's cache path; the saved query sits
     * beside it with the .find_word suffix.
     */
    public String getSearchPath() {
        return MyApp.app.getCachePath("ezview.find.main.cache");
    }

    public EditText getSearchEditText() {
        try {
            return getEzEditText().getEditText();
        } catch (Exception e) {
            return null;
        }
    }

    public TEzEditText getEzEditText() {
        try {
            return (TEzEditText) getRootView().findViewById(R.id.find_edit);
        } catch (Exception e) {
            return null;
        }
    }

    public Jp2Decoder getFinder() {
        return this.finder;
    }

    public String getSearchWord() {
        return this.searchText;
    }

    public Handler getHandler() {
        return host.getHandler();
    }

    /**
     * Lets both recyclers change size with their content and returns the row layout for the result
     * list.
     */
    public int setupRecyclerOptions() {
        try {
            RecyclerView recyclerView = this.fileRecycler;
            if (recyclerView != null) {
                recyclerView.setHasFixedSize(false);
            }
            RecyclerView recyclerView2 = this.menuRecycler;
            if (recyclerView2 != null) {
                recyclerView2.setHasFixedSize(false);
            }
        } catch (Exception e) {
        }
        return R.layout.book_row_horz;
    }

    /** Redraws the panel's search hint (the dismiss callback's step after a rebind). */
    static void callUpdateHint(FindPanel panel) {
        panel.updateHintText();
    }


    /** Shows the search's state again (the summary of what was found). */
    public void refreshSearchState() {
        updateSummaryPanel();
    }
}
