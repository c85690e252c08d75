package app.viewer;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.browser.FileBrowserBase;
import app.browser.RefreshMode;
import app.browser.TabPagerAdapter;
import app.config.AppUtils;
import app.config.ContextUtils;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.reader.settings.LogFilter;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.TextInputDialog;
import com.alvario.easyview.ezview.FileOpener;
import textutil.TextUtils2;
import ui.filelist.ListBinder;

import java.util.ArrayList;

/** 탭 새로고침 헬퍼 - 리스트 갱신, 아이템 저장/편집, 파일 열기 */
public abstract class TabRefreshHelper {
	
	/** 탭별 재로드 상태 */
	public static final ArrayList tabReloadStates = new ArrayList<>();
	
	/** 전체 탭 매니저 */
	public static TabPagerAdapter tabManager = null;

	/** 파일 탭의 경로를 파일 위치로 설정하고 갱신 */
	public static boolean showFileInTab(AppCompatActivity activity, FileRecord fileRecord) {
		if (fileRecord == null) {
			return false;
		}
		String currentFolder = fileRecord.getFirstSegment();
		String currentPath = fileRecord.toString();
		if (fileRecord.isFile()) {
			// For a file the folder is the parent of its first segment; a folder record keeps its
			// first segment, and either way the trailing slash is removed.
			currentFolder = AppUtils.getParentPath(fileRecord.getFirstSegment());
		}
		currentFolder = AppUtils.trimTrailingSlash(currentFolder);
		
		MyApp.app.currentFolderPath = currentFolder;
		MyApp.app.currentFilePath = currentPath;
		MyApp.app.lastOpenedPath = currentPath;
		MyApp.app.selectedPath = currentPath;
		MyApp.app.focusPath = currentPath;

		try {
			MenuTab targetTab = MenuTab.MENU_TAB_FILE;
			FileBrowserBase tab = getTab(targetTab);
			// In file selection mode the menu filter is turned off before the path is changed and
			// the list reloaded.
			if (tab != null && tab.isFileSelectionMode()) {
				tab.applyFileMenuFilter(false);
			}
			FileOpener.getInstance().addToHistory(activity, currentPath);
			updateTabPath(targetTab, currentPath);
			if (tab != null) {
				tab.notifyTabUpdate(RefreshMode.RELOAD);
				tab.getListAdapter().setPendingItems(false, ListBinder.buildPathList(activity, tab.getListAdapter()));
			}
		} catch (Exception e) {}
		// True whenever the record is non-null, even if the tab update threw. openItemInFileTab
		// still posts the tab-select message in that case.
		return true;
	}

	/** 아이템 저장 */
	public static void saveItem(final AppCompatActivity activity, String filePath,
			int lastPage, int pageCount, String title, final TextInputDialog.TextInputListener listener, boolean autoSave) {
		try {
			final FileRecord fileRecord = FileRecord.parse(filePath);
			if (fileRecord == null) {
				return;
			}
			if (title.isEmpty()) {
				title = fileRecord.getTitle();
			}
			String author = fileRecord.getAuthor();
			final String updatedUniqueName = fileRecord.setMinPage(lastPage).setFileSize(pageCount).setTitle(title).setAuthor(author).toString();
			final String updatedTitle = title;
			
			if (autoSave) {
				MyApp.app.openFileWithPath(activity, updatedUniqueName, updatedTitle, true);
				MessageDispatcher.show(activity.getApplicationContext(), LogFilter.NORMAL, R.string.item_saved, true);
				// On auto-save no dialog exists, so the listener gets null and the author read
				// from the record.
				listener.onTextEntered(null, author);
			} else {
				TextInputDialog.TextInputListener authorListener = new TextInputDialog.TextInputListener() {
					
					@Override
					public void onTextEntered(TextInputDialog dialog, String inputText) {
						try {
							// Newlines typed in the dialog are stored as pipes, and the listener
							// gets them back as newlines.
							String convertedAuthor = TextUtils2.newlineToPipe(inputText);
							fileRecord.setAuthor(convertedAuthor);
							MyApp.app.openFileWithPath(activity, fileRecord.toString(), updatedTitle, true);
							MessageDispatcher.show(activity.getApplicationContext(), LogFilter.NORMAL, R.string.item_saved, true);
							listener.onTextEntered(dialog, TextUtils2.pipeToNewline(convertedAuthor));
						} catch (Exception e) {}
					}
				};
				new TextInputDialog(activity, R.string.item_title, MyApp.app.formatWithHeader(updatedTitle), author, authorListener).show();
			}
			
		} catch (Exception e) {}
	}
	
	/** 아이템 수정 */
	public static void editItem(final AppCompatActivity activity, String filePath, final TextInputDialog.TextInputListener listener) {
		try {
			final FileRecord fileRecord = FileRecord.parse(filePath);
			if (fileRecord == null) {
				return;
			}
			// Titles and authors are stored with pipes for line breaks and shown in the dialog
			// with newlines.
			String storedTitle = fileRecord.getTitle();
			String title = TextUtils2.pipeToNewline(storedTitle);
			String author = TextUtils2.pipeToNewline(fileRecord.getAuthor());
			FileRecord savedRecord = MyApp.app.getCacheManager().findRecord(filePath, true);
			if (savedRecord != null) {
				// copyFrom replaces the whole record with the saved one, so the first segment is
				// put back to keep the path that was passed in.
				String firstSegment = fileRecord.getFirstSegment();
				fileRecord.copyFrom(savedRecord);
				fileRecord.setSegment(0, firstSegment);
				// A non-empty title or author from the passed path wins over the saved value; an
				// empty one keeps the saved value.
				if (!title.isEmpty()) {
					fileRecord.setTitle(storedTitle);
				}
				if (!author.isEmpty()) {
					fileRecord.setAuthor(author);
				}
			}
			TextInputDialog.TextInputListener titleListener = new TextInputDialog.TextInputListener() {
				
				@Override
				public void onTextEntered(TextInputDialog dialog, String inputText) {
					try {
						String convertedAuthor = TextUtils2.newlineToPipe(inputText);
						fileRecord.setAuthor(convertedAuthor);
						MyApp.app.replaceBookmark(activity, fileRecord.toString(), true);
						MessageDispatcher.show(activity.getApplicationContext(), LogFilter.NORMAL, R.string.item_saved, true);
						listener.onTextEntered(dialog, TextUtils2.pipeToNewline(convertedAuthor));
					} catch (Exception e) {}
				}
			};
			new TextInputDialog(activity, R.string.item_edit_title, title, author, titleListener).show();
			
		} catch (Exception e) {}
	}
	
	
	/** 전체 탭 매니저 반환 */
	public static TabPagerAdapter getTabManager() {
		return tabManager;
	}

	/** 현재 폴더 경로 반환 */
	public static String getCurrentPath() {
		// Fallback order: the app folder path, the file tab's breadcrumbPath, the tab list path, the
		// app's current path, then the internal storage root. A null or empty value counts as
		// missing at each step.
		String targetPath = MyApp.app.currentFolderPath;
		if (targetPath == null || targetPath.isEmpty()) {
			try {
				FileBrowserBase tab = getTab(MenuTab.MENU_TAB_FILE);
				if (tab != null) {
					targetPath = tab.breadcrumbPath;
					if (targetPath == null || targetPath.isEmpty()) {
						targetPath = tab.getListAdapter().getPrimaryPath();
					}
				}
			} catch (Exception e) {}
		}
		if (targetPath == null || targetPath.isEmpty()) {
			targetPath = MyApp.app.getCurrentPath(ContextUtils.getCurrentAppContext());
		}
		if (targetPath == null || targetPath.isEmpty()) {
			targetPath = StorageHelper.getInternalRootPath(ContextUtils.getCurrentAppContext());
		}
		return targetPath;
	}

	/** 현재 선택된 탭 반환 */
	public static FileBrowserBase getCurrentTab() {
		try {
			// A null manager or any lookup failure gives null instead of throwing.
			return getTabManager().findPage(getCurrentTabIndex());
		} catch (Exception e) {
			return null;
		}
	}

	/** 지정 탭 반환 */
	public static FileBrowserBase getTab(MenuTab tabIndex) {
		try {
			return getTabManager().findPage(tabIndex.getIndex());
		} catch (Exception e) {
			return null;
		}
	}

	/** 현재 탭 인덱스 반환 */
	public static int getCurrentTabIndex() {
		// With no manager set, the first tab's index 0 is reported.
		if (tabManager == null) {
			return 0;
		}
		try {
			return tabManager.getCurrentIndex();
		} catch (Exception e) {
			return 0;
		}
	}
	
	/** 현재 탭 type 반환 */
	public static MenuTab getCurrentTabType() {
		return MenuTab.fromIndex(getCurrentTabIndex());
	}

	/** 파일 탭에서 열기 */
	public static void openItemInFileTab(AppCompatActivity activity, FileRecord fileRecord) {
		if (showFileInTab(activity, fileRecord)) {
			int newActiveTab = MenuTab.MENU_TAB_FILE.getIndex();
			// The tab index is sent as its decimal string inside the message array.
			String newActivePath = "" + newActiveTab;
			MyApp.app.postAt(MessageCode.WM_TAB_SELECT_FOLDER.getCode(), 0L, new String[]{newActivePath});
		}
	}

	/** 파일 탭에서 열기 (경로 문자열) */
	public static void openPathInFileTab(AppCompatActivity activity, String fullPath) {
		FileRecord fileRecord = FileRecord.parse(fullPath);
		openItemInFileTab(activity, fileRecord);
	}

	/** 재로드 상태 배열 초기화 */
	public static void ensureReloadStates() {
		if (tabReloadStates.isEmpty()) {
			// Ten slots are filled on first use, so every tab starts as RELOAD. A tab index of ten
			// or more throws inside the try blocks, so reads return NONE and writes are dropped.
			for (int i = 0; i < 10; i++) {
				tabReloadStates.add(RefreshMode.RELOAD);
			}
		}
	}

	/** 재로드 필요 여부 */
	public static boolean needsReload(MenuTab tabIndex) {
		RefreshMode state = getReloadState(tabIndex);
		return (state != RefreshMode.RELOAD && state != RefreshMode.FORCE_INVALIDATE && state != RefreshMode.PATH_INVALIDATE);
	}
	
	/** 현재 탭 상태 반환 */
	public static RefreshMode getCurrentReloadState() {
		return getReloadState(getCurrentTabType());
	}

	/** 재로드 상태 반환 */
	public static RefreshMode getReloadState(MenuTab tabIndex) {
		try {
			ensureReloadStates();
			return (RefreshMode)(tabReloadStates.get(tabIndex.getIndex()));
		} catch (Exception e) {
		}
		// A null tab or an out-of-range index ends up here as NONE.
		return RefreshMode.NONE;
	}

	/** 재로드 상태 설정 (NONE이 아니면 우선순위 체크) */
	public static void setReloadState(MenuTab tabIndex, RefreshMode state) {
		// NONE skips the priority check, so setting NONE always clears a tab's state whatever it
		// held.
		updateReloadState(tabIndex, state, state != RefreshMode.NONE);
	}
	
	/** 재로드 상태 업데이트 (체크 시 더 낮은 우선순위는 무시) */
	public static void updateReloadState(MenuTab tabIndex, RefreshMode newState, boolean checkArity) {
		try {
			ensureReloadStates();
			if (checkArity) {
				RefreshMode oldState = getReloadState(tabIndex);
				// A lower-code state never replaces a higher one here, while an equal or higher
				// code overwrites it. Callers passing false always overwrite.
				if (newState.getCode() < oldState.getCode()) {
					return;
				}
			}
			tabReloadStates.set(tabIndex.getIndex(), newState);
		} catch (Exception e) {
		}
	}
	
	/** 책갈피 탭 재로드 플래그 설정 */
	public static void requestBookmarkReload() {
		updateReloadState(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD, false);
	}

	/** 즐겨찾기 탭 재로드 플래그 설정 */
	public static void requestFavorReload() {
		updateReloadState(MenuTab.MENU_TAB_FAVOR, RefreshMode.RELOAD, false);
	}

	/** 파일 탭 재로드 플래그 설정 */
	public static void requestFileReload() {
		updateReloadState(MenuTab.MENU_TAB_FILE, RefreshMode.RELOAD, false);
	}

	/** 기록 + 파일 탭 재로드 플래그 설정 */
	public static void requestHistoryAndFileReload() {
		updateReloadState(MenuTab.MENU_TAB_HISTORY, RefreshMode.RELOAD, false);
		updateReloadState(MenuTab.MENU_TAB_FILE, RefreshMode.RELOAD, false);
	}

	public static void requestHistoryReload() {
		updateReloadState(MenuTab.MENU_TAB_HISTORY, RefreshMode.RELOAD, false);
	}

	public static void requestFavoriteReload() {
		requestFavorReload();
	}

	/** Flags the tab for the given refresh, as setReloadState does. */
	public static void request(MenuTab tab, RefreshMode mode) {
		setReloadState(tab, mode);
	}

	public static void refreshFileTab() {
		refreshTab(MenuTab.MENU_TAB_FILE);
	}

	public static void refreshHistoryTab() {
		refreshTab(MenuTab.MENU_TAB_HISTORY);
	}

	public static void refreshBookmarkTab() {
		refreshTab(MenuTab.MENU_TAB_BOOKMARK);
	}

	public static void refreshFavorTab() {
		refreshTab(MenuTab.MENU_TAB_FAVOR);
	}

	/** Every list tab (files, favourites, history, bookmarks) is refreshed. */
	public static void refreshLists() {
		refreshFileTab();
		refreshFavorTab();
		refreshHistoryTab();
		refreshBookmarkTab();
	}

	/** The file tab shows the folder (or the folder of the file) given. */
	public static void openFolder(AppCompatActivity activity, String path) {
		openPathInFileTab(activity, path);
	}

	/** The title and author of a bookmark, edited in its dialog. */
	public static void showBookmarkMemo(AppCompatActivity activity, String path, TextInputDialog.TextInputListener listener) {
		editItem(activity, path, listener);
	}

	/** Saves the viewer's position as a bookmark (saveItem). */
	public static void addBookmark(AppCompatActivity activity, String filePath, int lastPage, int pageCount, String title,
			TextInputDialog.TextInputListener listener, boolean autoSave) {
		saveItem(activity, filePath, lastPage, pageCount, title, listener, autoSave);
	}

	/** 기록 탭 및 경로와 관련된 탭 재로드 플래그 설정 */
	public static void requestReloadForPath(Context context, String path) {
		// The history tab is flagged even when the path is null or empty.
		updateReloadState(MenuTab.MENU_TAB_HISTORY, RefreshMode.RELOAD, false);
		if (path == null || path.isEmpty()) {
			return;
		}
		// 경로와 일치하는 즐겨찾기 항목이 있는지 체크
		if (MyApp.app.getDictionaryStore().indexOfPath(context, path) >= 0) {
			updateReloadState(MenuTab.MENU_TAB_FAVOR, RefreshMode.RELOAD, false);
		}
		// 경로와 일치하는 북마크가 있는지 체크
		if (MyApp.app.getCacheManager().indexOfPath(context, path) >= 0) {
			updateReloadState(MenuTab.MENU_TAB_BOOKMARK, RefreshMode.RELOAD, false);
		}
	}

	/** 전체 탭 매니저 설정  */
	public static void setTabManager(TabPagerAdapter adapter) {
		tabManager = adapter;
	}

	/** 리스트 객체 새로고침 */
	public static void refreshTab(MenuTab tab) {
		try {
			FileBrowserBase tabBase = getTab(tab);
			if (tabBase != null) {
				tabBase.getListAdapter().refresh(true);
			}
		} catch (Exception e) {}
	}

	/** 리스트 객체 갱신 */
	public static void updateTabPath(MenuTab tab, String path) {
		// A null or empty path leaves the tab untouched.
		if (path == null || path.isEmpty()) {
			return;
		}
		try {
			FileBrowserBase tabBase = getTab(tab);
			if (tabBase != null) {
				tabBase.getListAdapter().setPrimaryPath(ContextUtils.getCurrentAppContext(), path);
				// The bookmark tab also rebuilds its bookmark list after the path change.
				if (tab == MenuTab.MENU_TAB_BOOKMARK) {
					tabBase.getListAdapter().refreshItems();
				}
			}
		} catch (Exception e) {}
	}

	/** Flags the tab for the refresh (checkArity: a lower one never replaces a higher) and refreshes its list. */
	public static void refreshTab(MenuTab tab, RefreshMode mode, boolean checkArity) {
		updateReloadState(tab, mode, checkArity);
		refreshTab(tab);
	}
}
