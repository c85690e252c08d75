package app.browser;

import app.config.AppUtils;
import app.config.ErrorCodeHolder;
import app.config.StorageHelper;
import download.PausableTaskQueue;
import download.ThreadUtil;
import app.files.FileRecord;
import app.files.FileUtils;
import app.files.SortOrder;
import app.files.StorageEntry;
import app.ftp.CacheManager;
import app.ftp.SelectionState;
import app.reader.settings.LogFilter;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.ScreenState;
import app.reader.settings.SortMode;
import app.reader.settings.TextSize;
import app.reader.settings.ViewMode;
import app.text.AttributeMap;
import app.text.FileStore;
import app.viewer.BookPreloader;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.PendingMessageHolder;
import app.viewer.TabRefreshHelper;
import app.viewer.ViewerDefaults;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ListLayoutType;
import com.alvario.easyview.recyclerview.SplitMode;
import com.alvario.easyview.recyclerview.ZipListAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ui.filelist.ListBinder;

public abstract class FileBrowserBase {
	/**
	 * The three id arrays are indexed by tabIndex, so tabIndex must be 0 to 3; anything else
	 * throws inside the lookups, whose catch turns it into a null view.
	 */
	public final int[] favSortIds = {
		R.id.item_sort_name,
		R.id.item_sort_date,
		R.id.item_sort_size,
		R.id.item_sort_perm
	};
	public final int[] favFolderIds = {
		R.id.item_folder_filter,
		R.id.item_folder_all,
		R.id.item_folder_file,
		R.id.item_folder_select
	};
	public final int[] favorActionIds = {
		R.id.favorite_panel_name,
		R.id.favorite_panel_date,
		R.id.favorite_panel_size,
		R.id.favorite_panel_perm
	};
	protected final PausableTaskQueue loadQueue = new PausableTaskQueue();
	protected final PausableTaskQueue backgroundQueue = new PausableTaskQueue();
	protected final PausableTaskQueue actionQueue = new PausableTaskQueue();
	private final List pendingPaths = new ArrayList();
	public boolean autoRefresh = true;
	public ViewMode previousMode;
	/**
	 * Both modes start as NONE, so hasFilter is false and the scan and load methods return false
	 * until previousMode is changed.
	 */
	public ViewMode currentMode = previousMode = ViewMode.NONE;
	public boolean editMode = false;
	public String currentPath2 = "";
	protected final FileStore selectionState = new FileStore();
	public String currentPath3 = "";
	protected FavoriteFilter favoriteFilter = FavoriteFilter.favAll;
	protected ListLayoutType layoutMode = ListLayoutType.VERT;
	private int tabIndex = 0;
	private TabPagerAdapter adapter = null;
	private FileListView listAdapter2 = null;
	private FastScrollRecyclerView recyclerView = null;
	private View rootView = null;
	private View contentView = null;
	private View favoritePanel = null;
	private View fabView = null;
	private View emptyView = null;
	private View footerView = null;
	private View containerView = null;
	private ViewGroup contentContainer = null;
	private ViewGroup bottomContainer = null;
	private TextSize currentTab = ViewerDefaults.defaultViewMode;
	private String currentPath = null;
	protected View anchorView = null;
	private long lastAccessTime = 0L;
	private final HostCallbacks callbacks;

	/**
	 * Returns false without touching any state while the activity is finishing; otherwise the
	 * result of openPath or openRootPath is returned.
	 */
	public boolean openTabPath(boolean reset, boolean reload) {
		if (this.isStorageBusy()) {
			return false;
		} else {
			MyApp.settings.clearNotice2();
			PendingMessageHolder.initLibrary(this.getActivityContext());

			boolean result;
			try {
				this.refreshList((View)null);
				this.clearListState();
				// Pending items are only replaced when no scroll is pending, so an outstanding
				// scroll target is not lost by a rebuild.
				if (!this.getListAdapter().isPendingScroll()) {
					this.getListAdapter().setPendingItems(reset, ListBinder.buildPathListWith(this.getActivityContext(), this.getListAdapter(), MyApp.settings.selectedPath));
				}

				PendingMessageHolder.setPendingMessage("");
				ListBinder.needsReload = true;
				if (this.getCurrentTab() == MenuTab.MENU_TAB_FILE) {
					String trimmed = StorageHelper.trimPath(this.getActivityContext(), MyApp.settings.selectedPath);
					RefreshMode mode = this.getTabMode();
					// An empty list is always reloaded
					if (mode != RefreshMode.RELOAD && this.getListAdapter().getItemCount() <= 0) {
						mode = RefreshMode.RELOAD;
					}

					// The cache entry is dropped only when both the mode is RELOAD and the caller
					// passed reload, so an empty list alone triggers a reopen but not an
					// invalidation.
					if (mode == RefreshMode.RELOAD && reload) {
						FileBrowser.getCache().invalidate(this.getActivityContext(), trimmed);
					}

					// In file selection mode the saved file list path is opened instead of the
					// selected folder.
					result = this.openPath(this.isFileSelectionMode() ? MyApp.settings.fileListPath : trimmed, false);
				} else {
					result = this.openRootPath(false);
				}
			} finally {
				// Runs on every exit, including a throw from openPath, so screenState is never
				// left at a non-NONE value by this method.
				MyApp.settings.screenState = ScreenState.NONE;
			}

			return result;
		}
	}

	protected void updateFavSortIcons(View sortNameView, View sortDateView, View sortPermView) {
		AppUtils.setSelectedState(sortNameView, this.favoriteFilter == FavoriteFilter.favAll);
		AppUtils.setSelectedState(sortDateView, this.favoriteFilter == FavoriteFilter.favFolder);
		AppUtils.setSelectedState(sortPermView, this.favoriteFilter == FavoriteFilter.favFile);
	}

	public void refreshSelectionViews() {
		try {
			this.bindHeaderButtons(this.getFirstRowView(), true);
			this.bindHeaderButtons(this.getSecondRowView(), false);
		} catch (Exception e) {
		}

	}

	protected void refreshTab(int tabIndex, RefreshMode mode) {
		try {
			TabPagerAdapter pager = this.adapter;
			// Without a pager this is a no-op; failures while notifying the page are ignored.
			if (pager == null) {
				return;
			}

			pager.findPage(tabIndex).notifyTabUpdate(mode);
		} catch (Exception e) {
		}

	}

	public void notifyTabUpdate(RefreshMode mode) {
		TabRefreshHelper.setReloadState(this.getCurrentTab(), mode);
	}

	public boolean hasFilter() {
		return this.previousMode != ViewMode.NONE;
	}

	public void postTabUpdate(RefreshMode mode, boolean force) {
		TabRefreshHelper.updateReloadState(this.getCurrentTab(), mode, force);
	}

	public boolean isFileSelectionMode() {
		// True only on the file tab when an adapter exists and reports itself as a file tab.
		return this.getCurrentTab() == MenuTab.MENU_TAB_FILE && this.getListAdapter() != null && this.getListAdapter().isFileTab();
	}

	public AppCompatActivity getHostActivity() {
		return this.getActivityContext();
	}

	public boolean loadFiles() {
		return this.loadFilesAndReset(false);
	}

	public ViewMode getDefaultFilter() {
		return ViewMode.NONE;
	}

	public boolean loadFilesAndReset(boolean clearThumbs) {
		try {
			this.updateLoadState();
			if (!this.hasFilter()) {
				return false;
			} else {
				// The saved album list file is deleted before the list is reloaded.
				FileUtils.deleteFile(this.getActivityContext(), MyApp.settings.getAlbumListPath());
				if (clearThumbs) {
					this.clearThumbnailCache();
				}

				this.currentMode = ViewMode.LIST;
				MyApp.settings.fileListPath = "";
				Context context = this.getActivityContext();
				List list = this.loadSavedFileList();
				if (list != null) {
					list = AppUtils.mapToKeys(list);
					Bundle payload = new Bundle();
					payload.putString("file_list_path", "");
					// The cast assumes mapToKeys returns an ArrayList; any other List type throws
					// here, and the outer catch then makes the method return false without sending
					// the scan message.
					payload.putStringArrayList("file_list", (ArrayList)list);
					AppUtils.sendMessage(this.getHandler(), MessageCode.MSG_SCAN_ALBUM_OK.getCode(), payload);
				} else {
					String message = AppUtils.getStringRes(context, R.string.no_file_in_folder_please_add_one_to_this);
					AppUtils.sendFileMessageNow(this.getHandler(), MessageCode.WM_MSG_USER_MSG.getCode(), new String[]{message});
					// The access time is reset to zero before the scan is queued, ahead of the
					// message that scan may show.
					this.lastAccessTime = 0L;
					final String displayMessage = message;
					Runnable displayMessage2 = () -> {
						this.showThrottledMessage(context, displayMessage);
					};
					Runnable r = () -> {
						this.scanAlbumFiles(context, displayMessage2);
					};
					this.actionQueue.enqueue(r);
				}

				// True means the load was dispatched, not that files were found; the empty-list
				// path also returns true.
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public View getContainerView() {
		try {
			if (this.containerView == null) {
				View rootView = this.getRootView();
				if (rootView == null) {
					return null;
				}

				this.containerView = rootView.findViewById(R.id.container_view);
			}

			return this.containerView;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isStorageBusy() {
		return AppUtils.isActivityFinishing(this.getActivityContext());
	}

	public boolean scanStorageRoots(Context context, List outResults, Runnable onProgress) {
		try {
			this.clearThumbnailCache();
			// The output list is cleared before the filter check, so a false return always leaves
			// it empty.
			outResults.clear();
			if (!this.hasFilter()) {
				return false;
			} else {
				List roots = new ArrayList();
				List ignoredNames = new ArrayList();
				String allowFile = MyApp.settings.getAlbumFolder();
				String ignoredfile = MyApp.settings.getAlbumFolderDeny();
				List albumPaths = FileUtils.readLines(context, allowFile);
				if (albumPaths != null && !albumPaths.isEmpty()) {
					roots.addAll(albumPaths);
				}

				// Folders to skip, compared in lower case with a trailing slash
				List ignoredPaths = FileUtils.readLines(context, ignoredfile);
				if (ignoredPaths != null && !ignoredPaths.isEmpty()) {
					for (String item : (List<String>)ignoredPaths) {
						String resolved = AppUtils.withTrailingSlash(StorageHelper.resolvePath(context, item)).toLowerCase();
						if (!ignoredNames.contains(resolved)) {
							ignoredNames.add(resolved);
						}
					}
				}

				// With no configured roots, the scan falls back to internal storage plus the
				// external SD root; the SD root is added only when non-empty, not "/", and
				// different from the internal one.
				if (roots.isEmpty()) {
					roots.add(AppUtils.trimTrailingSlash(StorageHelper.resolvePath(context, StorageHelper.getInternalRootPath(context))));
					String r = AppUtils.trimTrailingSlash(StorageHelper.resolvePath(context, StorageHelper.initExtSdRoot(context)));
					if (!r.isEmpty() && !r.equals("/") && !roots.contains(r)) {
						roots.add(r);
					}
				}

				List files = new ArrayList();
				for (String root : (List<String>)roots) {
					// A root that throws is skipped so one unreadable volume does not abort the
					// whole scan.
					try {
						StorageEntry entry = new StorageEntry(context, root);
						collectMatchingItems(context, files, ignoredNames, entry, onProgress);
					} catch (Exception e) {
					}
				}

				roots.clear();
				// Resolved paths are de-duplicated here in first-seen order, so results keep the
				// order of the roots they were found under.
				List seen = new ArrayList();
				for (StorageEntry f : (List<StorageEntry>)files) {
					try {
						FileRecord view = FileRecord.fromSource(context, f);
						if (view == null) {
							continue;
						}

						String s = StorageHelper.resolvePath(context, view.toString());
						if (!seen.contains(s)) {
							seen.add(s);
						}
					} catch (Exception e) {
					}
				}

				for (String s : (List<String>)seen) {
					try {
						FileRecord v = FileRecord.parse(s);
						if (v == null) {
							continue;
						}

						// Every result is marked as a directory regardless of what it was parsed
						// from.
						v.setDirectory(true);
						outResults.add(v);
					} catch (Exception e) {
					}
				}

				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public View getHeaderView() {
		try {
			// The header view is looked up once and cached; a later setTabIndex does not refresh
			// it, so the index must be set before the first call. A null container throws here and
			// yields null.
			if (this.anchorView == null) {
				View containerView = this.getContainerView();
				this.containerView = containerView;
				View tabContainer = containerView.findViewById(this.favorActionIds[this.getTabIndex()]);
				if (tabContainer == null) {
					return null;
				}

				this.anchorView = tabContainer.findViewById(R.id.item_filter_action);
			}

			return this.anchorView;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean hasTabCommand() {
		return TabRefreshHelper.getReloadState(this.getCurrentTab()) != RefreshMode.NONE;
	}

	public boolean applyFileMenuFilter(boolean flag) {
		if (this.getCurrentTab() == MenuTab.MENU_TAB_FILE && this.getListAdapter() != null) {
			return this.getListAdapter().updateGridState(flag);
		}

		return false;
	}

	public View getFavoritePanel() {
		try {
			if (this.favoritePanel == null) {
				View rootView = this.getRootView();
				if (rootView == null) {
					return null;
				}

				this.favoritePanel = rootView.findViewById(R.id.favor_panel);
			}

			return this.favoritePanel;
		} catch (Exception e) {
			return null;
		}
	}

	protected boolean matchesAnyPrefix(AttributeMap items, String path) {
		// Matching is a case-sensitive prefix test; an empty list never matches.
		if (items.isEmpty()) {
			return false;
		} else {
			for(int i = 0; i < items.size(); ++i) {
				if (path.startsWith(items.get(i))) {
					return true;
				}
			}

			return false;
		}
	}

	public void updateTabVisibility(boolean filterMode) {
		try {
			int i;
			for(i = 0; i < this.adapter.getCount(); ++i) {
				// The find tab always shows its content and hides the favorite panel, whatever
				// filterMode is.
				if (filterMode || i == MenuTab.MENU_TAB_FIND.getCode()) {
					AppUtils.showView(this.adapter.findPage(i).getContentView());
					AppUtils.hideView(this.adapter.findPage(i).getFavoritePanel());
				} else {
					AppUtils.hideView(this.adapter.findPage(i).getContentView());
					AppUtils.showView(this.adapter.findPage(i).getFavoritePanel());
				}
			}

			// If the adapter is null the loop throws first and this update is skipped.
			this.updateEmptyState();
		} catch (Exception e) {
		}

	}

	public View getContentView() {
		try {
			if (this.contentView == null) {
				View rootView = this.getRootView();
				if (rootView == null) {
					return null;
				}

				this.contentView = rootView.findViewById(R.id.item_view);
			}

			return this.contentView;
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isCurrentPathFavorite(String path) {
		try {
			// Always false outside edit mode.
			if (!this.editMode) {
				return false;
			} else {
				String currentFolder = this.getCurrentPath();
				if (currentFolder.isEmpty()) {
					return false;
				} else {
					FileRecord view = FileRecord.parse(path);
					if (view == null) {
						return false;
					} else {
						String comparePath = AppUtils.withTrailingSlash(view.getFirstSegment());
						StorageHelper.trimPath(this.getActivityContext(), comparePath);
						// Folders are compared case-insensitively, both sides ending in a slash.
						return currentFolder.equalsIgnoreCase(AppUtils.withTrailingSlash(view.getFirstSegment()));
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
	}

	protected void updateNameSortIcons(View sortNameView, View sortDateView, View sortPermView) {
		if (this.getListAdapter() != null) {
			AppUtils.setSelectedState(sortNameView, this.getListAdapter().sortOrder == SortOrder.NAME);
			AppUtils.setSelectedState(sortDateView, this.getListAdapter().sortOrder == SortOrder.MODIFY_DATE);
			AppUtils.setSelectedState(sortPermView, this.getListAdapter().sortOrder == SortOrder.READ_PER);
		}
	}

	public View getRootView() {
		return this.rootView;
	}

	public void setCurrentPath(String path) {
		try {
			// If normalization throws, the raw path is kept; a null path stays null and is stored
			// as is.
			path = MyApp.settings.getDictionaryStore().normalize(path);
		} catch (Exception e) {
		}

		if (path != null) {
			try {
				path = path.trim();
			} catch (Exception e) {
			}
		}

		this.currentPath = path;
	}

	public String getCurrentPath2() {
		return this.currentPath;
	}

	public void updateLockIcon(boolean isHomePage) {
		try {
			View tabView = this.getTabContentView();
			if (tabView == null) {
				return;
			}

			ImageView imageView = (ImageView)tabView.findViewById(R.id.item_image);
			if (imageView == null) {
				return;
			}

			ListBinder.setFolderIcon(imageView, !isHomePage);
			AppUtils.applyIconTint(imageView, MyApp.settings.isLightReader(this.getActivityContext()));
		} catch (Exception e) {
		}
	}

	protected CacheManager.CancelSignal createFileOpenListener() {
		CacheManager.CancelSignal onFileReadyListener = new CacheManager.CancelSignal() {
			@Override
			public boolean isEnabled() {
				// This listener always reports itself enabled.
				return true;
			}

			@Override
			public void onFileReady(AppCompatActivity activity2, String url, SelectionState items) {
				try {
					FileRecord view = FileRecord.parse(url);
					if (view == null) {
						return;
					}

					// Both branches send the same extras; only the message code differs, using the
					// stream variant when the first segment is a relative alias that is selected.
					if (StorageHelper.isRelativeAlias(activity2, view.getFirstSegment()) && SelectionState.isSelected(activity2, view.getFirstSegment())) {
						Bundle extras = new Bundle();
						AppUtils.putBundleInt(extras, "file_count_all", 1);
						AppUtils.putBundleInt(extras, "file_count", 1);
						// The error code is reset to success before each open message is sent.
						ErrorCodeHolder.setSuccess(0);
						AppUtils.putBundleString(extras, "file_name", url);
						AppUtils.putBundleString(extras, "file_dest", url);
						AppUtils.sendMessage(FileBrowserBase.this.getHandler(), MessageCode.MSG_FILE_OPEN_STREAM_DOWN_OK.getCode(), extras);
					} else {
						Bundle extras = new Bundle();
						AppUtils.putBundleInt(extras, "file_count_all", 1);
						AppUtils.putBundleInt(extras, "file_count", 1);
						ErrorCodeHolder.setSuccess(0);
						AppUtils.putBundleString(extras, "file_name", url);
						AppUtils.putBundleString(extras, "file_dest", url);
						AppUtils.sendMessage(FileBrowserBase.this.getHandler(), MessageCode.MSG_FILE_OPEN_DOWN_OK.getCode(), extras);
					}
				} catch (Exception e) {
				}

			}
		};
		return onFileReadyListener;
	}

	public void addFavorite(String path, String remark, boolean directory) {
		try {
			// An existing favorite is left as is, with no message and no tab refresh.
			if (MyApp.settings.isFavoritePath(this.getActivityContext(), path)) {
				return;
			}

			FileRecord view = FileRecord.parse(path);
			if (view == null) {
				return;
			}

			view.setIsFile(directory);
			view.setRemark(remark);
			path = view.toString();
			MyApp.settings.loadFiles(this.getActivityContext(), path, directory, false);
			MyApp.settings.getDictionaryStore().addEntry(this.getActivityContext(), path, remark, true);
			MessageDispatcher.showResource(this.getActivityContext(), LogFilter.NORMAL, R.string.msg_added_bookmark);
			this.refreshTab(MenuTab.MENU_TAB_FAVOR.getCode(), RefreshMode.RELOAD);
			// Swipe state is refreshed only when the favorites tab is the one showing.
			if (this.getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
				this.canSwipe();
			}
		} catch (Exception e) {
		}

	}

	public void setIconSize(TextSize textSize, boolean reload) {
		// The size is stored even when reload is false; it takes effect at the next adapter
		// rebuild.
		this.currentTab = textSize;
		if (reload) {
			if (this.listAdapter2 == null) {
				this.setupAdapter();
			} else {
				int listItemId = this.getItemLayoutId();
				ZipListAdapter itemZip = new ZipListAdapter(listItemId);
				this.listAdapter2.resetAdapter(Collections.singletonList(itemZip));
			}

		}
	}

	public TextSize getIconSize() {
		return this.currentTab;
	}

	protected void processScanResults(final List foundFiles, final SortMode sortMode, final boolean disableSorting) {
		BookPreloader.resetAll();
		BookPreloader.startPreload(this.getActivityContext(), foundFiles, this.getFileListListener());
		ThreadUtil.runOnUi(this.getActivityContext(), () -> {
			this.loadFileList(foundFiles, sortMode, disableSorting);
		});
		BookPreloader.resetAll();
	}

	public String getSubtitle() {
		return "";
	}

	public void removeFavorite(String path, boolean directory) {
		try {
			if (!MyApp.settings.isFavoritePath(this.getActivityContext(), path)) {
				return;
			}

			MyApp.settings.addFavorite(this.getActivityContext(), path, directory, true);
			MessageDispatcher.showResource(this.getActivityContext(), LogFilter.NORMAL, R.string.msg_removed_from_bookmark);
			this.refreshTab(MenuTab.MENU_TAB_FAVOR.getCode(), RefreshMode.RELOAD);
			if (this.getCurrentTab() == MenuTab.MENU_TAB_FAVOR) {
				this.canSwipe();
			}
		} catch (Exception e) {
		}

	}

	protected void processScanResultsNoFilter(List foundFiles, boolean disableSorting) {
		this.processScanResults(foundFiles, SortMode.NONE, disableSorting);
	}

	public Handler getHandler() {
		return this.callbacks.getHandler();
	}

	public void addToHistory(String path) {
		try {
			FileRecord view = FileRecord.parse(path);
			if (view == null) {
				return;
			}

			// An existing stored entry is preferred so its other fields are kept; only the
			// modification time is set to now.
			FileRecord target = MyApp.settings.findEntry(this.getActivityContext(), view);
			if (target != null) {
				view = target;
			}

			view.setModifiedAt(System.currentTimeMillis());
			MyApp.settings.getEntryStore().addEntry(this.getActivityContext(), view.toString(), true, true, true, true, true);
			MessageDispatcher.showResource(this.getActivityContext(), LogFilter.NORMAL, R.string.msg_added_history);
			this.refreshTab(MenuTab.MENU_TAB_HISTORY.getCode(), RefreshMode.RELOAD);
			if (this.getCurrentTab() == MenuTab.MENU_TAB_HISTORY) {
				this.canSwipe();
			}
		} catch (Exception e) {
		}

	}

	public void restoreViewState() {
		try {
			View rootView = this.getRootView();
			if (rootView == null) {
				return;
			}

			boolean flag = this.isBookmarkOrFindTab();
			AppUtils.clearCurrentFocus(rootView.getContext());
			this.updateTabVisibility(MyApp.settings.isShowHiddenFiles());
			FileListView listAdapter = this.getListAdapter();
			if (listAdapter != null) {
				listAdapter.setSingleSelect(flag);
				// Children are hidden first and then shown only on the bookmark tab, so switching
				// away from it always hides them.
				listAdapter.setShowChildren(false);
				if (this.getCurrentTab() == MenuTab.MENU_TAB_BOOKMARK) {
					listAdapter.setShowChildren(true);
				}
			}

			this.updateLockIcon(flag);
			this.applyColors(true);
			this.refreshList(rootView);
		} catch (Exception e) {
		}

	}

	public int getItemLayoutId() {
		TextSize textSize = this.getIconSize();
		int result;
		if (textSize == TextSize.SMALL) {
			result = R.layout.list_item_image_view_5;
		} else if (textSize == TextSize.NORMAL) {
			result = R.layout.list_item_image_view_6;
		} else if (textSize == TextSize.LARGE) {
			result = R.layout.list_item_image_view_4;
		} else if (textSize == TextSize.XLARGE) {
			result = R.layout.list_item_image_view_2;
		} else if (textSize.getCode() > TextSize.XLARGE.getCode()) {
			result = R.layout.list_item_image_view_1;
		} else {
			result = R.layout.list_item_image_view_6;
		}

		// The grid layout uses a fixed-size item view
		if (this.autoRefresh && this.getViewMode() == ListLayoutType.GRID) {
			// Besides choosing the layout, this toggles the recycler view's fixed-size flag as a
			// side effect of the lookup.
			try {
				if (this.recyclerView != null) {
					this.recyclerView.setHasFixedSize(true);
				}
			} catch (Exception e) {
			}

			result = R.layout.list_item_image_view_7;
		} else {
			try {
				if (this.recyclerView != null) {
					this.recyclerView.setHasFixedSize(false);
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	public void setViewMode(ListLayoutType layoutType, boolean reload) {
		this.layoutMode = layoutType;
		// GRID is only kept while autoRefresh is on; otherwise it is downgraded to VERT here and
		// again in getViewMode.
		if (!this.autoRefresh && layoutType == ListLayoutType.GRID) {
			this.layoutMode = ListLayoutType.VERT;
		}

		if (reload) {
			if (this.listAdapter2 == null) {
				this.setupAdapter();
			} else {
				// The item layout is computed from the already-updated layoutMode, so the grid
				// layout is chosen when GRID is set.
				int listItemId = this.getItemLayoutId();
				ZipListAdapter listZipAdapter = new ZipListAdapter(listItemId);
				this.listAdapter2.resetAdapter(Collections.singletonList(listZipAdapter));
				this.listAdapter2.applyLayoutType(this.layoutMode, true);
			}

		}
	}

	public ViewGroup getTopGroup() {
		try {
			if (this.contentContainer == null) {
				View rootView = this.getRootView();
				if (rootView == null) {
					return null;
				}

				this.contentContainer = (ViewGroup)rootView.findViewById(R.id.item_layout);
			}

			return this.contentContainer;
		} catch (Exception e) {
			return null;
		}
	}

	public void openHistoryPath(String path) {
		this.openPathFromHistory(path, false);
	}

	public void onConfigChanged(Configuration newConfig) {
		if (this.getListAdapter() != null && newConfig != null) {
			try {
				this.getListAdapter().notifyGridChanged(this.getActivityContext());
			} catch (Exception e) {
			}
		}

	}

	public ViewGroup getBottomGroup() {
		try {
			if (this.bottomContainer == null) {
				View rootView = this.getRootView();
				if (rootView == null) {
					return null;
				}

				this.bottomContainer = (ViewGroup)rootView.findViewById(R.id.item_top_group);
			}

			return this.bottomContainer;
		} catch (Exception e) {
			return null;
		}
	}

	public void openPathFromHistory(String path, boolean checkAuto) {
		try {
			AppUtils.clearCurrentFocus(this.getActivityContext());
			// The path is recorded as last opened even when the open below fails.
			MyApp.settings.lastOpenedPath = path;
			boolean opened = MyApp.settings.openFileInternal(this.getActivityContext(), path, true, checkAuto);
			if (!opened) {
				return;
			}

			MessageDispatcher.showNormalResource(this.getActivityContext(), R.string.msg_opened_history);
			this.refreshTab(MenuTab.MENU_TAB_HISTORY.getCode(), RefreshMode.INVALIDATE);
			if (this.getTabIndex() == MenuTab.MENU_TAB_HISTORY.getCode()) {
				// The entry is removed from the tab that TabRefreshHelper reports as current,
				// which need not be this browser.
				FileBrowserBase browser = TabRefreshHelper.getTabManager().getTab(TabRefreshHelper.getCurrentTabType().getCode());
				int findIndex = browser.getListAdapter().indexOfName(path);
				if (findIndex >= 0) {
					browser.getListAdapter().removeItemAt(findIndex);
				}
			}
		} catch (Exception e) {
		}

	}

	public void setTabIndex(int i) {
		this.tabIndex = i;
	}

	public View getTabContentView() {
		try {
			// Cached on first lookup like the header view, so it reflects the tab index at that
			// moment.
			if (this.footerView == null) {
				View rootView = this.getContainerView();
				if (rootView == null) {
					return null;
				}

				this.footerView = rootView.findViewById(this.favorActionIds[this.getTabIndex()]);
			}

			return this.footerView;
		} catch (Exception e) {
			return null;
		}
	}

	public View getSecondRowView() {
		try {
			if (this.emptyView == null) {
				// A null favorite panel or out-of-range tab index throws here and is returned as
				// null.
				this.emptyView = this.getFavoritePanel().findViewById(this.favFolderIds[this.getTabIndex()]);
			}

			return this.emptyView;
		} catch (Exception e) {
			return null;
		}
	}

	public void openPathWithCallback(final String path, final boolean f, final Runnable r) {
		try {
			removeFromTabs(this.getActivityContext(), this, path, f, r);
		} catch (Exception e) {
		}

	}

	public void updateEmptyState() {
		try {
			applyBottomMargin(this.getActivityContext().findViewById(R.id.main_metabox_layout));
		} catch (Exception e) {
		}

	}

	public View getFirstRowView() {
		try {
			if (this.fabView == null) {
				// A null content view or out-of-range tab index throws here and is returned as
				// null.
				this.fabView = this.getContentView().findViewById(this.favSortIds[this.getTabIndex()]);
			}

			return this.fabView;
		} catch (Exception e) {
			return null;
		}
	}

	public ListLayoutType getViewMode() {
		// A GRID mode left over from before autoRefresh was turned off is rewritten to VERT on
		// read.
		if (!this.autoRefresh && this.layoutMode == ListLayoutType.GRID) {
			this.layoutMode = ListLayoutType.VERT;
		}

		return this.layoutMode;
	}

	public void updateDisplayTitle(String selectedPath) {
		try {
			FileRecord view = FileRecord.parse(selectedPath);
			if (view == null) {
				// An unparsable path clears the title path; a thrown exception leaves the previous
				// value.
				this.currentPath2 = "";
			} else {
				String folderPath = AppUtils.withTrailingSlash(view.getFirstSegment());
				this.currentPath2 = AppUtils.withTrailingSlash(StorageHelper.trimPath(this.getActivityContext(), folderPath));
			}
		} catch (Exception e) {
		}

	}

	public FileListView getListAdapter() {
		if (this.listAdapter2 == null) {
			this.initAdapter();
		}

		return this.listAdapter2;
	}

	public void setAdapterSortMode(SplitMode mode) {
		try {
			if (this.getListAdapter() != null) {
				// Bookmark and find tabs always use no split, whatever mode is passed.
				if (this.isBookmarkOrFindTab()) {
					this.getListAdapter().setSplitMode(SplitMode.NONE);
				} else {
					this.getListAdapter().setSplitMode(mode);
				}
			}
		} catch (Exception e) {
		}

	}
}
