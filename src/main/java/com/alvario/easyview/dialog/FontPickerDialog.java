/*
 * Shows a dark, full-screen list of font files that the user can pick, preview, delete or add to
 * by downloading. All list work goes through one main-looper Handler. The constructor posts
 * MSG_GET_FONT_LIST, and handleMessage then starts the fetch. FontListLoadCallback fills fontPaths
 * and posts MSG_LIST_SHOW, which builds the rows. Picking, deleting and downloading post update
 * messages back to that same handler. The selectedPath field drives the highlighted row, and the
 * prefixLength field shortens the shown folder paths.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.DetailListAdapter;
import com.alvario.easyview.recyclerview.DetailListAdapter.DetailItemHolder;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ItemData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.config.AppUtils;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.reader.settings.MessageCode;
import app.settings.ViewerSettingsPanel2;
import app.viewer.FontUtils;
import app.viewer.ThemeUtils;
import textutil.TextUtils2;
import app.theme.ThemeStyle;
import tree.TreeAdapter.AdapterCallback;
import tree.TreeNode;
import ui.filelist.ListBinder;

public class FontPickerDialog extends BaseDialog {
	
	// 创建一个抽象回调类
	public abstract static class FontPickerListener {
		/**
		 * The Runnable asks for a refreshed list, so the implementation can run it once a download
		 * finishes; onDownloadClicked ignores the returned value.
		 */
		public abstract boolean onDownload(FontPickerDialog dialog, Runnable request);
		
		/**
		 * Returning true makes the dialog close after the pick.
		 */
		public abstract boolean onFontChosen(FontPickerDialog dialog, String fontPath);
	}
	
	private static final ThemeStyle FULL_DARK_THEME = ThemeStyle.DARK_FULL;
	/**
	 * Lets the anonymous AdapterCallback pass the dialog, since `this` inside it means the
	 * callback.
	 */
	private final FontPickerDialog self = this;
	private final FileListView list;
	private final FontPickerListener fontPickerListener;
	/**
	 * Raw path strings written by FontListLoadCallback and read only when MSG_LIST_SHOW or
	 * MSG_LIST_SHOW_UPDATE is handled.
	 */
	private final List fontPaths = new ArrayList();
	/**
	 * Each row is highlighted when its path equals this value, ignoring case; it starts as the
	 * saved user font.
	 */
	private String selectedPath = "";
	/**
	 * Assigned near the end of the constructor, after the list and callbacks exist.
	 */
	private Handler handler = null;
	/**
	 * Number of leading characters formatPath cuts from a folder path, set from the download root
	 * on each fetch.
	 */
	private int prefixLength = 0;
	
	public FontPickerDialog(AppCompatActivity dialogActivity, boolean state, FontPickerListener pickerListener) {
		super(dialogActivity, R.layout.dialog_font_picker, 2131297455, FULL_DARK_THEME, true);
		fontPickerListener = pickerListener;
		selectedPath = MyApp.prefs.getUserFontName();
		
		// 标题
		TextView titleView = (TextView) contentView.findViewById(R.id.dialog_title);
		if (titleView != null) AppUtils.setTextRes(titleView, R.string.viewer_set_font);
		
		// 按钮：关闭
		ImageButton closeButton = (ImageButton) contentView.findViewById(R.id.button_close);
		if (closeButton != null) closeButton.setOnClickListener((View v) -> {onCloseClicked(v);});
		
		// 按钮：帮助
		final TextView helpButton = (TextView) contentView.findViewById(R.id.button_help);
		if (helpButton != null) helpButton.setOnClickListener((View v) -> {showHelpDialog(dialogActivity, v);});
		
		// 按钮：下载
		View downloadButton = contentView.findViewById(R.id.fontpicker_button);
		if (downloadButton != null) downloadButton.setOnClickListener((View v) -> {onDownloadClicked(v);});
		
		// AdapterCallback
		AdapterCallback callback = new AdapterCallback() {
			
			@Override
			public AppCompatActivity getActivity() {
				return dialogActivity;
			}
			
			@Override
			public void onBindItem(RecyclerView.ViewHolder holder, int pos, TreeNode node) {
				// Each later step sits in its own try block, so a failed icon, name or typeface
				// still leaves the rest of the row bound.
				if (holder == null) return;
				try {
					DetailItemHolder dih = (DetailItemHolder) holder;
					applyStyleFromConfig(getActivity(), (ViewGroup) holder.itemView);
					
					String fontPath = ((ItemData) node.getData()).title;
					dih.itemView.setSelected(selectedPath.equalsIgnoreCase(fontPath));
					
					// The folder goes in the subtitle with the common prefix trimmed, and the file
					// name goes in the title.
					String parentPath = formatPath(fontPath);
					String fontName = formatName(fontPath);
					
					dih.getTitleView().setMaxLine(1);
					dih.getTitleView().setFileType(false);
					dih.getTitleView().setText(fontName);
					
					dih.getSubtitleView().setMaxLine(1);
					dih.getSubtitleView().setFileType(false);
					dih.getSubtitleView().setText(parentPath);
					
					// 取显示名
					try {
						String dn = FontUtils.getFontDisplayName(dialogActivity, fontPath);
						// A non-empty display name from the font replaces the file name shown in
						// the title.
						if (dn != null && !dn.isEmpty()) {
							AppUtils.setText(dih.getTitleView(), dn);
						}
					} catch (Exception ee) {
					}
					
					// icon
					try {
						ListBinder.setPathIcon(dialogActivity, dih.getIconView(), fontPath, true, isStatusBarLight());
					} catch (Exception ee) {
					}
					
					// 预览文本
					try {
						// The title is drawn in the font itself as a preview.
						Typeface userFont = ViewerSettingsPanel2.loadUserTypeface(fontPath);
						if (dih.getTitleView() != null && userFont != null) {
							dih.getTitleView().setTypeface(userFont, Typeface.NORMAL);
						}
					} catch (Exception ee) {
					}
					
					// 删除按钮
					TextView removeButton = dih.getCountView();
					// The count view serves as the delete button; its listener is set again on
					// every bind because holders are reused for other paths.
					if (removeButton != null) {
						updateIcon(removeButton);
						
						// removeButton点击事件（删除字体包）
						removeButton.setOnClickListener((View v) -> {confirmRemove(dialogActivity, dih, fontPath, v);});
					}
				} catch (Exception ee) {
				}
			}
			
			private void confirmRemove(AppCompatActivity dialogActivity, DetailItemHolder dih, String fontPath, View v) {
				try {
					// After the user confirms, the runnable posts MSG_GET_FONT_LIST_UPDATE, which
					// fetches the list again and keeps the scroll position.
					FontUtils.confirmRemoveFont(dialogActivity, dih.getTitleView().getText().toString(), fontPath, false, () -> {this.reloadFontList();});
				} catch (Exception ee) {
				}
			}
			
			private void reloadFontList() {
				AppUtils.sendFileMessageNow(handler, MessageCode.MSG_GET_FONT_LIST_UPDATE.getCode());
			}
			
			@Override
			public boolean onItemClick(View itemView, TreeNode node, RecyclerView.ViewHolder holder) {
				boolean result = false;
				try {
					if (fontPickerListener != null) {
						// 选中字体
						ItemData itemData = (ItemData) node.getData();
						
						// 选中路径
						FileRecord fr = FileRecord.parse(itemData.title);
						String newPath = itemData.title;
						// When the title parses as a FileRecord, its first segment is the chosen
						// path; otherwise the raw title is used.
						if (fr != null) newPath = fr.getFirstSegment();
						// MSG_LIST_UPDATE, posted next, redraws the rows so the highlight moves to
						// this path.
						selectedPath = newPath;
						
						// 更新列表
						AppUtils.sendFileMessageNow(handler, MessageCode.MSG_LIST_UPDATE.getCode());
						
						// 回调
						if (fontPickerListener.onFontChosen(self, newPath)) {
							// 关闭对话框
							dismissDialog();
							
							result = true;
						}
					}
				} catch (Exception ee) {
				}

				return result;
			}
			
			@Override
			public void onExpandChanged(boolean added, RecyclerView.ViewHolder holder) {
				try {
					DetailItemHolder dih = (DetailItemHolder) holder;
					// Rotates the action icon by 180 degrees while the item is expanded.
					dih.getActionIcon().setRotation(added ? 180 : 0);
				} catch (Exception ee) {
				}
			}
			
		};
		
		// RecyclerView
		RecyclerView listView = (RecyclerView) contentView.findViewById(R.id.fontpicker_listv);
		// A single detail adapter renders every row.
		list = new FileListView(null, listView, Collections.singletonList(new DetailListAdapter(R.layout.listitem_2_detail)), callback);
		list.setSingleSelect(true);
		list.setScrollable(false);
		list.setSearchFilter(false);
		
		setDialogListener(new BaseDialog.DialogListener() {
			
			@Override
			public void onShown() {
				super.onShown();
				
				// 全面屏顶部空隙填充
				WindowUtils.adjustTopInset(getActivity(), contentView);
				
				// 默认选择item
				if (list.getSelectedIndex() >= 0) {
					// Brings the highlighted font into view when the dialog appears.
					try {
						list.scrollTo(list.getSelectedIndex());
					} catch (Exception ee) {
					}
				}
			}
			
		});
		
		// 请求加载字体列表
		try {
			// A main-looper handler makes fetch results, which arrive through
			// FontListLoadCallback, update the list on the UI thread.
			this.handler = new Handler(Looper.getMainLooper(), (Message msg) -> {return handleMessage(dialogActivity, msg);});
			AppUtils.sendFileMessageNow(handler, MessageCode.MSG_GET_FONT_LIST.getCode());
		} catch (Exception ee) {
		}
	}
	
	private String formatName(String str) {
		return AppUtils.getBaseName(str);
	}
	
	/**
	 * For example, with prefixLength 19 from the root "/storage/x/Download", the folder
	 * "/storage/x/Download/fonts" is shown as "/fonts", taking the substring from index 19.
	 */
	private String formatPath(String str) {
		str = AppUtils.getParentPath(str);
		
		// 路径不统一，需要修剪掉一致的前缀
		String subStr = str;
		try {
			subStr = TextUtils2.substringFrom(subStr, prefixLength);
		} catch (Exception ee) {
		}
		return subStr;
	}
	
	/**
	 * A refresh keeps the first visible row, so the list does not jump. Otherwise the current
	 * selection is used. If there is none, the entry nearest the saved font is selected. Returns
	 * -1 when any step throws.
	 */
	private int resolveSelectedIndex(MessageCode messageCode) {
		try {
			int index = list.getSelectedIndex();
			if (messageCode == MessageCode.MSG_LIST_SHOW_UPDATE) {
				index = list.getFirstVisiblePosition();
			}
			if (index < 0) {
				list.setSelectedIndex(-1);
				list.selectNearest(MyApp.prefs.getUserFontName());
				index = list.getSelectedIndex();
			}
			return index;
		} catch (Exception ee) {
		}
		return -1;
	}
	
	private void onCloseClicked(View v) {
		// 关闭对话框
		try {
			dismissDialog();
		} catch (Exception ee) {
		}
	}
	
	/**
	 * Close button action; the AlertDialog dismisses itself on a button click.
	 */
	private static void ignoreClick(DialogInterface dlg, int which) {
	}
	
	private static void showHelpDialog(AppCompatActivity dialogActivity, View v) {
		try {
			String title = AppUtils.getStringRes(dialogActivity, R.string.viewer_set_font);
			String message = AppUtils.getStringRes(dialogActivity, R.string.set_font_tips);
			
			AlertDialog.Builder builder = ThemeUtils.createDialogBuilderWithMode(dialogActivity, ThemeStyle.DARK, false);
			builder.setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(AppUtils.getStringRes(dialogActivity, R.string.string_close7), (dlg, which) -> {ignoreClick(dlg, which);});
			ThemeUtils.showDialog(dialogActivity, builder);
		} catch (Exception ee) {
		}
	}
	
	private void requestFontListUpdate() {
		try {
			AppUtils.sendFileMessageNow(handler, MessageCode.MSG_GET_FONT_LIST_UPDATE.getCode());
		} catch (Exception ee) {
		}
	}
	
	private void onDownloadClicked(View downloadButton) {
		try {
			if (fontPickerListener != null) {
				fontPickerListener.onDownload(this, () -> {this.requestFontListUpdate();});
			}
		} catch (Exception ee) {
		}
	}
	
	/**
	 * Returns true for the four handled groups of codes and false for any other code or an
	 * exception. If fromCode returns null, the enum switch throws and the exception leads to
	 * false.
	 */
	private boolean handleMessage(AppCompatActivity dialogActivity, Message received) {
		try {
			Message msg = new Message();
			msg.copyFrom(received);
			MessageCode code = MessageCode.fromCode(msg.what);
			switch (code) {
				case MSG_GET_FONT_LIST:
				case MSG_GET_FONT_LIST_UPDATE: {
					// 获取字体列表
					try {
						// 下载目录
						String downloadTarget = StorageHelper.getVolumeRootPath(dialogActivity, "#DOWN");
						downloadTarget = AppUtils.withTrailingSlash(downloadTarget);
						// For example, the root "/storage/x/Download" becomes
						// "/storage/x/Download/", and prefixLength is 19, the length without the
						// slash.
						prefixLength = AppUtils.trimTrailingSlash(downloadTarget).length();
						// When getDebuggable is true, the fetch looks in a "/font/" folder below
						// the root, but prefixLength still refers to the root.
						downloadTarget = AppUtils.getDebuggable() ? AppUtils.joinPath(downloadTarget, "/font/") : downloadTarget;
						
						FontUtils.fetchFontList(dialogActivity, downloadTarget, new FontListLoadCallback(this, code));
					} catch (Exception ee) {
					}
					return true;
				}
				case MSG_LIST_SHOW:
				case MSG_LIST_SHOW_UPDATE: {
					// 刷新列表
					try {
						List files = new ArrayList();
						for (int i = 0; i < fontPaths.size(); i++) {
							// Paths that FileRecord.fromFileChecked rejects are skipped, so the
							// list can have fewer rows than fontPaths.
							FileRecord fr = FileRecord.fromFileChecked(new File((String) fontPaths.get(i)), true);
							if (fr != null) {
								files.add(fr);
							}
						}
						
						// The position is read from the old list before setFiles and then clamped
						// to the new size. For example, first visible 12 with 10 new files gives
						// 9.
						int posv = resolveSelectedIndex(code);
						if (posv >= files.size()) posv = files.size() - 1;
						list.setFiles(files);
						// If the position is still negative, for example when the old list was
						// empty, it is resolved again after setFiles so selectNearest searches the
						// new rows.
						if (posv < 0) posv = resolveSelectedIndex(code);
						list.scrollTo(posv);
						
						// 刷新列表
						list.requestRefresh();
					} catch (Exception ee) {
					}
					return true;
				}
				// Redraws the rows without reloading, which is enough after selectedPath changes.
				case MSG_LIST_UPDATE: {
					// 刷新列表
					try {
						list.requestRefresh();
					} catch (Exception ee) {
					}
					return true;
				}
				case MSG_CLOSE: {
					try {
						dismissDialog();
					} catch (Exception ee) {
					}
					return true;
				}
			}
		} catch (Exception ee) {
		}
		return false;
	}
	
	private void updateIcon(TextView removeButton) {
		// Chooses the full-screen delete icon when isFullScreen() is true.
		if (isFullScreen()) {
			AppUtils.setBackgroundResTagged(removeButton, R.drawable.ic_delete_gray24_24);
		} else {
			AppUtils.setBackgroundResTagged(removeButton, R.drawable.ic_delete_gray);
		}
	}
	
	public FileListView getList() {
		return list;
	}
	
	/**
	 * Package-private so FontListLoadCallback can replace the contents.
	 */
	List getFontPaths() {
		return fontPaths;
	}
	
	/**
	 * Used by FontListLoadCallback to post its follow-up message.
	 */
	Handler getHandler() {
		return handler;
	}
	
}
