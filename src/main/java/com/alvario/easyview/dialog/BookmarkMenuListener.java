/*
 * Maps the index picked from the bookmark action menu back to its MenuId. It then opens the
 * matching delete, clear-all or memo dialog on the owning tab, using the activity held by the
 * click listener.
 */
package com.alvario.easyview.dialog;

import app.reader.settings.MenuId;
import app.config.AppUtils;

import java.util.List;

class BookmarkMenuListener extends AppUtils.ItemSelectListener {

	final BookmarkItemClickListener   itemListener;
	final List                        menuIds;

	BookmarkMenuListener(final BookmarkItemClickListener listener,final List ids){
		this.itemListener  = listener;
		this.menuIds       = ids;
	}

	@Override
	public boolean onItemSelected(final int idx){
		try {
			// The raw list element is cast to MenuId; an out-of-range index or a wrong element
			// type ends in the catch, and true is still returned.
			final MenuId id = (MenuId)menuIds.get(idx);
			switch (id){
				// しおりを削除
				case MENU_ID_BOOKMARK_DEL:{
					itemListener.tab.showDeleteDialog(itemListener.activity);
					break;
				}
				// しおりをクリア
				case MENU_ID_BOOKMARK_CLEAR:{
					itemListener.tab.showClearDialog(itemListener.activity);
					break;
				}
				// メモを編集
				case MENU_ID_BOOKMARK_MEMO:{
					itemListener.tab.showMemoDialog(itemListener.activity);
					break;
				}
			}
		} catch (Exception e) { }
		return true;
	}
}
