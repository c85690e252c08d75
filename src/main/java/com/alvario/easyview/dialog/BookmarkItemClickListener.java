/*
 * Handles a tap on a bookmark row. It resets the tab's selection and parses the tapped path. If
 * the entry is a file rather than a directory, it stores it as the tab's selection and shows a
 * three-item action menu, whose choice is routed to BookmarkMenuListener.
 */
package com.alvario.easyview.dialog;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.files.FileRecord;
import app.files.StorageEntry;
import app.reader.settings.MenuId;
import app.config.AppUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.FileListView;

import java.util.ArrayList;
import java.util.List;

class BookmarkItemClickListener extends BaseListDialog.ItemClickListener {

	final BookmarkTab tab;
	final AppCompatActivity activity;

	BookmarkItemClickListener(final BookmarkTab tab,final AppCompatActivity activity){
		super();
		this.tab = tab;
		this.activity = activity;
	}

	@Override
	public boolean onItemClick(final FileListView listView,final View view,final String path,final int idx,long id){
		try {
			// The selection is cleared first, so a failed parse or a tap on a directory leaves
			// nothing selected for the menu actions.
			tab.selectedPath = "";
			tab.selected = null;
			if (listView == null) return false;
			final FileRecord record = FileRecord.parse(path);
			if (record == null) return false;

			final StorageEntry entry = new StorageEntry(activity,record.getFirstSegment());
			// Only the record's first segment is checked against storage to decide whether the
			// entry is a file.
			boolean isFile = !entry.isDirectory();
			String rootPath = record.getPathString();
			if (isFile){
				tab.selected = record;
				tab.selectedPath=path;
				// A null or empty tapped path falls back to the record's own path string.
				if (path==null || path.isEmpty()) tab.selectedPath = rootPath;
				// Labels and ids are appended in step, so the index picked in the list dialog is
				// also the index into menuIds.
				final List<String>	items = new ArrayList<>();
				final List<MenuId>	menuIds = new ArrayList<>();
				// メニューを表示する
					// 項目： 削除
				menuIds.add(MenuId.MENU_ID_BOOKMARK_DEL);
				items.add(AppUtils.getStringRes(tab.getActivity(),R.string.bookmark_del));
					// 項目： しおりを全てクリア
				menuIds.add(MenuId.MENU_ID_BOOKMARK_CLEAR);
				items.add(AppUtils.getStringRes(tab.getActivity(),R.string.bookmarks_clear));
					// 項目： メモ
				menuIds.add(MenuId.MENU_ID_BOOKMARK_MEMO);
				items.add(AppUtils.getStringRes(tab.getActivity(),R.string.bookmark_memo));
				AppUtils.showDialogList(view,items,new BookmarkMenuListener(this,menuIds));
			}
		} catch (Exception e) { }
		// Exceptions are swallowed; only a null list view or an unparsable path returns false.
		return true;
	}
}
