package app.browser;

import app.settings.MainMenuPanel;

import app.text.AttributeMap;
import app.text.FileStore;

import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.SortOrder;
import app.files.StorageEntry;
import app.config.AppUtils;
import app.config.ContextUtils;
import app.config.StorageHelper;
import app.reader.settings.ButtonId;
import app.reader.settings.CopyMode;
import app.reader.settings.LogFilter;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.SortMode;
import app.reader.settings.TextSize;
import app.reader.settings.ViewMode;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.InputDialog2;
import com.alvario.easyview.dialog.SpinnerDialog2;
import com.alvario.easyview.recyclerview.CellInfo;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.MenuAdapter;
import com.alvario.ezlib.text.EzSimpleTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import chooser.DialogHost;
import chooser.FileChooserListener;
import download.PausableTaskQueue;
import app.viewer.BookPreloader;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.ThemeUtils;
import app.viewer.SystemBarUtils;
import app.viewer.ViewerDefaults;
import task.FileTask;

/**
 * Abstract base for the file-browser screen: header buttons, selection dialogs, favorites, and the
 * summary and messages shown for the current list.
 */
public abstract class FileBrowserBase {

  public final int[] favSortIds = {2131297596, 2131297598, 2131297594, 2131297592};
  public final int[] favFolderIds = {2131297595, 2131297597, 2131297593, 2131297591};
  public final int[] favorActionIds = {2131297573, 2131297575, 2131297572, 2131297571};
  protected final PausableTaskQueue loadQueue = new PausableTaskQueue();
  public boolean busy = false;
  public ViewMode viewMode;
  protected final FileStore selectionState = new FileStore();
  public String currentPath3 = "";
  protected boolean dirty = false;
  protected FavoriteFilter favoriteFilter = FavoriteFilter.favAll;
  protected com.alvario.easyview.recyclerview.ListLayoutType layoutMode = com.alvario.easyview.recyclerview.ListLayoutType.VERT;
  private ViewPager2 pager = null;
  private TabPagerAdapter adapter = null;
  private View containerView = null;
  private TextSize currentTab = ViewerDefaults.defaultViewMode;
  private BookPreloader.PreloadCallback preloadCallback = null;
  private String currentFolder = "";
  private String currentPath = null;
  private MainMenuPanel actionBar = null;
  protected EzSimpleTextView titleView = null;
  /**
   * Time of the last throttled message in milliseconds; 0 means none has been shown yet.
   */
  private long lastAccessTime = 0;

  private void showRecentMenu(View v) {
    try {
      List<String> t = new ArrayList<>();
      List<String> vs = new ArrayList<>();
      String p = getDefaultPath();
      boolean has = !p.isEmpty();

      // Only folder favorites are offered; file entries are skipped. The lists t and vs stay
      // parallel, so a dialog position indexes the same entry in both.
      for (FileRecord rc : (List<FileRecord>) MyApp.settings.getFavorites().getAll()) {
        if (rc.isFile()) continue;
        vs.add(rc.toString());
        t.add(AppUtils.getFileName(AppUtils.trimTrailingSlash(rc.getFirstSegment())));
        has = true;
      }
      // No dialog when there is neither a default path nor any folder favorite.
      if (!has) return;
      AttributeMap sassv = new AttributeMap();
      String f = String.format(Locale.getDefault(), "%c", (char) 1);
      // Key: lower-cased name, position and name, joined by the char 1 separator.
      for (int i = 0; i < t.size(); i++) {
        // The position makes every key distinct, so two favorites with the same name are both
        // kept.
        sassv.put(t.get(i).toLowerCase() + f + (i + 1) + f + t.get(i), vs.get(i));
      }
      t.clear();
      vs.clear();
      for (int i = 0; i < sassv.size(); i++) {
        String k = sassv.keyAt(i);
        String x = sassv.valueAt(i);
        int j = k.lastIndexOf(f);
        if (j > 0) {
          t.add(k.substring(j + 1));
          vs.add(x);
        }
      }
      // The default path is inserted after the rebuild so it stays at index 0 in both lists, ahead
      // of the favorites.
      if (!p.isEmpty()) {
        vs.add(0, p);
        t.add(0, "[" + AppUtils.getStringRes(getActivityContext(), 2131820789) + "]");
      }
      SystemBarUtils.showChoiceDialog(v, t, -1, new AppUtils.ItemSelectListener() {
        @Override
        public boolean onItemSelected(int position) {
          try {
            String x = vs.get(position);
            showToast(x);
          } catch (Exception ignored) {
          }
          return true;
        }
      });
    } catch (Exception ignored) {
    }
  }

  private void deleteSelected2(List<FileRecord> checkedPaths, DialogInterface dl, int which) {
    // Only file entries are purged; folder entries in the selection are left alone.
    for (FileRecord path : checkedPaths) {
      if (path.isFile()) MyApp.settings.purgeItem(getActivityContext(), path.getFirstSegment());
    }
    MessageDispatcher.showSystemResource(getActivityContext(), 2131821781);
    refreshList(null);
    dl.dismiss();
  }

  private void applySortOption(View v1, View v2, View v3, SortOrder so) {
    try {
      // Does nothing if the chosen order is already active. Otherwise it updates the icons, then
      // reloads the tab and reopens the root path.
      if (getListAdapter().sortOrder != so) {
        getListAdapter().sortOrder = so;
        updateNameSortIcons(v1, v2, v3);
        // The sort order is persisted only on the bookmark tab; on other tabs it lasts only as
        // long as the adapter.
        if (getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK) {
          MyApp.settings.setBookmarkSortOrder(getListAdapter().sortOrder);
          MyApp.settings.save(getActivityContext());
        }
        notifyTabUpdate(RefreshMode.RELOAD);
        openRootPath(false);
      }
    } catch (Exception ignored) {
    }
  }

  private static void dismissDialog2(DialogInterface dl, int which) {
    dl.dismiss();
  }

  private void addBookmarks(List<FileRecord> checkedPaths, DialogInterface dl, int which) {
    List<String> t = new ArrayList<String>();
    for (FileRecord rc : checkedPaths) {
      t.add(rc.toString());
    }
    SyncManager.enqueueQuiet(getActivityContext(), t, true);
    MessageDispatcher.showSystemResource(getActivityContext(), 2131821822);
    refreshList(null);
    dl.dismiss();
  }

  private void showRenameDialog() {
    try {
      // With nothing selected, no dialog is created.
      if (getItems().isEmpty()) return;
      SpinnerDialog2 t = new SpinnerDialog2(getActivityContext(), "", getItems(), new SpinnerDialog2.ChoiceListener() {

        @Override
        public void onCancelled(SpinnerDialog2 dialog) {
          refreshList(getRootView());
        }

        @Override
        public void onSelected(SpinnerDialog2 dialog, String path3) {
          try {
            MyApp.settings.onUserAction();
            refreshList(getRootView());
            MyApp.settings.getFavorites().assignGroup(getActivityContext(), //
                getItems(), path3, true);
            notifyTabUpdate(RefreshMode.RELOAD);
            AppUtils.sendFileMessageDelayed(getHandler(), MessageCode.WM_FILELIST_RELOAD.getCode(), 150L);
          } catch (Exception ignored) {
          }
        }
      });
      t.dismiss2();
    } catch (Exception ignored) {
    }
  }

  private void bindHeaderButtons(final View root, boolean bind) {
    if (root == null) return;
    try {
      View v = root.findViewById(2131296568);
      if (v != null) {
        try {
          // The toggle icon is shown upright when bind is true and turned 180 degrees otherwise.
          if (bind) v.setRotation(0);
          else v.setRotation(180);
        } catch (Exception ignored) {
        }
        AppUtils.setTooltipFromResource(v, 2131820719);

        v.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            toggleOption(v);
          }
        });
      }

      v = root.findViewById(2131296744);
      if (v != null) {
        AppUtils.setTooltipFromResource(v, 2131821003);
        v.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v1) {
            onClickUp(v1);
          }
        });
      }

      v = root.findViewById(2131296732);
      if (v != null) {
        AppUtils.setTooltipFromResource(v, 2131821002);
        v.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v2) {
            onClickDown(v2);
          }
        });
      }

      v = root.findViewById(2131296733);
      if (v != null) {
        final View layoutView = v;
        AppUtils.setTooltipFromResource(v, 2131820986);
        AppUtils.showView(v);
        v.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v5) {
            bindViewPair(layoutView, v5);
          }
        });
      }

      MenuAdapter.ItemActionListener actionListener = new MenuAdapter.ItemActionListener() {

        @Override
        public boolean onItemClick(View view, MenuAdapter.Section.ItemViewHolder holder, int pos, CellInfo cell) {
          try {
            ButtonId button = cell.getType();
            switch (button) {
              case MAIN_PAGE_MOVE:
                onToggleHeader(view);
                break;
              case MAIN_CHECKBOX:
                handleMenuClick(view);
                break;
              case MAIN_FILTER:
                showRenameDialog2(view);
                break;
              case MAIN_LIST_OPTION:
                showOptionsDialog(view);
                break;
              default:
                break;
            }
          } catch (Exception ignored) {
          }
          // The base handler still runs after the per-button action, so default click handling is
          // kept.
          return super.onItemClick(view, holder, pos, cell);
        }

        @Override
        public boolean onItemBound(MenuAdapter.Section.ItemViewHolder holder, int position, CellInfo item) {
          try {
            // Only while busy are the checkbox and filter cells hidden and the others shown; when
            // not busy, visibility is left as it is.
            if (busy) {
              if (item.getType() == ButtonId.MAIN_CHECKBOX || item.getType() == ButtonId.MAIN_FILTER) {
                AppUtils.hideView(holder.getContainer());
              } else {
                AppUtils.showView(holder.getContainer());
              }
            }
          } catch (Exception ignored) {
          }
          return super.onItemBound(holder, position, item);
        }
      };

      actionBar = new MainMenuPanel(actionListener);
      actionBar.showMenu(getActivityContext(), (ViewGroup) root);

      v = root.findViewById(2131296647);
      if (v != null) {
        AppUtils.setTooltipFromResource(v, 2131821913);
        v.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            onViewOptionClick(v);
          }
        });
      }
      if (busy) {
        AppUtils.hideView(v);
      }
    } catch (Exception ignored) {
    }
  }

  private static void dismissPrompt(DialogInterface dl, int which) {
    dl.dismiss();
  }

  private void showCopyOrMoveDialog(CopyMode mode) {
    try {
      // With nothing selected, no chooser is opened.
      if (getItems().isEmpty()) return;
      InputDialog2 t = new InputDialog2(getActivityContext(), //
          DialogHost.ffFolder, MyApp.settings.lastFolder, true, new FileChooserListener() {

            @Override
            public void onCancelled(DialogInterface dl) {
              refreshList(getRootView());
            }

            @Override
            public boolean onChosen(DialogInterface dl, String folder) {
              try {
                MyApp.settings.onUserAction();
                FileRecord rc = FileRecord.parse(folder);
                // A folder that does not parse, or is empty once the trailing slash is trimmed, is
                // rejected with false.
                if (rc == null) return false;
                folder = AppUtils.trimTrailingSlash(rc.getFirstSegment());
                if (folder.isEmpty()) return false;

                // Any mode other than COPY moves the files.
                if (mode == CopyMode.COPY) {
                  FileBrowser.getCache().copyFiles(getActivityContext(), getHandler(), new FileTask.CancelSignal() {
                    @Override
                    public boolean shouldRun() {
                      // Always true, so the copy is never cancelled through this signal.
                      return true;
                    }

                    @Override
                    public void onCopyDone(AppCompatActivity activity) {
                      MyApp.settings.onUserAction();
                      canSwipe();
                    }

                  }, folder, AppUtils.mapToKeys(getItems()));
                } else {
                  FileBrowser.getCache().moveFiles(getActivityContext(), getHandler(), new FileTask.CancelSignal() {
                    @Override
                    public boolean shouldRun() {
                      return true;
                    }

                    @Override
                    public void onMoveDone(AppCompatActivity activity) {
                      MyApp.settings.onUserAction();
                      canSwipe();
                    }
                  }, folder, AppUtils.mapToKeys(getItems()));
                }
                return true;
              } catch (Exception e) {
                return false;
              } finally {
                // Runs on every exit, including the rejected and failed cases, so the list is
                // always refreshed after a choice.
                refreshList(getRootView());
              }
            }
          });
      t.dismiss2();
    } catch (Exception ignored) {
    }
  }

  private void removeSelectedFiles(List<FileRecord> checkedPaths, DialogInterface dl, int which) {
    applyItems(checkedPaths);
    refreshList(null);
    dl.dismiss();
  }

  private void showConfirmDialog(List<FileRecord> checkedPaths) {
    // No dialog for a null or empty selection, or when no entry has a display name.
    if (null == checkedPaths || checkedPaths.isEmpty()) return;
    List<String> t = new ArrayList<>();
    for (FileRecord rc : checkedPaths) {
      if (rc == null) continue;
      String s = rc.getDisplayName(true);
      if (s == null || s.isEmpty()) continue;
      t.add(s);
      // At most three names are listed, then an ellipsis. Five named entries give "[a, b, c, …]"
      // through the list's toString.
      if (t.size() >= 3) {
        t.add("…");
        break;
      }
    }
    if (t.isEmpty()) return;

    AppUtils.clearCurrentFocus(getActivityContext());
    MenuTab tab = MenuTab.fromIndex(getTabIndex());
    int msg1 = 2131820959, msg2 = 2131820832;
    // The file tab uses one title and message pair. The bookmark tab and the remaining tabs each
    // get their own message.
    if (tab != MenuTab.MENU_TAB_FILE) {
      msg1 = 2131820963;
      msg2 = (tab == MenuTab.MENU_TAB_BOOKMARK) ? 2131820836 : 2131820835;
    }
    String s1 = "";
    switch (tab) {
      case MENU_TAB_HISTORY:
        s1 = AppUtils.getStringRes(getActivityContext(), 2131820998);
        break;
      case MENU_TAB_FAVOR:
        s1 = AppUtils.getStringRes(getActivityContext(), 2131820986);
        break;
      case MENU_TAB_BOOKMARK:
        s1 = AppUtils.getStringRes(getActivityContext(), 2131820983);
        break;
      case MENU_TAB_FIND:
        s1 = AppUtils.getStringRes(getActivityContext(), 2131821006);
        break;
      default:
        s1 = AppUtils.getStringRes(getActivityContext(), 2131820987);
        break;
    }
    s1 = "[" + s1 + "]" + " ⇒ " + AppUtils.getStringRes(getActivityContext(), msg1);

    String msg = t + "\n\n" + AppUtils.getStringRes(getActivityContext(), msg2);
    AlertDialog.Builder dlg = ThemeUtils.createDialogBuilder(getActivityContext());
    dlg.setTitle(s1).setMessage(msg).setPositiveButton(AppUtils.getStringRes(getActivityContext(), 2131820720), //
        (dl, v) -> onMoveConfirm(checkedPaths, dl, v)).setNegativeButton(AppUtils.getStringRes(getActivityContext(), 2131820715), null);
    ThemeUtils.showDialog(getActivityContext(), dlg);
  }

  private static void dismissConfirm(DialogInterface dl, int which) {
    dl.dismiss();
  }

  private void saveFileList(List<String> src) {
    // A null list writes an empty file list rather than skipping the write.
    if (null == src) src = new ArrayList<String>();
    FileUtils.writeLinesFile(MyApp.settings.getFileListPath(), src);
  }

  private boolean hasLoadedPage() {
    boolean loaded = false;
    try {
      // False when the top group is hidden, the adapter is missing, or any step throws.
      if (!AppUtils.isVisible(getTopGroup())) return false;
      if (null == getListAdapter()) return false;
      loaded = getListAdapter().isInitialized();
    } catch (Exception ignored) {
    }
    return loaded;
  }

  private void showThrottledMessage(Context context, String message) {
    // Shows at most one message per 1000 ms; calls inside the window are dropped, not queued.
    // After a message at time t, a call at t+800 is dropped and one at t+1200 is shown.
    if (this.lastAccessTime == 0 //
        || (System.currentTimeMillis() - this.lastAccessTime) > 1000) {
      this.lastAccessTime = System.currentTimeMillis();
      MessageDispatcher.showText(context, LogFilter.SYSTEM, message);
    }
  }

  private static boolean matchesAnyPrefix(List<String> prefixes, StorageEntry current) {
    // A null entry counts as a match, while a null or empty prefix list matches nothing.
    if (null == current) return true;
    if (null == prefixes) return false;
    if (prefixes.isEmpty()) return false;
    Context context = ContextUtils.getCurrentAppContext();
    // The path gets a trailing slash and both sides are compared in lower case. "/Sdcard/Books"
    // becomes "/sdcard/books/", which matches the prefix "/sdcard/books/" but not "/sdcard/book/".
    String t = AppUtils.withTrailingSlash(StorageHelper.resolvePath(context, current.getAbsolutePath2())).toLowerCase();
    for (String s : prefixes) {
      if (t.startsWith(s.toLowerCase())) {
        return true;
      }
    }
    return false;
  }

  private void scanAlbumFiles(Context context, Runnable where) {
    try {
      List<StorageEntry> list = new ArrayList<>();
      boolean gotFiles = scanStorageRoots(context, list, where);

      // The message, the saved list and the result are sent only when the scan found files.
      if (gotFiles) {
        String[] s = new String[] {//
            AppUtils.getStringRes(context, 2131822247)};
        AppUtils.sendFileMessageNow(getHandler(), MessageCode.WM_MSG_USER_MSG_DATA.getCode(), s);
        List<String> paths = AppUtils.mapToKeys(list);
        saveFileList(paths);

        Bundle args = new Bundle();
        args.putString("file_list_path", "");
        // The same paths written to the list file are also passed in the bundle, with an empty
        // file_list_path.
        args.putStringArrayList("file_list", (ArrayList<String>) paths);
        AppUtils.sendMessage(getHandler(), MessageCode.MSG_SCAN_ALBUM_OK.getCode(), args);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Static accessors let other classes in this package reach private members of a given instance.
   */
  static ViewPager2 getViewPager(FileBrowserBase fvBase) {
    return fvBase.pager;
  }

  private void loadFileList(List<FileRecord> checkedPaths, SortMode sortMode, boolean asc) {
    applySort(checkedPaths, sortMode, asc);
  }

  static void setFilterQuery(FileBrowserBase fvBase, String path) {
    fvBase.currentFolder = path;
  }

  // No-op popup menu callback.
  private static void onPopupMenuShown(PopupMenu menu) {
  }

  static boolean forwardItemClick(FileBrowserBase fvBase, FileListView fv, //
      View v, int pos, String path, boolean vrc) {
    return fvBase.openItemAsync(fv, v, pos, path, vrc);
  }

  // No-op popup menu callback.
  private static void onPopupMenuDismissed(PopupMenu menu) {
  }

  static boolean forwardItemLongPress(FileBrowserBase fvBase, FileListView fv, View v, String path, int pos, long id) {
    return fvBase.handleItemClick(fv, v, path, pos, id);
  }

  // No-op popup menu callback.
  private static void onPopupMenuItemsAdded(PopupMenu menu) {
  }

  static void forwardSelectionUpdate(FileBrowserBase fvBase, List<FileRecord> selectedPaths) {
    fvBase.applyListAction(selectedPaths);
  }

  private boolean isBookmarkOrFindTab() {
    return (getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK || getCurrentTab() == MenuTab.MENU_TAB_FIND);
  }

  // No-op popup menu callback.
  private static void onPopupMenuReset(PopupMenu menu) {
  }

  static void forwardNotice(FileBrowserBase fvBase, Context context, String fromMsg, String unpacked) {
    fvBase.runFileTask(context, fromMsg, unpacked);
  }

  private static boolean containsTag(String s, String token) {
    // The token must be a ';'-delimited list with semicolons at both ends, in lower case, since
    // only the extension is lower-cased. "a.ZIP" matches ";zip;rar;". An empty name or a missing
    // extension never matches.
    if (null == s || s.isEmpty()) return false;
    String ext = AppUtils.getExtension(s).toLowerCase();
    if (ext.isEmpty()) return false;
    return token.contains(";" + ext + ";");
  }

  private void showFileSummary(List<FileRecord> checkedPaths, boolean showFullPath, Context context) {
    try {
      int fileCnt = 0, folderCnt = 0, zipCnt = 0, imgCnt = 0, dfileCnt = 0, epubCnt = 0, pdfCnt = 0;
      long size = 0;
      for (FileRecord fRecord : checkedPaths) {
        // Non-file entries count only as folders and add nothing to the size.
        if (!fRecord.isFile()) {
          folderCnt++;
        } else {
          FileType type = null;
          // With showFullPath the type comes from all segments joined by "/", otherwise from the
          // first segment only.
          if (showFullPath) {
            type = FileType.fromPath(fRecord.joinSegmentsBy("/", true, false));
          } else {
            type = FileType.fromPath(fRecord.getFirstSegment());
          }
          fileCnt++;
          if (type == FileType.ZIP) zipCnt++;
          else if (type == FileType.IMAGE) imgCnt++;
          else if (type == FileType.EPUB) epubCnt++;
          else if (type == FileType.PDF) pdfCnt++;
          else dfileCnt++;
          size += fRecord.getOriginalSize();
        }
      }
      String s1 = "";
      String msg = AppUtils.getStringRes(context, 2131821064);
      s1 = String.format(Locale.getDefault(), msg, fileCnt);
      msg = AppUtils.getStringRes(context, 2131821065);
      String folders = String.format(Locale.getDefault(), msg, folderCnt);
      // Detail parts appear in a fixed order (other, image, epub, pdf, zip), and zero counts are
      // left out. Two images and one pdf give "N files (2 images, 1 pdf)" in the resource formats.
      if (fileCnt > 0) {
        String detail = "";
        if (dfileCnt > 0) {
          msg = AppUtils.getStringRes(context, 2131821068);
          detail += String.format(Locale.getDefault(), msg, dfileCnt);
        }
        if (imgCnt > 0) {
          if (!detail.isEmpty()) detail += ", ";
          msg = AppUtils.getStringRes(context, 2131821066);
          detail += String.format(Locale.getDefault(), msg, imgCnt);
        }
        if (epubCnt > 0) {
          if (!detail.isEmpty()) detail += ", ";
          msg = AppUtils.getStringRes(context, 2131821063);
          detail += String.format(Locale.getDefault(), msg, epubCnt);
        }
        if (pdfCnt > 0) {
          if (!detail.isEmpty()) detail += ", ";
          msg = AppUtils.getStringRes(context, 2131821067);
          detail += String.format(Locale.getDefault(), msg, pdfCnt);
        }
        if (zipCnt > 0) {
          if (!detail.isEmpty()) detail += ", ";
          msg = AppUtils.getStringRes(context, 2131821070);
          detail += String.format(Locale.getDefault(), msg, zipCnt);
        }
        s1 = s1 + " (" + detail + ")";
      }

      if (folderCnt > 0) {
        s1 = s1 + " / " + folders;
      }
      // The total size is shown only when files are present and showFullPath is false.
      if (fileCnt > 0 && !showFullPath) {
        msg = AppUtils.getStringRes(context, 2131821069);
        s1 = s1 + " / " + String.format(Locale.getDefault(), msg, (AppUtils.formatFileSize(size)));
      }
      scheduleRefresh(context, s1, "");
    } catch (Exception ignored) {
    }
  }

  static boolean hasLoadedPageOf(FileBrowserBase fvBase) {
    return fvBase.hasLoadedPage();
  }

  private void handleItemAction(FileListView fv, int pos, String path, FileRecord rc1, //
      boolean onlyClose, boolean fileOnly) {
    openItem(fv, pos, path, rc1, onlyClose, fileOnly);
  }

  static void forwardFavoriteAdd(FileBrowserBase fvBase, String sel, String folder, boolean justCheck) {
    fvBase.addFavoriteFile(sel, folder, justCheck);
  }

  /**
   * Sets the title text and colour, and the highlighted part of it.
   */
  private void setTitleAndAccel(String title, String accel) {
    try {
      AppUtils.setText(titleView, title);
      String s = ThemeUtils.themeColors.textColor;
      // If the colour string does not parse, the exception skips the colour and highlight, but the
      // title text is already set.
      int title_color = Color.parseColor(s);
      AppUtils.setTextColorCompat(titleView, title_color);
      if (accel == null || accel.isEmpty()) {
        titleView.setAccelString("");
      } else {
        titleView.setAccelString(accel);
        // The highlight takes the paint colour, which is the title colour that was just applied.
        titleView.setAccelColor(titleView.getPaint().getColor());
      }
    } catch (Exception ignored) {
    }
  }

  private void addFavoriteFile(String path, String remark, boolean rootPath) {
    try {
      FileRecord rc2 = FileRecord.parse(path);
      if (rc2 == null) return;
      // With rootPath set, the entry's parent folder is stored instead of the entry itself.
      if (rootPath) {
        // Use the parent folder instead of the entry itself.
        rc2 = FileRecord.parse(AppUtils.trimTrailingSlash(AppUtils.getParentPath(rc2.getFirstSegment())));
        if (rc2 == null) return;
      }
      // The stored favorite is always marked as a directory, even when the path named a file.
      rc2.setDirectory(true);
      rc2.setRemark(remark);
      path = rc2.toString();

      // The path is registered before it is added to favorites.
      MyApp.settings.registerPath(getActivityContext(), path, false, false);
      MyApp.settings.getFavorites().addItem(getActivityContext(), path, remark, true);
      MessageDispatcher.showResource(getActivityContext(), LogFilter.NORMAL, 2131821717);
      MenuTab tab = MenuTab.MENU_TAB_FAVOR;
      refreshTab(tab.getIndex(), RefreshMode.RELOAD);
      // The favor tab is always reloaded, but canSwipe runs only while that tab is the current
      // one.
      if (getCurrentTab() == tab) canSwipe();
    } catch (Exception ignored) {
    }
  }
}
