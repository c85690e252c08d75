/*
 * Browses a remote feed catalog for one connection session inside a themed dialog: a stack of
 * navigation entries records where the user is, and each move cancels the current request, clears
 * the list and queues a load through the file repository. Results come back on a callback, are
 * trimmed of root and untitled entries on the UI thread and appended to the adapter, and a first
 * entry that carries a next URL queues a further load whose entries are appended to the same list.
 * The adapter keeps every loaded entry and a filtered visible subset that the shared filter object
 * decides. Tapping an entry either descends into its link or downloads or opens its file, with
 * thumbnails cached per session key. A timer briefly shows a search result count in the info label
 * before it reverts to the plain count.
 */
package com.alvario.easyview.dialog;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.request.RequestOptions;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import loader.GlideLoader;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.ToastHelper;
import app.files.FileUtils;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import status.DownloadStatus;
import app.theme.ThemeStyle;
import app.viewer.CacheManager;
import app.viewer.MessageDispatcher;
import app.viewer.ThemeUtils;

import download.DownloadCallback;
import download.FolderDownloader;
import download.PausableTaskQueue;
import download.ThreadUtil;

import opds.DictionaryItem;
import opds.EntryType;
import opds.FeedEntry;
import opds.FeedLink;
import opds.FileFilter;
import opds.FileRepository;
import opds.LinkType;
import opds.OpdsParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class FileBrowserDialog extends BaseDialog2 {

	/**
	 * Theme passed to the base dialog constructor; every instance starts with it.
	 */
	private static final ThemeStyle defaultTheme = ThemeStyle.DARK_FULL;
	
	/**
	 * Connection session: its root URL seeds both paths, its key scopes repository loads, cache
	 * purges and local file and thumbnail paths, and its credentials build the FolderDownloader
	 * used for file downloads.
	 */
	private final DictionaryItem session;
	/**
	 * Current orientation value; setSpanCount only changes the layout manager when a different
	 * value arrives, so the initial call with 1 changes nothing.
	 */
	private int spanCount = 1;
	protected LinearLayoutManager layoutManager;
	/**
	 * Position of the selected row; bindItem marks a row selected only when its position equals
	 * this, so -1 marks none.
	 */
	private int selectedIndex = -1;

	/**
	 * Shared with the adapter and with the filter dialog; onSave copies new settings into this
	 * same object, so the adapter's next reload sees them without a new reference.
	 */
	private final FileFilter filter = new FileFilter();
	private final FileRepository fileRepository = new FileRepository();

	/**
	 * currentPath is the base for home, root and search loads; rootPath is replaced by the
	 * startPath of the first entry of each non-empty result and is the target of the root button.
	 */
	private String currentPath = "";
	private String rootPath = "";

	/**
	 * Navigation history with the current entry at index 0 and, after any push, a ROOT entry for
	 * the session root URL at the bottom.
	 */
	private final List<NavEntry> navStack = new ArrayList<>();

	private FileAdapter adapter = null;

	private final int delayMs = 300;
	private RecyclerView recyclerView = null;
	private ViewGroup searchBar = null;

	/**
	 * Created lazily by showResultAndHide and discarded by cancelPendingTimer; null means no label
	 * revert is pending.
	 */
	private Timer timer = null;
	/**
	 * Queue that runs loads handed over by postLoad; onDismissed clears it.
	 */
	private final PausableTaskQueue progressTracker = new PausableTaskQueue();

	private final DismissCallback dismissCallback;

	/**
	 * Sets both paths to the session root URL and gives the repository its session before anything
	 * can load, then seeds the stack with one ROOT entry for that URL. The first real load starts
	 * later, from onShown.
	 */
	public FileBrowserDialog(AppCompatActivity activity, DictionaryItem session, DismissCallback dismissCallback) {
		super(activity, R.layout.dialog_local_book, R.id.dialog_main, defaultTheme, true, false, false);
		getDialog().softInputVisible = false;
		this.dismissCallback = dismissCallback;
		this.session = session;
		// 初始化
		this.rootPath = this.currentPath = session.getRootUrl();
		this.selectedIndex = -1;

		this.fileRepository.setSession(session);

		// MIME types are registered before any feed is fetched or parsed.
		OpdsParser.initMimeTypes(activity);
		pushNavEntry(EntryType.ROOT, currentPath, "");
		CacheManager.closeDatabases();
		// 綁定事件
		bindViews(activity);
	}

	/**
	 * Wires every toolbar button, the search field and the list, registers the show and dismiss
	 * callbacks, and creates the dialog; the first load waits for onShown.
	 */
	public void bindViews(final AppCompatActivity activity) {

		// 搜尋列預設隱藏
		this.searchBar = (ViewGroup) getRootView().findViewById(R.id.search_bar);
		AppUtils.hideView(this.searchBar);
		// An empty label hides the path text until the user descends into an entry.
		updatePath(activity.getApplicationContext(), "");

		// 標題
		TextView txtTitle = getRootView().findViewById(R.id.txt_title);
		if (txtTitle != null) {
			// currentPath still equals the session root URL here, so the title comes from the
			// configuration stored for that URL; without a match the title keeps its layout text.
			ConnectionProfile serverConfig = MyApp.app.findDictionaryItem(activity.getApplicationContext(), this.currentPath);
			if (serverConfig != null) {
				AppUtils.setText(txtTitle, serverConfig.getTitle());
			}
		}

		ImageButton btnClose = getRootView().findViewById(R.id.btn_close);
		if (btnClose != null) {
			btnClose.setOnClickListener(v -> onCancelClick(v));
		}
		ImageButton btnHome = getRootView().findViewById(R.id.btn_home);
		ImageButton btnRoot = getRootView().findViewById(R.id.btn_root);
		if (btnHome != null) {
			btnHome.setOnClickListener(v -> onHomeClick(activity, v));
		}
		if (btnRoot != null) {
			btnRoot.setOnClickListener(v -> onRootClick(activity, v));
		}
		ImageButton btnRefresh = getRootView().findViewById(R.id.refresh_btn);
		if (btnRefresh != null) {
			btnRefresh.setOnClickListener(v -> onRefreshClick(activity, v));
		}
		ImageButton btnBack = getRootView().findViewById(R.id.filter_nav);
		if (btnBack != null) {
			btnBack.setOnClickListener(v -> onBackClick(activity, v));
		}
		ImageButton btnSearchToggle = getRootView().findViewById(R.id.btn_search_toggle);
		if (btnSearchToggle != null) {
			btnSearchToggle.setOnClickListener(v -> onToggleSearchClick(v));
		}
		ImageButton btnFilter = getRootView().findViewById(R.id.filter_btn);
		if (btnFilter != null) {
			btnFilter.setOnClickListener(v -> onFilterClick(activity, v));
		}

		// 搜尋輸入
		final EditText editSearch = getRootView().findViewById(R.id.edit_search);
		ImageButton btnSearch = getRootView().findViewById(R.id.btn_search);
		if (editSearch != null) {
			editSearch.setOnKeyListener((v, keyCode, event) -> onSearchKey(activity, editSearch, v, keyCode, event));
			// isCancelable() serves as this dialog's colour switch throughout: when true, the
			// search text is black, the bars are dark and disabled icons are tinted light grey.
			if (isCancelable()) {
				AppUtils.setTextColorCompat(editSearch, Color.BLACK);
			}
		}
		if (btnSearch != null) {
			btnSearch.setOnClickListener(v -> onSearchAction(activity, editSearch, v));
		}

		// 初始化 RecyclerView
		this.recyclerView = (RecyclerView) getRootView().findViewById(R.id.recycler_main);
		// The layout may supply no layout manager; setSpanCount installs a wrapper one in that
		// case.
		this.layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();

		this.adapter = new FileAdapter(R.layout.card_file_item);
		this.adapter.clearItems();
		this.recyclerView.setClipToPadding(false);
		this.recyclerView.setAdapter(this.adapter);
		// Runs after setAdapter so the layout manager exists or is created before the first load.
		setSpanCount(this.spanCount);

		setCallback(new ThemedDialog.LifecycleCallback() {

			@Override
			public void onDismissed() {
				// Dismissal cancels the request in flight and drops loads still queued, so no late
				// result is appended to a closed list.
				try {
					FileBrowserDialog.this.getDialog().setActivity(activity);
					FileBrowserDialog.this.fileRepository.cancel();
					FileBrowserDialog.this.progressTracker.clearTasks();
				} catch (Exception _ex) {
					
				}
			}

			@Override
			public void onShown() {
				// Each show re-attaches the activity and starts over from home, so reopening the
				// dialog reloads the list.
				FileBrowserDialog.this.getDialog().setActivity(activity);
				try {
					if (FileBrowserDialog.this.isCancelable()) {
						AppUtils.setBackgroundColorRes(FileBrowserDialog.this.getRootView().findViewById(R.id.title_bar), R.color.bg_dark);
						AppUtils.setBackgroundColorRes(FileBrowserDialog.this.getRootView().findViewById(R.id.nav_bar), R.color.bg_dark);
						ThemeUtils.tintImageViews(activity, FileBrowserDialog.this.getRootView().findViewById(R.id.nav_bar));
					}
				} catch (Exception _ex) {
					
				}
				// 載入首頁
				navigateHome(activity.getApplicationContext());
			}
		});
		// Key and dismiss listeners must be set before createDialog, and setContentView comes
		// after it.
		setKeyListener((dialog, keyCode, keyEvent) -> onBackKey(activity, dialog, keyCode, keyEvent)).setOnDismissListener(dialog -> onDialogDismiss(dialog)).createDialog();
		setContentView();
	}

	/** 設定版面方向，並保留捲動位置. */
	public void setSpanCount(int spanCount) {
		if (this.recyclerView == null) {
			return;
		}
		// 保留目前顯示位置
		int scrollToPosition = 0;
		if (this.recyclerView.getLayoutManager() != null) {
			scrollToPosition = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
		}
		// 用 Wrapper 包裝
		this.layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
		if (this.layoutManager == null) {
			// The spanCount value is passed as the wrapper's second constructor argument.
			this.layoutManager = new Wrapper_LinearLayoutManager(this.recyclerView.getContext(), spanCount, false);
			this.recyclerView.setLayoutManager(this.layoutManager);
		}
		// 更新 spanCount
		if (this.spanCount != spanCount) {
			this.spanCount = spanCount;
			// The new spanCount is handed to setOrientation as is.
			this.layoutManager.setOrientation(spanCount);
		}
		// 還原原位置
		this.recyclerView.scrollToPosition(scrollToPosition);
	}

	// 返回鍵監聽
	private boolean onBackKey(final AppCompatActivity activity, DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
		// On key up, whatever navigateBack returns is returned here. When there is no earlier
		// entry it returns false, so the back key is left unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
			return navigateBack(activity);
		}
		return false;
	}

	// 對話框關閉
	private void onDialogDismiss(DialogInterface dialog) {
		// Exceptions from the caller's callback are swallowed so dismissal always completes.
		try {
			DismissCallback callback = this.dismissCallback;
			if (callback != null) {
				callback.onDismiss();
			}
		} catch (Exception _ex) {
			
		}
	}

	// ===================================================
	// 文件瀏覽器
	// ===================================================

	public static abstract class DismissCallback {
		public void onDismiss() {
			// 對話框關閉時呼叫
		}
	}

	/**
	 * Cancels the running request and empties the list before queuing the new load, so the new
	 * results start from an empty adapter; checkCache is passed on unchanged.
	 */
	private void startLoad(AppCompatActivity activity, EntryType type, String path, String title, boolean checkCache) {
		try {
			this.fileRepository.cancel();
			this.adapter.clearItems();
			postLoad(activity, type, path, title, checkCache);
		} catch (Exception _ex) {
			
		}
	}

	/**
	 * Shows the result count on the UI thread, where showResultAndHide also arms the timer that
	 * later reverts the label.
	 */
	private void scheduleCount(AppCompatActivity activity, int count) {
		try {
			ThreadUtil.runOnUi(activity, () -> showResultAndHide(activity));
		} catch (Exception _ex) {
			
		}
	}

	/**
	 * Hands the load to progressTracker without clearing the list, which is why paged follow-up
	 * loads posted from the result callback append rather than replace.
	 */
	private void postLoad(final AppCompatActivity activity, final EntryType type, final String path, final String title, final boolean autoLoad) {
		try {
			progressTracker.post(() -> loadAsync(activity, type, path, title, autoLoad));
		} catch (Exception _ex) {
			
		}
	}

	/**
	 * Index 0 of navStack is the current entry. A push whose type and path match the current entry
	 * is dropped, though the nav button is still refreshed. After a push, a ROOT entry for the
	 * session root URL is appended at the bottom unless the bottom entry is already ROOT with
	 * that root URL as its path. For example, pushing ROOT with the root URL onto an empty
	 * stack leaves exactly one entry.
	 */
	private void pushEntry(NavEntry navEntry) {
		// The nav button is refreshed before the duplicate check, so it stays in step with the
		// stack even when the push is dropped.
		updateNavButton();
		if (!this.navStack.isEmpty() && this.navStack.get(0).type == navEntry.type && this.navStack.get(0).path.equals(navEntry.path)) {
			return;
		}
		this.navStack.add(0, navEntry);
		// 確保最底層為 Root 路徑
		NavEntry lastEntry = peekLastNav();
		// For example, with the stack holding only ROOT at root URL U, pushing an entry of type T
		// for path P gives [T P, ROOT U]; the bottom already matches, so nothing more is appended.
		if (lastEntry == null || lastEntry.type != EntryType.ROOT || !lastEntry.path.equals(this.session.getRootUrl())) {
			this.navStack.add(new NavEntry(EntryType.ROOT, this.session.getRootUrl(), ""));
		}
		updateNavButton();
	}

	private void pushNavEntry(EntryType type, String path, String title) {
		pushEntry(new NavEntry(type, path, title));
	}

	/** 實際載入方法. */
	private void loadAsync(AppCompatActivity activity, EntryType type, String path, String title, boolean checkCache) {
		try {
			// Stops any pending revert and refreshes the label to the plain count before the new
			// request starts.
			cancelPendingTimer(activity);
			if (type == EntryType.SEARCH) {
				String search_url = !this.fileRepository.searchUrl.isEmpty() ? this.fileRepository.searchUrl : path;
				this.fileRepository.search(activity, this.session.getKey(), search_url, title, checkCache, createLoadCallback(activity, type, search_url, title));
				AppUtils.showView(this.searchBar);
				return;
			}
			this.fileRepository.load(activity.getApplicationContext(), this.session.getKey(), path, checkCache, createLoadCallback(activity, type, path, title));
		} catch (Exception ex) {
			// On a failure the progress notice is still closed, so it does not stay open.
			MessageDispatcher.sendMessage(activity, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
		}
	}
	
	/**
	 * The requested path is captured so the result callback can compare it with the first entry's
	 * selfUrl when it decides whether to page.
	 */
	private FileRepository.LoadCallback createLoadCallback(AppCompatActivity activity, EntryType type, String path, String title) {
		return new FileRepository.LoadCallback() {
			@Override
			public void onError(String msg) {
				// the wait notice closes first: closing it hides the message shown, so the error's comes after
				MessageDispatcher.sendMessage(activity, FileBrowserDialog.this.getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
				super.onError(msg);
			}
			
			@Override
			public void onResult(List data_list) {
				try {
					MessageDispatcher.sendMessage(activity, FileBrowserDialog.this.getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
					try {
						// 複製後於 UI 執行緒處理
						List<FeedEntry> safeList = new ArrayList<>(data_list);
						ThreadUtil.runOnUi(activity, () -> processList(safeList, type, activity));
					} catch (Exception _ex) {
			
					}
					// Paging: a first entry with a non-empty nextUrl queues another load of that
					// URL with checkCache false. For example, a request for P whose first entry
					// has selfUrl R and nextUrl Q loads Q; if selfUrl were P instead, paging
					// stops.
					if (!data_list.isEmpty()) {
						FeedEntry firstDirItem = (FeedEntry) data_list.get(0);
						if (!firstDirItem.startPath.isEmpty()) {
							FileBrowserDialog.this.rootPath = firstDirItem.startPath;
						}
						boolean isReload = firstDirItem.nextUrl != null && !firstDirItem.nextUrl.isEmpty();
						if (isReload && firstDirItem.selfUrl != null && !firstDirItem.selfUrl.isEmpty() && firstDirItem.selfUrl.equals(path)) {
							// 後續連結與目前路徑相同，不再載入
							isReload = false;
						}
						if (isReload) {
							postLoad(activity, type, firstDirItem.nextUrl, title, false);
						}
					}

				} catch (Exception _ex) {
			
				}
			}
		};
	}
	
	/**
	 * Runs on the UI thread. Search results lose a leading ROOT entry. On the first page of any
	 * other load (adapter still empty), a leading ROOT entry becomes a SEARCH entry if its menu
	 * has a search link and is dropped otherwise. On later pages a leading ROOT entry reaches
	 * addItems, which drops it because the adapter already has items.
	 */
	private void processList(List<FeedEntry> list, EntryType type, AppCompatActivity activity) {
		try {
			if (!list.isEmpty()) {
				FeedEntry firstEntry = list.get(0);
				if (type == EntryType.SEARCH) {
					if (firstEntry.type == EntryType.ROOT) {
						// 移除 ROOT 項目
						list.remove(0);
					}
				} else if (firstEntry.type == EntryType.ROOT && this.adapter.getItemCount() == 0) {
					// ROOT 項目若有搜尋連結，改為搜尋項目
					FeedEntry searchEntry = null;
					if (firstEntry.menuLinks != null) {
						for (Object item : firstEntry.menuLinks) {
							FeedLink link = (FeedLink) item;
							if (link.type == LinkType.MENU_SEARCH) {
								// 搜尋連結
								searchEntry = firstEntry;
								searchEntry.type = EntryType.SEARCH;
								searchEntry.title = link.title;
								searchEntry.linkUrl = link.url;
								break;
							}
						}
					}
					if (searchEntry == null) {
						// 移除 ROOT 項目
						list.remove(0);
					}
				}
			}

			// addItems may remove further entries from list, so the size used below is the size
			// after that trimming.
			this.adapter.addItems(list, true);

			// A search shows the result count briefly; any other load just refreshes the plain
			// count.
			if (type == EntryType.SEARCH) {
				scheduleCount(activity, list.size());
			} else {
				cancelPendingTimer(activity);
			}

		} catch (Exception _ex) {
			
		}
    }

	/**
	 * Tags the view with the image path and loads the image through Glide. On success the bitmap
	 * is shown only if the tag still holds this path, so a row rebound to another entry meanwhile
	 * keeps its new image. On failure the unknown-file icon is set without checking the tag.
	 */
	public static void loadThumbnail(Context context, ImageView imageView, String imagePath) {
		if (imagePath == null || imagePath.isEmpty()) {
			return;
		}
		try {
			AppUtils.setTagText(imageView, imagePath);
			RequestOptions myOptions = GlideLoader.createOptions(false);

			GlideLoader.load(context, imagePath).apply(myOptions).into(new CustomTarget() {

				@Override
				public void onResourceReady(Object resource, Transition transition) {
					showBitmap((Bitmap) resource, transition);
				}

				@Override
				public void onLoadFailed(Drawable drawable) {
					super.onLoadFailed(drawable);
					try {
						imageView.setImageResource(R.drawable.ic_file_unknown);
					} catch (Exception _ex) {
			
					}
				}

				@Override
				public void onLoadCleared(final Drawable drawable) {

				}

				public void showBitmap(Bitmap bitmap, Transition transition) {
					try {
						// 只在標記仍相同時才顯示
						if (AppUtils.getTagText(imageView).equals(imagePath)) {
							imageView.setImageBitmap(bitmap);
						}
					} catch (Exception _ex) {
			
					}
				}
			});
		} catch (Exception _ex) {
			
		}
	}

	/**
	 * Returns true only when a valid local copy exists and the download icon is shown. Otherwise
	 * it shows the download-request icon with the theme tint and returns false, and any exception
	 * also yields false.
	 */
	private boolean setFileIcon(Context context, ImageView iconView, String path) {
		try {
			if (FileUtils.isValidFile(context, path)) {
				// 檔案已存在
				AppUtils.setImageRes(iconView, R.drawable.ic_file_download);
				return true;
			}
			AppUtils.setImageRes(iconView, R.drawable.ic_file_request_download);
			AppUtils.applyIconTint(iconView, isCancelable());
		} catch (Exception _ex) {
			
		}
		return false;
	}

	/**
	 * Entries without a file URL only get their icon hidden. A valid local copy is opened at once
	 * by an app message. Anything else is downloaded with the session credentials, with progress
	 * reported per path and a cancellation check on each callback.
	 */
	private void openFile(Context context, final FeedEntry entry, ImageView iconView) {
		try {
			ToastHelper.dismiss();
			String filePath = entry.fileUrl;
			if (filePath.isEmpty()) {
				// 無下載連結
				AppUtils.applyIconTint(iconView, isCancelable());
				AppUtils.hideView(iconView);
				return;
			}
			final String safePath = FileRepository.getFilePath(context, this.session.getKey(), entry);
			if (setFileIcon(context, iconView, safePath)) {
				MyApp.app.sendMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[] { safePath });
				return;
			}
			final Context myContext = context;
			final String toastMsg = AppUtils.getStringRes(myContext, R.string.downloading);
			// The downloading toast stays up until an error closes it or completion dismisses it.
			MyApp.app.showToast(myContext, toastMsg, 0L);
			final FolderDownloader downloader = new FolderDownloader(this.session.getUserName(), this.session.getPassword(), this.session.getAuthType());
			downloader.downloadFile(filePath, safePath, new DownloadCallback() {

				@Override
				public void onProgress(long contentLength, long downloadedSize) {
					// onProgress reads the current cancellation state, while onUpdate refreshes it
					// first; a cancelled download shows a notice and resets the downloader instead
					// of reporting progress.
					if (DownloadStatus.isCancelled()) {
						// 取消下載
						try {
							MessageDispatcher.showResourceMessage(myContext, LogFilter.ERROR, R.string.cancel_download, false);
							downloader.reset();
						} catch (Exception _ex) {
			
						}

					} else {
						MyApp.app.showProgress(myContext, safePath, contentLength, downloadedSize);
					}
				}

				@Override
				public void onStart(long contentLength, long downloadedSize) {
					// The first report goes through the same cancel-or-progress path as
					// onProgress.
					onProgress(contentLength, downloadedSize);
				}

				@Override
				public void onUpdate(long contentLength, long downloadedSize) {
					DownloadStatus.refresh();
					if (DownloadStatus.isCancelled()) {
						// 取消下載
						try {
							MessageDispatcher.showResourceMessage(myContext, LogFilter.ERROR, R.string.cancel_download, false);
							downloader.reset();
						} catch (Exception _ex) {
			
						}

					} else {
						MyApp.app.showProgress(myContext, safePath, contentLength, downloadedSize);
					}
				}

				@Override
				public void onError(String msg) {
					try {
						MyApp.app.closeToast();
						MessageDispatcher.showResourceMessage(myContext.getApplicationContext(), LogFilter.ERROR, R.string.download_error, false);
					} catch (Exception _ex) {
			
					}
				}

				@Override
				public void onComplete() {
					try {
						// 檢查取消下載
						DownloadStatus.refresh();
						if (DownloadStatus.isCancelled()) {
							// 取消下載
							MessageDispatcher.showResourceMessage(myContext, LogFilter.ERROR, R.string.cancel_download, false);
							return;
						}
						// 下載完成後，再檢查一次
						long fileSize = FileUtils.getFileSize(myContext, safePath);
						// The size limit is 4 × 1024 = 4096 bytes: a 3000-byte result is deleted
						// and reported as failed, while a 4096-byte one is kept and opened.
						if (fileSize < 1024 * 4) {
							// 文件太小, 清除
							FileUtils.deleteFile(myContext, safePath);
							fileRepository.clearCache();
							MessageDispatcher.showResourceMessage(myContext, LogFilter.ERROR, R.string.download_view_failed, false);
							return;
						}
						// 關閉 Toast
						ToastHelper.dismiss();
						// 刪除列表
						ThreadUtil.runOnUi(getActivity(), () -> removeFromList(entry));
						// 開啟檔案閱讀
						MyApp.app.postMessage(MessageCode.WM_FILE_OPEN_REQ, 300L, new String[] { safePath });
					} catch (Exception _ex) {
			
					}
				}

				private void removeFromList(final FeedEntry entry) {
					try {
						// The index is looked up in a copy of the full item list; an entry no
						// longer present gives -1 and nothing is refreshed.
						int index = FileBrowserDialog.this.adapter.getAllItems().indexOf(entry);
						if (index >= 0) {
							FileBrowserDialog.this.adapter.notifyItemChanged(index);
						}
					} catch (Exception _ex) {
			
					}
				}

			});

		} catch (Exception _ex) {
			
		}
	}

	/**
	 * The query is trimmed and must be at least 2 characters long: " a " becomes "a" and is
	 * rejected with a message, while "ab" starts a SEARCH load with the query as title and
	 * currentPath as the fallback URL.
	 */
	private void doSearch(Context context, EditText editText) {
		try {
			this.fileRepository.cancel();
			AppUtils.hideKeyboardForView(editText);
			String text = "";
			try {
				text = editText.getText().toString().trim();
			} catch (Exception _ex) {
			
			}
			if (text.length() < 2) {
				MessageDispatcher.showResourceMessage(context, LogFilter.SYSTEM, R.string.single_character_input_error, false);
				return;
			}
			startLoad(getActivity(), EntryType.SEARCH, currentPath, text, true);

		} catch (Exception _ex) {
			
		}
	}

	/**
	 * Two lists: items holds every entry loaded since the last clear, and visibleItems holds the
	 * subset that passes the filter. RecyclerView positions always index visibleItems, and every
	 * visible entry is also in items.
	 */
	public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ItemHolder> {
		
		private final int layoutRes;
		private final List<FeedEntry> items = new ArrayList<FeedEntry>();
		private final List<FeedEntry> visibleItems = new ArrayList<FeedEntry>();

		public FileAdapter(int layoutRes) {
			this.layoutRes = layoutRes;
		}

		/**
		 * Clicking the action icon goes straight to openFile, which opens the local copy or starts
		 * the download.
		 */
		private void loadThumb(final Context context, final FeedEntry entry, final ImageView iconView, View view) {
			openFile(context, entry, iconView);
		}

		/**
		 * Trims newItems in place, which also changes the caller's list, then appends it to items
		 * and the passing entries to visibleItems, notifying only the appended range. For example,
		 * with 10 visible rows and 5 new passing entries, it notifies an insert at 10 of 5 rows.
		 */
		public void addItems(List<FeedEntry> newItems, boolean notify) {
			if (newItems == null) {
				return;
			}
			// 已有資料時，移除 ROOT 項目
			final boolean hasItems = !this.items.isEmpty();
			// The loop walks backwards so each removal shifts only indexes already visited.
			// hasItems is taken once, before the loop, from the full list.
			for (int i = newItems.size() - 1; i >= 0; i--) {
				if (newItems.get(i).title.isEmpty()) {
					// 無標題不顯示
					newItems.remove(i);
					continue;
				}
				if (hasItems && newItems.get(i).type == EntryType.ROOT) {
					newItems.remove(i);
					continue;
				}
			}
			// 全量資料
			this.items.addAll(newItems);
			final int startPos = this.visibleItems.size();
			// 過濾資料
			if (!filter.isEnabled()) {
				this.visibleItems.addAll(newItems);
			} else {
				for (FeedEntry entry : newItems) {
					if (matchesFilter(entry)) {
						this.visibleItems.add(entry);
					}
				}
			}
			int endPos = this.visibleItems.size();
			if (notify) {
				notifyItemRangeInserted(startPos, endPos - startPos);
			}
		}

		/**
		 * Case-insensitive on both sides. In include mode an entry passes only if every enabled
		 * field contains the text; in exclude mode it fails if any enabled field contains it. With
		 * text "abc" and only title matching enabled, title "ABCdef" passes include mode and fails
		 * exclude mode. With no field enabled, both modes pass everything.
		 */
		public boolean matchesFilter(FeedEntry item) {
			if (!filter.isEnabled()) {
				// 未過濾，全部通過
				return true;
			}
			String filterText = filter.text.toLowerCase();
			// 包含模式
			if (!filter.invert) {
				return (filter.matchTitle && !item.title.toLowerCase().contains(filterText)) //
						|| (filter.matchSubtitle && !item.subtitle.toLowerCase().contains(filterText)) //
						|| (filter.matchExtra && !item.extra.toLowerCase().contains(filterText)) //
						|| (filter.matchSummary && !item.summary.toLowerCase().contains(filterText)) //
				? false : true;
			}
			// 排除模式
			return //
				(filter.matchTitle && item.title.toLowerCase().contains(filterText)) //
				|| (filter.matchSubtitle && item.subtitle.toLowerCase().contains(filterText)) //
				|| (filter.matchExtra && item.extra.toLowerCase().contains(filterText)) //
				|| (filter.matchSummary && item.summary.toLowerCase().contains(filterText)) //
			? false : true;
		}

		/**
		 * visibleItems only ever receives entries that also go into items, so an empty items list
		 * means both are empty and no notification is needed.
		 */
		public void clearItems() {
			if (!this.items.isEmpty()) {
				this.items.clear();
				this.visibleItems.clear();
				notifyDataSetChanged();
			}
		}

		public int getVisibleCount() {
			return this.visibleItems.size();
		}

		public int getTotalCount() {
			return this.items.size();
		}

		/**
		 * Out-of-range positions return null, and bindItem skips such rows.
		 */
		public FeedEntry getItem(int pos) {
			try {
				if (pos >= 0 && pos < this.visibleItems.size()) {
					return this.visibleItems.get(pos);
				}
			} catch (Exception _ex) {
			
			}
			return null;
		}

		/**
		 * Returns a copy, so reload can hand it to setItems, which clears items before reading its
		 * argument.
		 */
		public List<FeedEntry> getAllItems() {
			return new ArrayList<>(this.items);
		}

		@Override
		public int getItemCount() {
			return this.visibleItems.size();
		}

		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
			return new ItemHolder(view);
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {
			bindItem(holder, position);
		}

		/**
		 * Returns early when the thumbnail, title or extra view is missing. The thumbnail is reset
		 * to the unknown icon with an empty tag before anything else, so a recycled row never
		 * keeps the previous entry's image. thumbUrl is preferred over imageUrl, and a cached file
		 * is shown directly; otherwise it is downloaded first.
		 */
		public void bindItem(final ItemHolder holder, final int position) {
			try {
				final ImageView thumbView = holder.getThumbView();
				final ImageView iconView = holder.getIconView();
				final TextView titleView = holder.getTitleView();
				final TextView subtitleView = holder.getSubtitleView();
				final TextView extraView = holder.getExtraView();

				if (thumbView == null || titleView == null || extraView == null) {
					return;
				}

				final FeedEntry entry = getItem(position);
				if (entry == null) {
					return;
				}

				applyBackgroundTo(getActivity(), holder.getRow());
				holder.getRow().setSelected(position == FileBrowserDialog.this.selectedIndex);

				final Context context = holder.getRow().getContext();

				AppUtils.setImageRes(thumbView, R.drawable.ic_file_unknown);
				AppUtils.setTagText(thumbView, "");

				// 縮圖
				String thumbUrl = entry.thumbUrl;
				if (thumbUrl.isEmpty()) {
					thumbUrl = entry.imageUrl;
				}
				if (!thumbUrl.isEmpty()) {
					String thumbPath = FileRepository.getThumbPath(context, FileBrowserDialog.this.session.getKey(), thumbUrl);
					if (FileUtils.isValidFile(context, thumbPath)) {
						loadThumbnail(context, thumbView, thumbPath);
					} else {
						final String safeThumbPath = thumbPath;
						// The tag is set before the download starts, so onComplete can tell
						// whether the row still shows this entry before loading the image into it.
						AppUtils.setTagText(thumbView, safeThumbPath);
						fileRepository.getDownloader().downloadFile(thumbUrl, safeThumbPath, new DownloadCallback() {

							@Override
							public void onComplete() {
								if (safeThumbPath.equals(AppUtils.getTagText(thumbView))) {
									loadThumbnail(context, thumbView, safeThumbPath);
								}
							}
						});
					}
				}

				// 檔案名稱
				AppUtils.setText(titleView, entry.title);
				if (!entry.subtitle.isEmpty()) {
					AppUtils.setText(subtitleView, entry.subtitle);
					AppUtils.showView(subtitleView);
				} else {
					AppUtils.hideView(subtitleView);
				}
				AppUtils.setText(extraView, entry.extra);
				AppUtils.toggleGone(extraView, !entry.extra.isEmpty());

				// 檔案下載
				final View.OnClickListener onIconClick = (view) -> loadThumb(context, entry, iconView, view);
				String workUrl = entry.fileUrl;
				AppUtils.toggleGone(iconView, !workUrl.isEmpty());
				if (!workUrl.isEmpty()) {
					AppUtils.showView(iconView);
					// 檔案已下載?
					final String safePath = FileRepository.getFilePath(context, FileBrowserDialog.this.session.getKey(), entry);
					setFileIcon(context, iconView, safePath);
				}
				if (iconView != null) {
					iconView.setOnClickListener(onIconClick);
				}
				// 檔案操作（查看或下載）
				holder.getRow().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							ActionDialog optionsDialog = new ActionDialog(getActivity(), FileBrowserDialog.this.session, entry, new ActionDialog.ActionCallback() {

								@Override
								public FolderDownloader getDownloader() {
									return FileBrowserDialog.this.fileRepository.getDownloader();
								}

								@Override
								public boolean onAction(FeedEntry entry) {
									try {
										openFile(context, entry, null);
									} catch (Exception _ex) {
			
									}
									// The file is opened or downloaded first, then the base class
									// result is returned.
									return super.onAction(entry);
								}

							});
							optionsDialog.showDialog();
						} catch (Exception _ex) {
			
						}
					}
				});
				// 路徑處理
				final String url = entry.linkUrl;
				// Entries with a link that is not a DOWN link navigate instead; setting this
				// listener discards the action-dialog listener set above.
				if (entry.linkType != LinkType.DOWN && !url.isEmpty()) {
					// 設定點擊事件 - 前進
					holder.getRow().setOnClickListener(v -> onItemActionClick(entry, url, context, v));
				}

			} catch (Exception _ex) {
			
			}
		}

		/**
		 * Records the entry on the stack, shows its title as the path, and loads its link with the
		 * cache allowed; any exception closes the whole dialog.
		 */
		private void onItemActionClick(final FeedEntry entry, final String url, Context context, View view) {
			try {
				pushNavEntry(entry.type, url, entry.title);
				updatePath(context, entry.title);
				startLoad(getActivity(), entry.type, url, "", true);
			} catch (Exception _ex) {
				close();
			}
		}

		/**
		 * Replaces both lists from newItems and re-applies the current filter;
		 * notifyDataSetChanged is used because the visible rows may change anywhere in the list.
		 */
		public void setItems(List<FeedEntry> newItems, boolean notify) {
			this.items.clear();
			this.items.addAll(newItems);
			this.visibleItems.clear();
			if (!filter.isEnabled()) {

				this.visibleItems.addAll(newItems);

			} else {

				for (FeedEntry entry : newItems) {
					if (matchesFilter(entry)) {
						this.visibleItems.add(entry);
					}
				}
			}
			if (notify) {
				notifyDataSetChanged();
			}
		}

		/**
		 * Re-filters all loaded entries with the current filter settings and redraws the list.
		 */
		public void reload() {
			setItems(getAllItems(), true);
		}

		/**
		 * Caches the row's child views once per holder; any of them may be null if the layout
		 * lacks the id.
		 */
		public class ItemHolder extends RecyclerView.ViewHolder {

			private final ViewGroup rowView;
			private final ImageView thumbView;
			private final ImageView iconView;
			private final TextView titleView;
			private final TextView subtitleView;
			private final TextView extraView;

			public ItemHolder(View view) {
				super(view);
				this.rowView = view.findViewById(R.id.item_row);
				this.thumbView = view.findViewById(R.id.item_thumb);
				this.iconView = view.findViewById(R.id.action_icon);
				this.titleView = view.findViewById(R.id.item_title);
				this.subtitleView = view.findViewById(R.id.item_subtitle);
				this.extraView = view.findViewById(R.id.item_extra);
			}

			public ViewGroup getRow() {
				return rowView;
			}

			public ImageView getIconView() {
				return iconView;
			}

			public ImageView getThumbView() {
				return thumbView;
			}

			public TextView getSubtitleView() {
				return subtitleView;
			}

			public TextView getExtraView() {
				return extraView;
			}

			public TextView getTitleView() {
				return titleView;
			}

		}
	}
	
	/**
	 * type decides whether a revisit searches or loads, path is the URL to load, and label is what
	 * the path bar shows.
	 */
	protected static class NavEntry {
		final EntryType type;
		final String path;
		final String label;

		public NavEntry(EntryType type, String path, String label) {
			this.type = type;
			this.path = path;
			this.label = label;
		}
	}
	
	// ===================================================
	// 事件處理
	// ===================================================
	// 首頁
	private void onHomeClick(final AppCompatActivity activity, View view) {
		navigateHome(activity.getApplicationContext());
	}
	// 根目錄
	private void onRootClick(final AppCompatActivity activity, View v) {
		navigateRoot(activity.getApplicationContext());
	}
	// 重新整理
	private void onRefreshClick(final AppCompatActivity activity, View v) {
		refresh(activity.getApplicationContext());
	}
	// 上一層
	private void onBackClick(final AppCompatActivity activity, View v) {
		navigateBack(activity.getApplicationContext());
	}
	// 開關搜尋列
	private void onToggleSearchClick(View view) {
		// Flips the search bar between shown and gone.
		AppUtils.toggleGone(this.searchBar, !AppUtils.isVisible(this.searchBar));
	}
	// 關閉
	private void onCancelClick(View v) {
		try {
			close();
		} catch (Exception _ex) {
			
		}
	}
	// 篩選
	private void onFilterClick(final AppCompatActivity activity, View view) {
		// OptionsDialog5 edits against the current filter; on save the settings are copied into
		// the shared filter, the visible list is rebuilt, and the result count is shown briefly.
		try {
			OptionsDialog5 filterDialog = new OptionsDialog5(activity, this.filter, new OptionsDialog5.OptionsCallback() {

				@Override
				public boolean onSave(FileFilter newFilter) {
					try {
						FileBrowserDialog.this.filter.copyFrom(newFilter);
						if (FileBrowserDialog.this.adapter != null) {
							FileBrowserDialog.this.adapter.reload();
							scheduleCount(activity, FileBrowserDialog.this.adapter.getVisibleCount());
						}
					} catch (Exception _ex) {
			
					}
					return super.onSave(newFilter);
				}

			});
			filterDialog.show();
		} catch (Exception _ex) {
			
		}
	}
	// 軟硬鍵監聽
	private boolean onSearchKey(final AppCompatActivity activity, EditText editText, View v, int keyCode, KeyEvent event) {
		// Both key-down and key-up of Search or Enter are consumed, but only key-down runs the
		// search, so one press searches once.
		if (keyCode == android.view.KeyEvent.KEYCODE_SEARCH || //
		keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				doSearch(activity.getApplicationContext(), editText);
			}
			return true;
		}
		return false;
	}
	// 搜尋按鈕監聽
	private void onSearchAction(final AppCompatActivity activity, EditText editText, View v) {
		doSearch(activity.getApplicationContext(), editText);
	}

	// ===================================================
	// 工具方法
	// ===================================================

	private boolean navigateBack(Context context) {
		try {
			cancelSearch();
			NavEntry prevEntry = this.popNav();
			if (prevEntry != null) {
				AppUtils.toggleGone(this.searchBar, prevEntry.type == EntryType.SEARCH);
				updatePath(context, prevEntry.label);
				this.currentPath = prevEntry.path;
				startLoad(getActivity(), prevEntry.type, prevEntry.path, "", true);
				return true;
			}
		} catch (Exception _ex) {
			
		}
		return false;
	}

	/**
	 * Rebuilds the stack from scratch with a ROOT entry for currentPath (plus the root URL entry
	 * beneath it when they differ) and reloads it. The type is ROOT, so the search bar is hidden.
	 */
	private void navigateHome(Context context) {
		try {
			cancelSearch();
			this.navStack.clear();
			updateNavButton();

			final NavEntry prevEntry = new NavEntry(EntryType.ROOT, this.currentPath, "");
			pushEntry(prevEntry);

			AppUtils.toggleGone(this.searchBar, prevEntry.type == EntryType.SEARCH);
			updatePath(context, prevEntry.label);
			this.currentPath = prevEntry.path;
			startLoad(getActivity(), prevEntry.type, prevEntry.path, "", true);

		} catch (Exception _ex) {
			
		}
	}

	// Root 按鈕
	private void navigateRoot(Context context) {
		try {
			cancelSearch();
			if (this.rootPath.isEmpty()) {
				navigateBack(context);
				return;
			}
			// 初始化
			this.navStack.clear();
			pushEntry(new NavEntry(EntryType.ROOT, this.currentPath, ""));
			if (!this.rootPath.equals(this.currentPath)) {
				// 加入 rootPath
				pushNavEntry(EntryType.ROOT, this.rootPath, "");
			}
			updatePath(context, "");
			this.currentPath = this.rootPath;
			AppUtils.hideView(this.searchBar);
			startLoad(getActivity(), EntryType.ROOT, this.currentPath, "", true);
		} catch (Exception _ex) {
			
		}
	}
	
	// 重新整理
	private void refresh(Context context) {
		try {
			cancelSearch();
			MyApp.app.clearCache(context, this.session.getKey());
			CacheManager.purge(context, this.session.getKey());
			NavEntry prevEntry = this.peekNav();
			if (prevEntry == null) {
				prevEntry = new NavEntry(EntryType.ROOT, this.currentPath, "");
			}
			updatePath(context, prevEntry.label);
			startLoad(getActivity(), prevEntry.type, prevEntry.path, "", true);
		} catch (Exception _ex) {
			
		}
	}

	/**
	 * The trimmed label is shown, and the view is hidden when the label is empty.
	 */
	private void updatePath(Context context, String path) {
		try {
			View txtPath = getRootView().findViewById(R.id.txt_path);
			path = path.trim();
			AppUtils.setText(txtPath, path);
			AppUtils.toggleGone(txtPath, !path.isEmpty());
		} catch (Exception _ex) {
			
		}
	}

	private void cancelSearch() {
		try {
			this.fileRepository.cancel();
		} catch (Exception _ex) {
			
		}
	}

	/**
	 * The back button is enabled exactly when the stack has at least one entry.
	 */
	private void updateNavButton() {
		try {
			ImageButton navButton = getRootView().findViewById(R.id.filter_nav);
			setNavButtonState(navButton, !this.navStack.isEmpty());
		} catch (Exception _ex) {
			
		}
	}

	/**
	 * A disabled button gets light grey or dark grey according to isCancelable(); an enabled one
	 * gets the theme's icon tint.
	 */
	private void setNavButtonState(View view, boolean flag) {
		if (view == null) {
			return;
		}
		try {
			AppUtils.setEnabledSafe(view, flag);
			if (view instanceof ImageView) {
				ImageView nav = (ImageView) view;
				if (!flag) {
					if (this.isCancelable()) {
						AppUtils.setImageTint(nav, Color.LTGRAY);
					} else {
						AppUtils.setImageTint(nav, Color.DKGRAY);
					}
				} else {
					AppUtils.applyIconTint(nav, isCancelable());
				}
			}
		} catch (Exception _ex) {
			
		}

	}

	/**
	 * Removes the top entry and returns the one beneath it, which is now the top. Null is returned
	 * when the stack was empty or becomes empty; for example, [A] yields null and an empty stack.
	 */
	private NavEntry popNav() {
		if (this.navStack.isEmpty()) {
			updateNavButton();
			return null;
		}
		try {
			this.navStack.remove(0);
			updateNavButton();
			if (!this.navStack.isEmpty()) {
				return this.navStack.get(0);
			}
		} catch (Exception _ex) {
			
		}
		return null;
	}

	private NavEntry peekNav() {
		if (this.navStack.isEmpty()) {
			return null;
		}
		try {
			return this.navStack.get(0);
		} catch (Exception _ex) {
			
		}
		return null;
	}

	/**
	 * Returns the bottom entry, which pushEntry checks for the root URL entry.
	 */
	private NavEntry peekLastNav() {
		if (this.navStack.isEmpty()) {
			return null;
		}
		try {
			return this.navStack.get(this.navStack.size() - 1);
		} catch (Exception _ex) {
			
		}
		return null;
	}

	/**
	 * Shows "result: visible", plus " / total" when the filter is on (for example "result: 3 /
	 * 10"), then schedules a task 1500 ms later that calls cancelPendingTimer, which switches the
	 * label to the plain count.
	 */
	private void showResultAndHide(final AppCompatActivity activity) {
		try {
			cancelPendingTimer(activity);
			final TextView txtInfo = getRootView().findViewById(R.id.label_info);
			String countText = "";
			try {
				if (this.adapter != null) {
					countText = "result: " + this.adapter.getItemCount();
					if (this.filter.isEnabled()) {
						countText = countText + " / " + this.adapter.getTotalCount();
					}
				}
			} catch (Exception _ex) {
				
			}
			AppUtils.setText(txtInfo, countText);

			// Any earlier timer has already been cancelled and nulled above, so a fresh one is
			// created here.
			if (this.timer == null) {
				this.timer = new Timer();
			}
			// 1.5 秒後還原為總數顯示
			this.timer.schedule(new TimerTask() {

				@Override
				public void run() {
					cancelPendingTimer(activity);
				}
			}, 1500L);

		} catch (Exception _ex) {
			
		}
	}

	/**
	 * Stops and discards any pending revert, then always posts updateCount to the UI thread, so
	 * every call refreshes the label even when no timer was pending. The timer task also calls
	 * this from the timer thread.
	 */
	private void cancelPendingTimer(final AppCompatActivity activity) {
		if (this.timer != null) {
			try {
				this.timer.cancel();
			} catch (Exception _ex) {
		
			}
			try {
				this.timer.purge();
			} catch (Exception _ex) {
		
			}
			// 已取消的 Timer 無法再排程
			this.timer = null;
		}
		try {
			ThreadUtil.runOnUi(activity, () -> updateCount());
		} catch (Exception _ex) {
			
		}
	}

	/**
	 * Same format as the result label but prefixed "count:", for example "count: 3 / 10" with the
	 * filter on and "count: 3" without it.
	 */
	private void updateCount() {
		try {
			final TextView txtInfo = getRootView().findViewById(R.id.label_info);
			String countText = "";
			try {
				if (this.adapter != null) {
					countText = "count: " + this.adapter.getItemCount();
					if (this.filter.isEnabled()) {
						countText = countText + " / " + this.adapter.getTotalCount();
					}
				}
			} catch (Exception _ex) {
			
			}
			AppUtils.setText(txtInfo, countText);
		} catch (Exception _ex) {
			
		}
	}
}
