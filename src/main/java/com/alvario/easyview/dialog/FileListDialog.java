/*
 * Lists the files found by scanning a folder chosen from the given source protocol, and lets the
 * user copy one file to another folder or delete one or all of them. The constructor builds the
 * views and then starts a scan. The scanner's callbacks gather parsed records into a local list,
 * which is swapped into `items` on the UI thread and handed to FileListView. FileRowCallbacks
 * binds each row and opens its menu by indexing `items` with the adapter position, so every
 * deletion removes the same index from both `items` and the list view. A lazily created
 * main-looper Handler passes message codes to handleUiMessage, then MessageDispatcher, then
 * handleServiceMessage, and dismissal reports back through FileListListener.onClosed.
 */
package com.alvario.easyview.dialog;

import tree.TreeAdapter;
import tree.TreeNode;

import app.cachesize.ThumbCache;

import app.config.ActivityTracker;
import app.config.AppUtils;
import app.config.Protocol;
import app.config.StorageHelper;
import app.config.ToastHelper;

import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileScanner;
import app.files.FileUtils;
import app.files.StorageEntry;

import app.reader.settings.CopyMode;
import app.reader.settings.LogFilter;
import app.reader.settings.MenuId;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;

import app.text.AttributeMap;

import chooser.DialogHost;
import chooser.FileChooserListener;
import app.theme.ThemeStyle;

import app.viewer.ConnectCounter;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;

import app.ftp.CacheManager;
import app.ftp.RemoteFileCache;

import download.ThreadUtil;

import ui.filelist.ListBinder;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ZipListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * setupViews must run before any scan completes, because the completion step writes into fileList.
 */
public class FileListDialog extends BaseDialog2 {

	/**
	 * By default onClosed forwards to onClose, so a subclass may override either one; onClosed
	 * ignores the boolean that onClose returns.
	 */
	public static abstract class FileListListener {
		public void onClosed(FileListDialog dialog) {
			onClose(dialog);
		}
		public boolean onClose(FileListDialog dialog) {
			return false;
		}
	}

	private static final ThemeStyle defaultTheme = ThemeStyle.DARK_FULL;

	private final FileListListener listener;
	/**
	 * Alias of this, handed to the listener from inside the anonymous lifecycle callback in
	 * setupViews.
	 */
	private final FileListDialog owner = this;
	private final Protocol source;
	/**
	 * Raw list of FileRecord that is replaced as a whole when a scan finishes; its order and size
	 * must match the adapter rows, because rows are looked up here by adapter position.
	 */
	private final List items = new ArrayList();
	/**
	 * Fixed tab value: it sets the list mode in setupViews and picks the branch taken in
	 * confirmDelete and deleteFiles.
	 */
	private final MenuTab menuTab = MenuTab.MENU_TAB_FAVOR;
	/**
	 * Stays null until setupViews creates it; handlers that run earlier either check for null or
	 * swallow the exception.
	 */
	private FileListView fileList = null;

	/**
	 * Starts true to match the fileList.collapse() call in setupViews.
	 */
	private boolean compactView = true;
	/**
	 * Created on first use by ensureHandler; copy, move and delayed device messages are all routed
	 * through it.
	 */
	private Handler handler = null;

	public FileListDialog(AppCompatActivity activity, Protocol source, FileListListener listener) {
		// The constructor builds the views, creates the dialog, and then starts loading
		// files.
		super(activity, 2131492990, 2131297455, defaultTheme, true);
		this.listener = listener;
		this.source = source;

		// The views and fileList have to exist before reloadFiles, whose scan completion calls
		// fileList.setItemsAndNotify.
		setupViews(activity, source);
		reloadFiles(activity);
	}

	/**
	 * Shows a preview of at most three names, followed by "...". Null records and records with
	 * empty names are skipped, and if no names remain no dialog appears. Example: with records a,
	 * b, c, d the names list becomes [a, b, c, ...]. With exactly three records the "..." is still
	 * added, because the check runs right after the third name.
	 */
	private void showConfirmDialog(final List<FileRecord> list, int titleResId, int messageResId) {
		if (list == null || list.isEmpty())
			return;

		List<String> names = new ArrayList();
		for (FileRecord item : list) {
			if (item == null) 
				continue;

			String name = item.getName(true);
			if (name == null || name.isEmpty()) 
				continue;

			names.add(name);
			if (names.size() >= 3) {
				names.add("...");
				break;
			}
		}

		if (names.isEmpty()) 
			return;

		final FileListDialog dialog = this;
		AppUtils.clearCurrentFocus(getActivity());

		String title = AppUtils.getStringRes(getActivity(), titleResId);
		// Concatenation uses List.toString, so the message begins with the bracketed,
		// comma-separated names.
		String message = names + "\n\n" + AppUtils.getStringRes(getActivity(), messageResId);

		// The positive button goes to confirmDelete through onDeleteAllConfirmed; the negative
		// button has no listener.
		ThemeUtils.showDialog(getActivity(), ThemeUtils.createDialogBuilder(getActivity()).setTitle(title).setMessage(message).setPositiveButton(AppUtils.getStringRes(getActivity(), 2131820720),
			(dlg, which) -> dialog.onDeleteAllConfirmed(list, dlg, which)).setNegativeButton(AppUtils.getStringRes(getActivity(), 2131820715), null));
	}

	private Handler ensureHandler() {
		if (handler == null) {
			// The callback returns handleUiMessage's result, so a message that is not handled
			// reports false to the Handler.
			handler = new Handler(Looper.getMainLooper(), message -> FileListDialog.this.handleUiMessage(message));
		}
		return handler;
	}

	private FileListView getListView() {
		return fileList;
	}

	/**
	 * Adapts the dialog button signature to confirmDelete; the dialog and which arguments are not
	 * read.
	 */
	private void onDeleteAllConfirmed(List<FileRecord> list, DialogInterface dialog, int which) {
		confirmDelete(list);
	}

	private void onDeleteConfirmed(List<FileRecord> list, DialogInterface dialog, int which) {
		deleteFiles(list);
	}

	/**
	 * Works on a copy of the message and registers this dialog's handler with MyApp each time. It
	 * then reads the optional "file" string extra. Codes that return true inside the switch are
	 * consumed. Codes that break go on to MessageDispatcher.dispatchMessageCode and then to
	 * handleServiceMessage. Any exception makes it return false.
	 */
	private boolean handleUiMessage(Message message) {
		final Message msg = new Message();
		try {
			msg.copyFrom(message);
			// Set on every message, so MyApp keeps pointing at this dialog's handler while
			// messages keep coming here.
			MyApp.instance.setHandler(ensureHandler());

			String path = "";
			try {
				if (msg.getData() != null)
					path = (String)msg.getData().getString("file");
			} catch (Exception ie) { }

			MessageCode code = MessageCode.fromCode(msg.what);
			// Tab switches and update checks reload and stop here; the other list codes do their
			// work and then fall through to the general dispatch after the switch.
			switch (code) {
				case WM_TAB_FILE:
				case WM_TAB_HISTORY:
				case WM_TAB_FAVOR:
				case WM_TAB_BOOKMARK:
				case WM_TAB_FIND:
				case WM_FILELIST_UPDATE_CHECK: {
					reloadList(getActivity());
					return true;
				}

				case WM_FILELIST: {
					reloadList(getActivity());
					break;
				}

				case WM_FILELIST_LISTVIEW_UPDATE: {
					try {
						if (fileList != null) {
							// The selected-path set is rebuilt from the current list before the
							// refresh, so the selection survives the redraw.
							fileList.setSelectedFiles(ListBinder.buildPathList(getActivity(), fileList));
							fileList.refresh();
						}
					} catch (Exception ie) { }
					break;
				}

				case WM_FILELIST_UPDATE: {
					try {
						if (fileList != null) {
							// requestRefresh is bracketed by incrementUpdate and decrementUpdate.
							fileList.incrementUpdate();
							fileList.requestRefresh();
							fileList.decrementUpdate();
						}
					} catch (Exception ie) { }
					break;
				}

				case WM_FILELIST_UPDATE_FORCE: {
					try {
						if (fileList != null) {
							fileList.incrementUpdate();
							fileList.refreshIfNeeded(true);
							fileList.decrementUpdate();
						}
					} catch (Exception ie) { }
					break;
				}

				case WM_FILELIST_UPDATE_INVALIDATE: {
					reloadList(getActivity());
					break;
				}

				case WM_MSG_FILE_FIRST: {
					MessageDispatcher.showResource(getActivity(), LogFilter.SYSTEM, 2131821735);
					break;
				}

				case WM_MSG_FILE_LAST: {
					MessageDispatcher.showResource(getActivity(), LogFilter.SYSTEM, 2131821736);
					break;
				}

				case CODE_FILELIST_UPDATE_ITEM: {
					try {
						// The row is selected by the path taken from the message's "file" extra,
						// and only while the main screen is active.
						if (ActivityTracker.isMainScreenActive() && fileList != null && !path.isEmpty())
							fileList.selectByName(path);
					} catch (Exception ie) { }
					break;
				}

				case ACTIVITY_RESULT_OK: {
					// Consumed without doing anything, so it never reaches MessageDispatcher or
					// handleServiceMessage.
					return true;
				}

				case WM_FILELIST_RELOAD:
				case WM_FILELIST_RELOAD_POS: {
					reloadList(getActivity());
					break;
				}

				case WM_FILELIST_INVALIDATE: {
					try {
						if (fileList != null)
							fileList.preloadVisible(true);
					} catch (Exception ie) { }
					return true;
				}

				default:
					break;
			}

			// The general dispatcher gets the first chance; handleServiceMessage only sees codes
			// that it did not handle.
			boolean handled = MessageDispatcher.dispatchMessageCode(getActivity(), msg, code);
			if (handled) 
				return true;

			if (handleServiceMessage(msg)) 
				return true;
		} catch (Exception ex) {
			return false;
		}
		return false;
	}

	private void onCloseClicked(View view) {
		try {
			// Errors from close are swallowed, so a failing close leaves the dialog as it is with
			// no report.
			close();
		} catch (Exception ex) { }
	}

	/**
	 * Flips compactView, updates the toggle icon from the new value, and then either collapses the
	 * list or rebuilds its adapter for the expanded view.
	 */
	private void onToggleClicked(AppCompatActivity activity, View view) {
		try {
			boolean nextCompact = !compactView;
			compactView = nextCompact;
			updateToggle(activity, nextCompact);
			if (compactView) {
				fileList.collapse();
			} else {
				fileList.invalidateAdapter();
			}
		} catch (Exception ex) { }
	}

	private void onDeleteAllClicked(View view) {
		try {
			// A copy is passed, so rows removed from items while the prompt is open do not change
			// the list that is being confirmed.
			promptDeleteAll(new ArrayList<>(items));
		} catch (Exception ex) { }
	}

	private void reloadList(AppCompatActivity activity) {
		reloadFiles(activity);
	}

	/**
	 * A second confirmation dialog is shown only on the file tab when MyApp's confirm-delete
	 * setting is on; otherwise the records are deleted at once.
	 */
	private void confirmDelete(final List<FileRecord> list) {
		try {
			AppUtils.clearCurrentFocus(getActivity());
			if (menuTab == MenuTab.MENU_TAB_FILE && MyApp.instance.isConfirmDelete()) {
				final FileListDialog dialog = this;
				ThemeUtils.showDialog(getActivity(), ThemeUtils.createDialogBuilder(getActivity()).setTitle(2131820959).setMessage(2131820834)
					.setPositiveButton(AppUtils.getStringRes(getActivity(), 2131820720),
						(dlg, which) -> dialog.onDeleteConfirmed(list, dlg, which))
					.setNegativeButton(AppUtils.getStringRes(getActivity(), 2131820715), null));
			} else {
				deleteFiles(list);
			}
		} catch (Exception ex) { }
	}

	private static void onDismissed(DialogInterface dialog) { }

	/**
	 * Posts a progress message 500 ms ahead and starts a scan of the folder with the allowed
	 * extensions. Batches of entry strings are parsed into FileRecord objects marked as files and
	 * added to a local list. When the scan finishes, that list is swapped into items on the UI
	 * thread. If starting the scan throws, the catch sends the close message so the progress
	 * indicator does not stay pending.
	 */
	private void loadFiles(AppCompatActivity activity, String folder) {
		try {
			MessageDispatcher.sendDelayedMessage(activity, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY, 500);

			// Collects every batch until onFinished; it belongs to a single scan, so each reload
			// starts with an empty list.
			final List list = new ArrayList();
			FileScanner scanner = new FileScanner();
			scanner.reset();
			scanner.startLegacyScan(activity, folder, FileExtensions.getAllowedExtensions(false), true, new FileScanner.Listener() {
				@Override
				public void onBatch(FileScanner scanner, List entries) {
					try {
						for (Object entryObj : entries) {
							try {
								// Each entry is parsed on its own: a null result or a parse
								// exception drops only that entry, not the rest of the batch.
								FileRecord item = FileRecord.parse((String)entryObj);
								if (item != null) {
									item.setIsFile(true);
									list.add(item);
								}
							} catch (Exception ie) { }
						}
					} catch (Exception ie) { }
				}

				@Override
				public void onFinished(FileScanner scanner) {
					try {
						// Closes the progress request from the start of the scan before the
						// UI-thread swap opens a new one.
						MessageDispatcher.sendMessage(activity, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);

						// items is replaced as a whole only after the scan finishes, so a partial
						// scan never reaches the adapter.
						// The adapter is updated on the UI thread. finally closes the progress
						// request even if setItemsAndNotify throws.
						ThreadUtil.runOnUi(activity, () -> {
							try {
								items.clear();
								items.addAll(list);
								list.clear();
								// A second delayed progress request covers the adapter update and
								// is closed in the finally block.
								MessageDispatcher.sendDelayedMessage(activity, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY, 500);
								fileList.setItemsAndNotify(items, true);
							} catch (Exception ie) {
							} finally {
								MessageDispatcher.sendMessage(activity, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
							}
						});
					} catch (Exception ie) { }
				}
			});
		} catch (Exception ex) {
			MessageDispatcher.sendMessage(activity, getDialog().dialogType, MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE);
		}
	}

	/**
	 * Two paths. On the file tab the cache layer deletes the records and calls onDeleted, which
	 * cleans up recents, marks and the tab's store and then removes the rows it reports. On other
	 * tabs each file is deleted directly through StorageEntry and only the files that were deleted
	 * are removed from the list. Both paths report SYSTEM when every record counts as a success
	 * and ERROR otherwise.
	 */
	private void deleteFiles(List<FileRecord> list) {
		try {
			AppUtils.clearCurrentFocus(getActivity());
			// An empty list returns before any request or message, so no empty result is shown.
			if (list.isEmpty()) 
				return;

			if (menuTab == MenuTab.MENU_TAB_FILE) {
				TabRefreshHelper.requestFileReload();
				FileBrowser.getCache().deleteFiles(getActivity(), null, new CacheManager.CancelSignal() {
					@Override
					public boolean isEnabled() {
						return true;
					}

					@Override
					public void onError(AppCompatActivity activity, int error) {
						super.onError(activity, error);
					}

					@Override
					public void onDeleted(AppCompatActivity activity, String dest, List downList, int locCount, int count) {
						// Flags for each store let history, favorites and bookmarks each be saved
						// once after the loop rather than once per record.
						int success = 0;
						int total = 0;
						boolean itemChanged = false;
						boolean historyChanged = false;
						boolean favorChanged = false;
						boolean bookmarkChanged = false;

						try {
							total = list.size();
							// Null entries are skipped but still counted in total, so a list
							// holding a null can never report full success.
							for (Object obj : list) {
								if (obj == null) 
									continue;

								FileRecord item = (FileRecord)obj;
								try {
									success++;
									String name = item.toString();

									if (MyApp.instance.removeRecent(getActivity(), name)) {
										historyChanged = true;
										TabRefreshHelper.requestHistoryAndFileReload();
									}

									if (MyApp.instance.removeMarks(getActivity(), name)) {
										bookmarkChanged = true;
										TabRefreshHelper.requestBookmarkReload();
									}

									if (menuTab == MenuTab.MENU_TAB_HISTORY) {
										if (MyApp.instance.removeHistory(getActivity(), name, false)) {
											historyChanged = true;
											TabRefreshHelper.requestHistoryAndFileReload();
										}
									} else if (menuTab == MenuTab.MENU_TAB_FAVOR) {
										if (MyApp.instance.removeFavorite(getActivity(), name, item.isFile(), false)) {
											favorChanged = true;
											try {
												TabRefreshHelper.requestFavorReload();
											} catch (Exception ie) {
											}
										}
									} else if (menuTab == MenuTab.MENU_TAB_BOOKMARK) {
										if (MyApp.instance.removeBookmark(getActivity(), name, false)) {
											bookmarkChanged = true;
											TabRefreshHelper.requestBookmarkReload();
										}
									}
								} catch (Exception ie) { }
							}

							if (historyChanged) {
								MyApp.instance.saveHistory(getActivity());
							}

							if (favorChanged) {
								MyApp.instance.saveFavorites(getActivity());
							}

							if (bookmarkChanged) {
								MyApp.instance.saveBookmarks(getActivity());
							}

							// Example: total 4 and success 4 shows the SYSTEM resource; total 4
							// with one null entry gives success 3 and shows the ERROR resource.
							if (success == total) {
								MessageDispatcher.showResource(getActivity(), LogFilter.SYSTEM, 2131821723);
							} else {
								MessageDispatcher.showResource(getActivity(), LogFilter.ERROR, 2131821724);
							}

							// downList names the paths the cache reports as deleted. Each one is
							// found by name, and the same index is removed from items, fileList
							// and the adapter, which keeps items aligned with the rows.
							for (String name : (List<String>)downList) {
								try {
									int idx = fileList.indexOfName(name);
									if (idx >= 0) {
										items.remove(idx);
										fileList.removeAt(idx);
										fileList.removeByPath(name, true);
										try {
											fileList.getAdapter().notifyItemRemoved(idx);
										} catch (Exception ie) { }
										itemChanged = true;
									}
								} catch (Exception ie) { }
							}

							// When no row matched by name, a full refresh is requested so the list
							// still reflects the deletion.
							if (!itemChanged) {
								fileList.requestRefresh();
							}
						} catch (Exception ie) { }
					}
				}, AppUtils.mapToKeys(list));
			} else {
				// Direct path: the deletes run on the calling thread, one StorageEntry per
				// record's file name.
				int success = 0;
				int total = list.size();
				boolean itemChanged = false;
				List<FileRecord> deleted = new ArrayList<>();

				for (FileRecord item : list) {
					try {
						StorageEntry newFile = new StorageEntry(getActivity(), item.getFileName());
						// Only records whose delete returns true count as successes; a false
						// result or an exception counts as a failure.
						if (newFile.delete()) {
							success++;
							deleted.add(item);
						}
					} catch (Exception ie) { }
				}

				// Example: 3 records with 2 deleted gives success 2 and total 3, so the ERROR
				// resource is shown, but the two deleted rows are still removed below.
				if (success == total) {
					MessageDispatcher.showResource(getActivity(), LogFilter.SYSTEM, 2131821723);
				} else {
					MessageDispatcher.showResource(getActivity(), LogFilter.ERROR, 2131821724);
				}

				for (FileRecord item : deleted) {
					try {
						String name = item.getFileName();
						// Rows are found by file name, not by the record's position in list,
						// because list may be a subset of items or a copy of it.
						int idx = fileList.indexOfName(name);
						if (idx >= 0) {
							items.remove(idx);
							fileList.removeAt(idx);
							fileList.removeByPath(name, true);
							try {
								fileList.getAdapter().notifyItemRemoved(idx);
							} catch (Exception ie) { }
							itemChanged = true;
						}
					} catch (Exception ie) { }
				}

				// A full refresh runs only when none of the deleted files matched a row.
				if (!itemChanged) {
					fileList.requestRefresh();
				}
			}
		} catch (Exception ex) { }
	}

	/**
	 * Delete-all and delete-selected differ only in their title and message resources; both end in
	 * showConfirmDialog and then confirmDelete.
	 */
	private void promptDeleteAll(List<FileRecord> list) {
		showConfirmDialog(list, 2131820960, 2131820833);
	}

	private void promptDeleteSelected(List<FileRecord> list) {
		showConfirmDialog(list, 2131820959, 2131820832);
	}

	/**
	 * Opens a folder chooser that starts at MyApp's lastFolder. Cancelling it also closes this
	 * dialog. A selection is parsed as a FileRecord and its trailing slash trimmed; an unparsable
	 * or empty folder returns false. Otherwise copyFiles or moveFiles is started with this
	 * dialog's handler, so its progress messages come back through handleServiceMessage, and the
	 * list is reloaded when the operation completes.
	 */
	private void showFolderPicker(final AppCompatActivity activity, final CopyMode mode, final List<FileRecord> list) {
		try {
			if (list.isEmpty()) 
				return;

			// An empty list returns before the chooser is created, so no chooser opens for
			// nothing.
			InputDialog2 folderDialog = new InputDialog2(activity, DialogHost.ffFolder, MyApp.instance.lastFolder, true, new FileChooserListener() {
				@Override
				public void onCancel(DialogInterface di) {
					try {
						FileListDialog.this.close();
					} catch (Exception ie) { }
				}

				@Override
				public boolean onSelected(DialogInterface di, String details) {
					try {
						MyApp.instance.refreshState();
						FileRecord item = FileRecord.parse(details);
						if (item == null) return false;
						String folder = AppUtils.trimTrailingSlash(item.getFileName());
						if (folder.isEmpty()) return false;

						if (mode == CopyMode.COPY) {
							FileBrowser.getCache().copyFiles(activity, FileListDialog.this.ensureHandler(), new CacheManager.CancelSignal() {
								@Override
								public boolean isEnabled() {
									return true;
								}

								@Override
								public void onCopied(AppCompatActivity act) {
									MyApp.instance.refreshState();
									FileListDialog.this.reloadList(act);
								}
							}, folder, AppUtils.mapToKeys(list));
						} else {
							FileBrowser.getCache().moveFiles(activity, FileListDialog.this.ensureHandler(), new CacheManager.CancelSignal() {
								@Override
								public boolean isEnabled() {
									return true;
								}

								@Override
								public void onMoved(AppCompatActivity act) {
									MyApp.instance.refreshState();
									FileListDialog.this.reloadList(act);
								}
							}, folder, AppUtils.mapToKeys(list));
						}
						// Returns true once the copy or move has been started, not when it has
						// finished.
						return true;
					} catch (Exception ex) { }
					return false;
				}
			});
			folderDialog.show();
		} catch (Exception ex) { }
	}

	/**
	 * Handles only codes whose name starts with "MSG_" and returns false for all others. Progress
	 * codes update or show the matching progress UI. OK codes close it and refresh data. Error and
	 * stop codes show the error and close progress. Any MSG_ code not listed falls to default and
	 * is treated as an error. Returns true after the switch and false if anything throws.
	 */
	private boolean handleServiceMessage(Message msg) {
		try {
			MessageCode code = MessageCode.fromCode(msg.what);
			if (!code.getName().startsWith("MSG_")) 
				return false;

			String path = "";
			try {
				if (msg.getData() != null)
					path = (String)msg.getData().getString("file");
			} catch (Exception ie) { }

			switch (code) {
				case MSG_FILE_DELETE: {
					MyApp.instance.updateFileProgress(getActivity());
					break;
				}

				case MSG_FILE_MOVE: {
					MyApp.instance.updateFileProgress(getActivity());
					break;
				}

				case MSG_FILE_COPY:
				case MSG_FILE_UPLOAD: {
					MyApp.instance.updateCopyProgress(getActivity());
					break;
				}

				case MSG_FILE_DOWN: {
					MyApp.instance.updateDownloadProgress(getActivity());
					break;
				}

				// Returns false after showing progress, unlike the other cases, which return true.
				case MSG_FILE_MOVE_START:
				case MSG_FILE_DELETE_START: {
					MyApp.instance.showFileProgress(getActivity());
					return false;
				} case MSG_FILE_DOWN_START: {
					MyApp.instance.showDownloadProgress(getActivity());

				} case MSG_DEVICE_UPDATE: {
					break;
				}

				case MSG_FILE_COPY_START:
				case MSG_FILE_UPLOAD_START: {
					MyApp.instance.showCopyProgress(getActivity());
					break;
				}

				case MSG_FILE_COPY_OK:
				case MSG_FILE_UPLOAD_OK: {
					MyApp.instance.closeCopyProgress(getActivity());
					MessageDispatcher.showResource(getActivity(), LogFilter.SYSTEM, 2131821720);
				}

				case MSG_CONNECT_OK: {
					break;
				}

				case MSG_FILE_MOVE_OK: {
					MyApp.instance.closeFileProgress(getActivity());
					MyApp.instance.reloadHistory(getActivity());
					MyApp.instance.reloadFavorites(getActivity());
					MyApp.instance.reloadBookmarks(getActivity());
					MessageDispatcher.showResource(getActivity(), LogFilter.SYSTEM, 2131821728);
					reloadList(getActivity());
					break;
				}

				case MSG_FILE_NOT_FOUND: {
					try {
						MyApp.instance.showFileNotFound(getActivity(), code);
						MyApp.instance.closeProgress(getActivity());
					} catch (Exception ie) { }
					break;
				}

				// Re-initializes storage and compares the USB path count with
				// StorageHelper.usbDeviceCount. When they differ, it recounts and posts the same
				// message again after 3000 ms. Polling stops once the counts match or once the
				// static ConnectCounter.count passes 10. That counter is only incremented here, so
				// later connects past the limit never schedule a retry.
				case MSG_DEVICE_CONNECT: {
					StorageHelper.ready = false;
					StorageHelper.initialize(getActivity(), true);
					ConnectCounter.count++;

					int newCnt = 0;
					try {
						newCnt = StorageHelper.getUsbPaths().count();
					} catch (Exception ie) { }

					if (newCnt != StorageHelper.usbDeviceCount && ConnectCounter.count <= 10) {
						StorageHelper.ready = false;
						StorageHelper.usbInit = false;
						StorageHelper.countUsbDevices(getActivity());
						StorageHelper.ready = false;
						sendDelayedMessage(MessageCode.MSG_DEVICE_CONNECT, 3000);
					}
					break;
				}

				case MSG_CONNECT_ERROR:
				case MSG_FILE_PREV_NEXT_ERROR: {
					MyApp.instance.showMessageError(getActivity(), code);
					MyApp.instance.closeProgress(getActivity());
					break;
				}

				case MSG_HIDE: {
					ToastHelper.dismiss();
					break;
				}

				case MSG_WAIT_CONNECT: {
					MessageDispatcher.showResource(getActivity(), LogFilter.SYSTEM, 2131821837);
					break;
				}

				case MSG_WAIT_WORK: {
					MessageDispatcher.showResourceMessage(getActivity(), LogFilter.SYSTEM, 2131821666, true);
					break;
				}

				case MSG_FILE_COPY_ERROR:
				case MSG_FILE_COPY_STOP:
				case MSG_FILE_UPLOAD_ERROR:
				case MSG_FILE_UPLOAD_STOP: {
					try {
						MyApp.instance.showMessageError(getActivity(), code);
						MyApp.instance.closeCopyProgress(getActivity());
						getListView().requestUpdate();
					} catch (Exception ie) { }
					break;
				}

				case MSG_FILE_DOWN_ERROR: {
					try {
						MyApp.instance.showMessageError(getActivity(), code);
						MyApp.instance.closeProgress(getActivity());
					} catch (Exception ie) { }
					break;
				}

				case MSG_FILE_DOWN_OK: {
					MyApp.instance.closeProgress(getActivity());
					break;
				}

				case MSG_FILE_DOWN_PERM_ERROR:
				case MSG_FILE_DOWN_STOP: {
					try {
						MyApp.instance.showMessageError(getActivity(), code);
						MyApp.instance.closeProgress(getActivity());
					} catch (Exception ie) { }
					break;
				}

				case MSG_FILE_MOVE_ERROR:
				case MSG_FILE_MOVE_STOP: {
					MyApp.instance.showMessageError(getActivity(), code);
					MyApp.instance.closeFileProgress(getActivity());
					break;
				}

				case MSG_FILE_DELETE_ERROR:
				case MSG_FILE_DELETE_STOP: {
					MyApp.instance.showMessageError(getActivity(), code);
					MyApp.instance.closeFileProgress(getActivity());
					break;
				}

				case MSG_FILE_DELETE_OK: {
					MyApp.instance.closeFileProgress(getActivity());
					try {
						// Reads the file list from the cache's last result, under the "file_list"
						// key, and cleans up after each deleted path.
						List<String> restored = AppUtils.getBundleStringList(FileBrowser.getCache().getLastResult(), "file_list");
						AttributeMap uniq = new AttributeMap();
						boolean historyChanged = false;
						boolean favorChanged = false;
						boolean bookmarkChanged = false;

						for (String file : restored) {
							try {
								FileRecord item = FileRecord.parse(file);
								if (item == null) 
									continue;

								String name = RemoteFileCache.resolvePathWithEncoding(getActivity(), item.getFileName(), item.isFile());
								if (name.isEmpty()) 
									name = "/_$($_temp_$)$_";

								// clear the cache of each folder only once
								if (!uniq.contains(name)) {
									uniq.putBoolean(name, true);
									FileBrowser.getCache().clearCache(getActivity(), name);
								}

								// Removals pass false and raise a flag; each changed store is
								// saved once after the loop.
								if (MyApp.instance.removeHistory(getActivity(), file, false)) {
									historyChanged = true;
								}

								if (MyApp.instance.removeFavorite(getActivity(), file, item.isFile(), false)) {
									favorChanged = true;
								}

								if (MyApp.instance.removeBookmarksOf(getActivity(), file, false)) {
									bookmarkChanged = true;
								}
							} catch (Exception ie) { }
						}

						if (historyChanged) MyApp.instance.saveHistory(getActivity());
						if (favorChanged) MyApp.instance.saveFavorites(getActivity());
						if (bookmarkChanged) MyApp.instance.saveBookmarks(getActivity());
					} catch (Exception ie) { }
					// The reload and the message run even if the cleanup above throws, because
					// that try block ends before them.
					reloadList(getActivity());
					MessageDispatcher.showResource(getActivity(), LogFilter.SYSTEM, 2131821723);
					break;
				}

				default: {
					// Any MSG_ code not listed above is treated as an error: the error message is
					// shown and progress is closed.
					MyApp.instance.showMessageError(getActivity(), code);
					MyApp.instance.closeProgress(getActivity());
					break;
				}
			}
		} catch (Exception ie) {
			return false;
		}
		return true;
	}

	private void updateToggle(AppCompatActivity activity, boolean compact) {
		try {
			// The icon comes from the compactView field, not from the compact argument, so callers
			// set the field first.
			ListBinder.setIconById(activity, R.id.btn_right_show, compactView);
		} catch (Exception ex) { }
	}

	private void reloadFiles(AppCompatActivity activity) {
		// Every reload rescans the folder that ThumbCache derives from source; nothing from an
		// earlier scan is reused.
		loadFiles(activity, ThumbCache.getDirForType(activity, source, true));
	}

	private void sendDelayedMessage(MessageCode code, int delayMs, String... msgPrefix) {
		// Goes through ensureHandler, so the delayed message comes back to handleUiMessage on the
		// main looper.
		AppUtils.sendFileMessageDelayed(ensureHandler(), code.getCode(), delayMs, msgPrefix);
	}

	/**
	 * Sets the title from source, with one resource for CACHE and another for everything else. It
	 * wires the cancel, toggle and delete-all buttons and builds fileList over the RecyclerView
	 * with one ZipListAdapter and FileRowCallbacks. The list is set up as single-select,
	 * non-scrolling, without search and collapsed. Lifecycle callbacks and a cancel listener are
	 * registered before createDialog and setContentView run.
	 */
	public void setupViews(final AppCompatActivity activity, Protocol source) {
		final FileListDialog dialog = this;
		TextView titleText = (TextView)getContentView().findViewById(R.id.txt_title);
		if (titleText != null) {
			AppUtils.setTextFromResource(titleText, source == Protocol.CACHE ? 2131821200 : 2131821199);
		}

		ImageButton cancelView = (ImageButton)getContentView().findViewById(R.id.btn_cancel);
		if (cancelView != null) {
			cancelView.setOnClickListener(v -> dialog.onCloseClicked(v));
		}

		final FileListDialog fileDialog = this;
		// Qualified inner-class creation: FileRowCallbacks needs an enclosing FileListDialog
		// instance.
		FileRowCallbacks adapterCallback = fileDialog.new FileRowCallbacks(fileDialog, activity);

		RecyclerView rv = (RecyclerView)getContentView().findViewById(R.id.vw_file_list);
		fileList = new FileListView(menuTab.getMode(), null, rv, Collections.singletonList(new ZipListAdapter(2131493199)), adapterCallback);

		ImageButton toggleButton = (ImageButton)getContentView().findViewById(R.id.btn_right_show);
		if (toggleButton != null) {
			try {
				updateToggle(activity, compactView);
				toggleButton.setOnClickListener(v -> dialog.onToggleClicked(activity, v));
			} catch (Exception ex) { }
		}

		fileList.setMode(menuTab.getMode());
		fileList.setSingleSelect(true);
		fileList.setScrollable(false);
		fileList.setSearchEnabled(false);
		// Collapsed at start to match the initial compactView value of true.
		fileList.collapse();
		fileList.requestUpdate();

		try {
			ImageButton deleteAllButton = (ImageButton)getContentView().findViewById(R.id.btn_left_hide);
			if (deleteAllButton != null) {
				deleteAllButton.setOnClickListener(v -> dialog.onDeleteAllClicked(v));
			}
		} catch (Exception ie) { }

		setCallback(new ThemedDialog.LifecycleCallback() {
			@Override
			public void onDismissed() {
				try {
					if (dialog.listener != null) {
						// Listener errors are swallowed so that super.onDismissed always runs.
						dialog.listener.onClosed(dialog.owner);
					}
				} catch (Exception ie) { }
				super.onDismissed();
			}

			@Override
			public void onShown() {
				// When the dialog is shown, the list scrolls to the selected row, if there is one.
				if (fileList.getSelectedIndex() >= 0) {
					try {
						if (fileList != null) {
							fileList.scrollTo(fileList.getSelectedIndex());
						}
					} catch (Exception ie) { }
				}
			}
		});

		// The cancel listener does nothing; createDialog is called only after every listener and
		// callback has been registered.
		setCancelListener(di -> FileListDialog.onDismissed(di)).createDialog();
		setContentView();
	}

	/**
	 * Adapter callbacks that fill each row from dialog.items and open a three-item menu when a row
	 * or its overlay image is tapped.
	 */
	class FileRowCallbacks extends TreeAdapter.AdapterCallback {

		final AppCompatActivity activity;
		final FileListDialog dialog;

		FileRowCallbacks(FileListDialog dialog, AppCompatActivity activity) {
			this.dialog = dialog;
			this.activity = activity;
		}

		@Override
		public void onBindItem(final RecyclerView.ViewHolder vh, int position, TreeNode node) {
			if (vh == null) return;
			try {
				ZipListAdapter.ZipItemHolder holder = (ZipListAdapter.ZipItemHolder)vh;
				try {
					AppCompatActivity activity = getActivity();
					dialog.applyBackgroundTo(activity, holder.getRowView());
				} catch (Exception ie) { }

				// If the holder has no adapter position (-1), items.get throws and the exception
				// is swallowed.
				int pos = vh.getAdapterPosition();
				// The adapter position from vh.getAdapterPosition() indexes straight into dialog.items, so items
				// must stay in the same order and size as the adapter rows.
				FileRecord item = (FileRecord)dialog.items.get(pos);
				ListBinder.bindListItem(item.toString(), activity, true, holder, dialog.fileList, pos, node.getDepth(), item, "");

				String fullName = item.getFileName();
				AppUtils.setText(holder.getSizeText(), AppUtils.getFileName(fullName));
				AppUtils.showView(holder.getSizeText());

				if (holder.getDateText() != null) {
					String path = StorageHelper.trimPath(activity, item.getFileName());
					String parentPath = StorageHelper.toDisplayPath(activity, AppUtils.getParentPath(path));

					AppUtils.setText(holder.getDateText(), parentPath);
					AppUtils.showView(holder.getDateText());
				}

				// A stored size of 0 or less falls back to asking the file system, and a negative
				// answer is clamped. Example: stored size 0 with a lookup result of -1 shows the
				// formatted size for 0.
				long fileSize = item.getOriginalSize();
				if (fileSize <= 0) {
					fileSize = FileUtils.getFileSize(activity, item.getFileName());
					if (fileSize < 0) fileSize = 0;
				}

				AppUtils.setText(holder.getStatusText(), AppUtils.formatFileSize(fileSize));
				AppUtils.showView(holder.getStatusText());

				if (holder.getOverlayImage() != null) {
					// The overlay image opens the same menu as tapping the row.
					holder.getOverlayImage().setOnClickListener(view -> onMenuClick(node, vh, view));
					AppUtils.showView(holder.getOverlayImage());
				}
			} catch (Exception ie) { }
		}

		private void onMenuClick(TreeNode node, RecyclerView.ViewHolder vh, View view) {
			onItemMenu(view, node, vh);
		}

		@Override
		public AppCompatActivity getActivity() {
			return activity;
		}

		@Override
		public boolean onItemClick(View view, TreeNode node, RecyclerView.ViewHolder vh) {
			try {
				onItemMenu(view, node, vh);
			} catch (Exception ex) { }
			return false;
		}

		@Override
		public boolean onItemMenu(View view, TreeNode node, RecyclerView.ViewHolder vh) {
			try {
				int pos = vh.getAdapterPosition();
				FileRecord item = (FileRecord)items.get(pos);
				String path = item.getFileName();

				final ZipListAdapter.ZipItemHolder holder = (ZipListAdapter.ZipItemHolder)vh;
				List itemList = new ArrayList();
				List menuIds = new ArrayList();

				menuIds.add(MenuId.MENU_ID_FILE_COPY);
				itemList.add(AppUtils.getStringRes(activity, 2131820956));

				menuIds.add(MenuId.MENU_ID_FILE_DEL);
				itemList.add(AppUtils.getStringRes(activity, 2131820959));

				menuIds.add(MenuId.MENU_ID_FILE_DEL_ALL);
				itemList.add(AppUtils.getStringRes(activity, 2131820960));

				AppUtils.showDialogList(holder.getSizeText(), itemList, new FileMenuClickListener(this, menuIds, path));
			} catch (Exception ie) { }
			return false;
		}

		@Override
		public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder vh) {
			try {
				ZipListAdapter.ZipItemHolder holder = (ZipListAdapter.ZipItemHolder)vh;
				// The expand icon is turned 180 degrees while the row is expanded and returned to
				// 0 when it collapses.
				float rot = expanded ? 180.0f : 0.0f;
				holder.getExpandIcon().setRotation(rot);
			} catch (Exception ie) { }
		}

		/**
		 * Maps the index chosen in the menu to its MenuId and runs the action on the dialog that
		 * owns the row.
		 */
		class FileMenuClickListener extends AppUtils.ItemSelectListener {

			final FileRowCallbacks rowCallbacks;
			final List menuIds;
			final String path;

			FileMenuClickListener(FileRowCallbacks rowCallbacks, List menuIds, String path) {
				this.rowCallbacks = rowCallbacks;
				this.menuIds = menuIds;
				this.path = path;
			}

			@Override
			public boolean onItemSelected(int index) {
				try {
					MenuId menuId = (MenuId)menuIds.get(index);
					final List items = new ArrayList();
					switch (menuId) {
						case MENU_ID_FILE_COPY: {
							FileRecord item = FileRecord.parse(path);
							items.add(item);
							rowCallbacks.dialog.showFolderPicker(rowCallbacks.activity, CopyMode.COPY, items);
							break;
						}

						case MENU_ID_FILE_DEL: {
							FileRecord item = FileRecord.parse(path);
							items.add(item);
							rowCallbacks.dialog.promptDeleteSelected(items);
							break;
						}

						case MENU_ID_FILE_DEL_ALL: {
							items.addAll(rowCallbacks.dialog.items);
							rowCallbacks.dialog.promptDeleteAll(items);
							break;
						}
					}
				} catch (Exception ie) { }
				return true;
			}
		}
	}
}
