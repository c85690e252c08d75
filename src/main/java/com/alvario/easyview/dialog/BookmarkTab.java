/*
 * Bookmark tab dialog that lists the bookmarks for the current chapter's folder and lets the user
 * sort them by name or by date. It also offers confirmation dialogs to delete one bookmark or
 * clear them all, and an editor for a bookmark's memo. The constructor derives the folder path and
 * sort order, wires the sort buttons and the BookmarkItemClickListener, and reloads the list each
 * time the dialog is shown. Actions that change bookmarks set changed and call reloadList; when
 * changed is set, dismissal posts a file-list reload if the bookmark tab is current. The sort
 * order is kept equal in sortType, the adapter and the saved viewer setting.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.viewer.MessageDispatcher;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;
import app.files.FileRecord;
import app.files.SortOrder;
import app.reader.settings.LogFilter;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.reader.settings.SortMode;
import app.theme.ThemeStyle;
import app.config.AppUtils;
import app.config.StorageHelper;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListView;

import java.util.List;
import java.util.concurrent.locks.Lock;

import ui.filelist.ListBinder;

public class BookmarkTab extends BaseListDialog {

	private static final ThemeStyle THEME = ThemeStyle.DARK;
	private static final int       tabId    = MenuTab.MENU_TAB_BOOKMARK.getIndex();

	private		  String             path = "";
	private 	  SortOrder          sortType = SortOrder.NAME;
	/**
	 * Last tapped file record, set by BookmarkItemClickListener and cleared on every tap.
	 */
	FileRecord 	                  selected = null;
	/**
	 * Set once a bookmark is removed, cleared or has its memo edited, and read on dismissal;
	 * nothing in this class resets it to false.
	 */
	boolean                         changed;

	public BookmarkTab(@NonNull final AppCompatActivity activity,String  currentChapterPath,SelectionListener listener){
		super(activity,tabId,R.string.tab_bookmark,THEME,true,true,listener);

		this.path      = "";
		this.sortType  = MyApp.viewer.getViewerBookmarkSort();
		this.adapter.sortOrder = sortType;

		// If the chapter path cannot be parsed, path stays empty, and clear-all then wipes the
		// whole bookmark cache instead of one folder's bookmarks.
		FileRecord record = FileRecord.parse(currentChapterPath);
		if (record != null) {
			this.path = StorageHelper.trimPath(activity,record.getFirstSegment());
		}
		// ソート用ボタン
		try {
			View nameButton   = contentView.findViewById(R.id.sortByNameButton); // ＞ ファイル名
			View dateButton   = contentView.findViewById(R.id.sortByDateButton); // ＞ 日付順
			updateSortButtons(nameButton,dateButton);
			if (nameButton != null){
				nameButton.setOnClickListener( (v) -> { onSortByName(nameButton,dateButton,activity,v);} );
			}
			if (dateButton != null){
				dateButton.setOnClickListener( (v) -> { onSortByDate(nameButton,dateButton,activity,v); } );
			}
		}catch (Exception e){}

		this.itemListener = new BookmarkItemClickListener(this,activity);
		this.setDialogListener(new DialogListener() {
			@Override
			public void onDismissed(){
				super.onDismissed();
				// The reload message is posted only when something changed and the bookmark tab is
				// still the current tab.
				if (changed && TabRefreshHelper.getCurrentTabType() == MenuTab.MENU_TAB_BOOKMARK){
					MyApp.viewer.postNowAt(MessageCode.WM_FILELIST_RELOAD.getCode(), new String[0]);
				}
			}
			@Override
			public void onShown(){
				super.onShown();
				// リストを読み込みなおす
				reloadList(activity);
			}
		});
	}
	protected void updateSortButtons(View nameButton,View dateButton){
		AppUtils.setSelectedState(nameButton,sortType == SortOrder.NAME);	// ＞ ファイル名で並べる
		// Any order other than NAME highlights the date button.
		AppUtils.setSelectedState(dateButton,sortType != SortOrder.NAME);	// ＞ 日付順
	}

	// しおりを全てクリア
	void showClearDialog(@NonNull final AppCompatActivity activity){
		try {
			String message	= AppUtils.getStringRes(activity,R.string.bookmarks_clear_title);
			AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity);
			builder.setMessage(message)
				.setPositiveButton(AppUtils.getStringRes(activity,R.string.dialog_done), (dialog,which) -> onClearConfirmed(activity,dialog,which))
				.setNegativeButton(AppUtils.getStringRes(activity,R.string.dialog_cancel),null);
			ThemeUtils.showDialog(activity,builder);
		}catch (Exception e){}
	}

	// しおりを削除する
	void showDeleteDialog(@NonNull final AppCompatActivity activity){
		try {
			String message	= AppUtils.getStringRes(activity,R.string.bookmarks_del_title);
			AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(activity);
			builder.setMessage(message)
				.setPositiveButton(AppUtils.getStringRes(activity,R.string.dialog_done), (dialog,which) -> onDeleteConfirmed(activity,dialog,which))
				.setNegativeButton(AppUtils.getStringRes(activity,R.string.dialog_cancel),null);
			ThemeUtils.showDialog(activity,builder);
		}catch (Exception e){}
	}

	private void onClearConfirmed(@NonNull final AppCompatActivity activity,DialogInterface  dialog, int which){
		try {
			boolean flag = false;
			// An empty path clears the whole cache; otherwise saveFileOption handles only that
			// folder, and its return value decides whether success is reported.
			if (path.isEmpty()){
				// しおりをクリアする
				MyApp.viewer.getCacheManager().clearAll(activity,true);
				flag = true;
			}else{
				// 指定フォルダーのしおりをクリアする
				flag = MyApp.viewer.saveFileOption(activity,path,true);
			}
			if (flag) {
				changed = true;
				TabRefreshHelper.requestBookmarkReload();
				MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.log_bookmark_cleared);
			}
			// The list is reloaded even when nothing was cleared.
			this.reloadList(activity);
		}catch (Exception e){ }
	}

	private void onDeleteConfirmed(@NonNull final AppCompatActivity activity,DialogInterface dialog, int which){
		try {
			if (selected != null) {
				// 選択されたファイルのブックマークを削除
				final Lock lock  = MyApp.viewer.getCacheManager().lock();
				int idx = -1;
				try {
					idx = FileListView.indexOfFileInList(MyApp.viewer.getCacheManager().getItems(),selected,FileListView.PathMode.ALL);
					if (idx >= 0){
						MyApp.viewer.getCacheManager().getItems().remove(idx);
						MyApp.viewer.getCacheManager().saveCurrent(activity);
						changed = true;
					}
				}catch (Exception e){}
				finally {
					if (lock != null) MyApp.viewer.getCacheManager().unlock(lock);
				}
				// Notification and reload happen after the lock is released, and only when an
				// entry was found.
				if (idx >= 0) {
					TabRefreshHelper.requestBookmarkReload();
					MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.log_bookmark_deleted);
					this.reloadList(activity);
				}
			}else{
				// 選択されたフォルダーの、ブックマークを削除
				if (MyApp.viewer.addItemSafely(activity,this.selectedPath,true)){
					changed = true;
					TabRefreshHelper.requestBookmarkReload();
					MessageDispatcher.showResource(activity.getApplicationContext(), LogFilter.SYSTEM, R.string.log_bookmark_deleted);
					this.reloadList(activity);
				}
			}
		}catch (Exception e){ }
	}

	// ファイル名で並べる
	private void onSortByName(View  nameButton,View   dateButton,@NonNull final AppCompatActivity activity,View  view){
		try{
			// Choosing the current order again does nothing; otherwise the field, the adapter, the
			// buttons and the persisted setting are all updated before the reload.
			if (this.sortType != SortOrder.NAME){
				this.sortType = SortOrder.NAME;
				adapter.sortOrder = SortOrder.NAME;
				updateSortButtons(nameButton,dateButton);
				MyApp.viewer.setBookmarkSortViewer(adapter.sortOrder);
				MyApp.viewer.save(activity);
				this.reloadList(activity);
			}
		}catch (Exception e){ }
	}

	// 日付順で並べる
	private void onSortByDate(View nameButton,View dateButton,@NonNull final AppCompatActivity activity,View view){
		try{
			// Same steps as onSortByName, for MODIFY_DATE.
			if (this.sortType != SortOrder.MODIFY_DATE){
				this.sortType = SortOrder.MODIFY_DATE;
				adapter.sortOrder = SortOrder.MODIFY_DATE;
				updateSortButtons(nameButton,dateButton);
				MyApp.viewer.setBookmarkSortViewer(adapter.sortOrder);
				MyApp.viewer.save(activity);
				this.reloadList(activity);
			}
		}catch (Exception e){ }
	}

	// メモ を編集する
	void showMemoDialog(@NonNull final AppCompatActivity activity){
		try {
			final TextInputDialog.TextInputListener callback = new TextInputDialog.TextInputListener() {
				@Override
				public void onTextEntered(final TextInputDialog dialog, final String newText) {
					changed = true;
					// ListBinder.needsReload is static, so the flag is shared beyond this dialog.
					ListBinder.needsReload = true;
					reloadList(activity);
				}
			};
			// The memo editor opens for selectedPath; once text is entered, the callback marks the
			// tab changed and reloads the list.
			TabRefreshHelper.editItem(activity,this.selectedPath, callback);
		}catch (Exception e){}
	}

	// リストを読み込みなおす
    private void reloadList(@NonNull final AppCompatActivity activity){
		try {
			updateExpandIcon(activity);
			adapter.setSingleSelect(true);
			adapter.setShowChildren(true);
			adapter.setScrollable(false);
			adapter.setSortable(false);
			// しおりのファイル一覧を作成
			List entries = MyApp.viewer.listFilteredBooks(activity,path,adapter.sortOrder);
			MyApp.viewer.loadBookmarks(activity,entries,sortType);
			// This local changed shadows the field, so a reload never marks the tab as changed; it
			// only decides whether the expanded state is restored.
			boolean changed = ListBinder.reloadFileList(activity,adapter,entries,SortMode.NONE);
			if (changed){
				adapter.setExpanded(expanded);
			}
		}catch (Exception e){}
	}
}
