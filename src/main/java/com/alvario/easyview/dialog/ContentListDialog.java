/*
 * Shows a dialog listing a document's contents in three tabs: a folder list of zip entries, a
 * table of contents and a spine list. The constructor works out from the file types which tabs are
 * shown, builds one adapter per tab and registers a lifecycle listener that opens the active tab
 * when the dialog is shown. A tab whose list is still null starts a background load on the task
 * queue. The loader fetches the list from the document and posts a command to a main-looper
 * handler, whose handleMessage fills the adapter, selects the current file and applies the shared
 * expand state. After a scroll, a 200 ms timer hides the loading overlay once four seconds have
 * passed, and dismissing the dialog cancels the queue, the timer and any pending messages.
 */
package com.alvario.easyview.dialog;

import tree.TreeAdapter;
import tree.TreeNode;

import app.config.AppUtils;
import app.files.FileRecord;
import app.files.FileType;
import app.theme.ThemeStyle;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.BaseEzView;
import com.alvario.easyview.recyclerview.FileBrowserView;
import com.alvario.easyview.recyclerview.FileItem;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.FolderListAdapter;
import com.alvario.easyview.recyclerview.IconListAdapter;
import com.alvario.easyview.recyclerview.ItemData;

import download.PausableTaskQueue;
import download.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import textutil.TextUtils2;

public class ContentListDialog extends BaseDialog {
	
	/**
	 * Taps on zip-list items are routed to onItemLongClick, and taps on TOC or spine items to
	 * onItemClick; in both cases a true return dismisses the dialog.
	 */
	public static abstract class ContentListListener {
		public abstract void onBeforeLoad();
		public abstract boolean onItemClick(ContentListDialog dialog, String path);
		public abstract boolean onItemLongClick(ContentListDialog dialog, String path);
		public abstract void onReady();
		/**
		 * Called on every TOC or spine bind with the row's title view and path, so a subclass can
		 * restyle rows; the default does nothing.
		 */
		public void decorateItem(TextView holder, String path) {}
	}
	
	private static final ThemeStyle THEME = ThemeStyle.DARK;
	/**
	 * Static, so the last choice between TOC and spine carries over to the next dialog instance.
	 */
	private static boolean spineMode = false;
	private final BaseEzView document;
	private final String fileName;
	private final ContentListListener contentListener;
	private final FileListView zipAdapter;
	private final FileBrowserView tocAdapter;
	private final FileBrowserView spineAdapter;
	private boolean zipMode = false;
	private final ContentListDialog self = this;
	/**
	 * A null list means not yet loaded; the show*Tab methods queue a load only while their list is
	 * null.
	 */
	private List tocList = null;
	private List spineList = null;
	private List zipList = null;
	private ViewGroup loadingView = null;
	/**
	 * Wall-clock millisecond deadline at which the timer hides the overlay; 0 means nothing is
	 * pending.
	 */
	private long hideTime = 0;
	private Timer timer = null;
	private Handler handler = null;
	/**
	 * Runs the list loaders off the UI thread and is cancelled when the dialog is dismissed.
	 */
	private final PausableTaskQueue taskRunner = new PausableTaskQueue();
	/**
	 * One expand state shared by all three tabs.
	 */
	boolean expanded = true;
	
	// ================================================================
	// Constructor
	// ================================================================
	
	public ContentListDialog(AppCompatActivity activity, boolean allowZip,
	                         BaseEzView doc, ContentListListener listener) {
		super(activity, R.layout.dialog_content_list, R.id.layDialogRoot,
				THEME, true);
		document = doc;
		fileName = document.getFileName();
		contentListener = listener;
		
		// Determine document type and modes
		final FileType fileType = FileType.fromName(fileName);
		FileType defaultType = BaseEzView.getDefaultFileType();
		// True if either the app default type or this file's own type is EPUB or PDF. For example,
		// a ".txt" name with an EPUB default still counts.
		final boolean isHtml = (defaultType == FileType.EPUB
				|| defaultType == FileType.PDF)
				|| (fileType == FileType.EPUB
				|| fileType == FileType.PDF);
		// False only for such a document whose root is not a ZIP, so an EPUB opened from inside a
		// zip keeps the zip tab.
		boolean showZip = ((isHtml && document.getRootFileType() != FileType.ZIP)
				? false : true);
		if (allowZip && showZip) {
			zipMode = true;
		}
		
		// Close button
		ImageButton btnClose = (ImageButton) contentView.findViewById(
				R.id.btnClose);
		if (btnClose != null) {
			btnClose.setOnClickListener(v -> onCloseClick(v));
		}
		
		// Initialize adapters
		List<String> rawList = document.getFolderListLast();
		// A missing folder list becomes empty so parseEntries always receives a list.
		if (rawList == null) rawList = new ArrayList<>();
		zipList = app.viewer.FileBrowser.parseEntries(rawList);
		zipAdapter = createZipAdapter(activity, zipList);
		tocAdapter = createListAdapter(activity, false, new ArrayList<>());
		spineAdapter = createListAdapter(activity, true, new ArrayList<>());
		// Created here so that loaders running on the task queue reuse this single main-looper
		// handler.
		ensureHandler();
		
		// Expand/Collapse toggle
		ImageButton btnExpand = (ImageButton) contentView.findViewById(
				R.id.btnExpand);
		if (btnExpand != null) {
			try {
				// With expanded initially true, this rotates the arrow to 180 degrees.
				updateExpandButton(isExpanded());
				btnExpand.setOnClickListener(v -> onExpandClick(activity, v));
			} catch (Exception ignored) {}
		}
		
		// Scroll-to-top button
		ImageButton btnTop = (ImageButton) contentView.findViewById(
				R.id.btnTop);
		if (btnTop != null) {
			btnTop.setOnClickListener(v -> onScrollTopClick(v));
			AppUtils.setTooltipFromResource(btnTop, R.string.str_top);
		}
		
		// Scroll-to-bottom button
		ImageButton btnBottom = (ImageButton) contentView.findViewById(
				R.id.btnBottom);
		if (btnBottom != null) {
			btnBottom.setOnClickListener(v -> onScrollBottomClick(v));
			AppUtils.setTooltipFromResource(btnBottom, R.string.str_bottom);
		}
		
		// Radio buttons (ZIP / TOC / Spine)
		RadioButton rbZip = (RadioButton) contentView.findViewById(
				R.id.rbZipList);
		if (rbZip != null) {
			AppUtils.toggleGone(rbZip, showZip);
			rbZip.setOnClickListener(v -> onZipTabClick(activity, v));
		}
		RadioButton rbToc = (RadioButton) contentView.findViewById(
				R.id.rbList);
		if (rbToc != null) {
			rbToc.setOnClickListener(v -> onTocTabClick(activity, v));
		}
		RadioButton rbSpine = (RadioButton) contentView.findViewById(
				R.id.rbSplit);
		if (rbSpine != null) {
			rbSpine.setOnClickListener(v -> onSpineTabClick(activity, v));
		}
		
		// Apply visibility
		AppUtils.toggleGone(rbZip, showZip);
		AppUtils.toggleGone(rbToc, isHtml);
		AppUtils.toggleGone(rbSpine, isHtml);
		
		// Without TOC or spine tabs, only the zip tab remains, so zip mode is forced even when
		// allowZip is false.
		if (!isHtml) {
			zipMode = true;
		}
		// The checked radio button mirrors the mode; the static spineMode picks between spine and
		// TOC.
		if (zipMode) {
			AppUtils.setRadioChecked(rbZip, true);
		} else {
			if (spineMode) {
				AppUtils.setRadioChecked(rbSpine, true);
			} else {
				AppUtils.setRadioChecked(rbToc, true);
			}
		}
		
		// Timer that hides the overlay view once the hide time has passed
		timer = new Timer();
		final AppCompatActivity act = activity;
		// Runs on the timer thread every 200 ms after a 200 ms delay. hideTime is reset to 0
		// before posting, so each deadline hides the overlay once. Example: a scroll at t=10000
		// sets hideTime to 14000, and the first tick at or after 14000 hides the overlay.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					if (hideTime > 0 && System.currentTimeMillis()
							>= hideTime) {
						hideTime = 0;
						ThreadUtil.runOnUi(act, () -> hideLoadingView());
					}
				} catch (Exception ignored) {}
			}
			
			private void hideLoadingView() {
				AppUtils.hideView(loadingView);
			}
		}, 200, 200);
		
		// The timer task reads this field when it runs, so assigning it after scheduling still
		// reaches the task.
		loadingView = (ViewGroup) contentView.findViewById(
				R.id.layLoading);
		AppUtils.hideView(loadingView);
		
		// Dialog lifecycle listener
		this.listener = new DialogListener() {
			
			@Override
			public void onShown() {
				// The zip tab also selects and scrolls to the current file, which the TOC and
				// spine paths do later in handleMessage.
				try {
					if (zipMode) {
						showZipTab(activity);
						selectCurrentPosition();
					} else {
						if (spineMode) {
							showSpineTab(activity);
						} else {
							showTocTab(activity);
						}
					}
				} catch (Exception ignored) {}
			}
			
			@Override
			public void onDismissed() {
				// Clearing hideTime first stops the timer from posting another hide while the rest
				// shuts down.
				hideTime = 0;
				try { taskRunner.cancelAll(); }
				catch (Exception ignored) {}
				try { if (timer != null) { timer.cancel(); } }
				catch (Exception ignored) {}
				try { if (handler != null) { handler.removeCallbacksAndMessages(null); } }
				catch (Exception ignored) {}
			}
		};
	}

	// ================================================================
	// Event Handlers
	// ================================================================
	
	private void onScrollBottomClick(View v) {
		try {
			// Acts on the zip list, or else on the TOC or spine browser chosen by the static
			// spineMode.
			if (zipMode) {
				zipAdapter.scrollTo(zipAdapter.getCount());
			} else {
				getAdapter(spineMode).scrollToPosition(
						getAdapter(spineMode).getItemCount());
			}
		} catch (Exception ex) {}
	}
	
	private void onZipTabClick(AppCompatActivity activity, View v) {
		showZipTab(activity);
	}
	
	private void onTocTabClick(AppCompatActivity activity, View v) {
		showTocTab(activity);
	}
	
	private void onSpineTabClick(AppCompatActivity activity, View v) {
		showSpineTab(activity);
	}
	
	// ================================================================
	// Background Loaders
	// ================================================================
	
	private void loadSpineList() {
		// Runs on the task queue. A null result is stored as an empty list, which marks the tab as
		// loaded and gives the handler a list. onReady sits in finally, so it runs even when the
		// fetch throws.
		try {
			if (contentListener != null) {
				contentListener.onBeforeLoad();
			}
			List result = document.getSpineList_String();
			spineList = (result != null) ? result : new ArrayList<>();
			sendCommand(ContentCommand.CMD_SHOW_LIST_SPINE);
		} catch (Exception ignored) {
		} finally {
			if (contentListener != null) {
				contentListener.onReady();
			}
		}
	}
	
	private void loadTocList() {
		// Same flow as loadSpineList, but for the table of contents.
		try {
			if (contentListener != null) {
				contentListener.onBeforeLoad();
			}
			List result = document.getTocList_String();
			tocList = (result != null) ? result : new ArrayList<>();
			sendCommand(ContentCommand.CMD_SHOW_LIST_TOC);
		} catch (Exception ignored) {
		} finally {
			if (contentListener != null) {
				contentListener.onReady();
			}
		}
	}
	
	private void loadZipList() {
		// Re-reads the folder list rather than reusing the one parsed in the constructor.
		try {
			if (contentListener != null) {
				contentListener.onBeforeLoad();
			}
			List<String> rawList = document.getFolderListLast();
			if (rawList == null) rawList = new ArrayList<>();
			zipList = app.viewer.FileBrowser.parseEntries(rawList);
			sendCommand(ContentCommand.CMD_SHOW_LIST_ZIP);
		} catch (Exception ignored) {
		} finally {
			if (contentListener != null) {
				contentListener.onReady();
			}
		}
	}
	
	// ================================================================
	// Tab Display
	// ================================================================
	
	private void showZipTab(AppCompatActivity activity) {
		// spineMode is left untouched, so switching back from zip restores the previous TOC/spine
		// choice.
		zipMode = true;
		AppUtils.showView(getContentView().findViewById(R.id.layZipList));
		AppUtils.hideView(getContentView().findViewById(R.id.layList));
		AppUtils.hideView(getContentView().findViewById(R.id.layToc));
		// zipList is already filled in the constructor, so a load is queued here only if
		// parseEntries returned null.
		if (zipList == null) {
			if (contentListener != null) {
				contentListener.onBeforeLoad();
			}
			taskRunner.execute(() -> loadZipList());
		}
	}
	
	private void showTocTab(AppCompatActivity activity) {
		zipMode = false;
		// Clearing the static flag makes the next dialog open on the TOC.
		spineMode = false;
		AppUtils.hideView(getContentView().findViewById(R.id.layZipList));
		AppUtils.showView(getContentView().findViewById(R.id.layList));
		AppUtils.hideView(getContentView().findViewById(R.id.layToc));
		if (tocList == null) {
			if (contentListener != null) {
				contentListener.onBeforeLoad();
			}
			taskRunner.execute(() -> loadTocList());
		}
	}
	
	private void showSpineTab(AppCompatActivity activity) {
		zipMode = false;
		spineMode = true;
		AppUtils.hideView(getContentView().findViewById(R.id.layZipList));
		AppUtils.hideView(getContentView().findViewById(R.id.layList));
		// The spine list lives in the layout with id layToc, and the TOC in layList, matching
		// createListAdapter.
		AppUtils.showView(getContentView().findViewById(R.id.layToc));
		if (spineList == null) {
			if (contentListener != null) {
				contentListener.onBeforeLoad();
			}
			taskRunner.execute(() -> loadSpineList());
		}
	}
	
	// ================================================================
	// Selection and Scrolling
	// ================================================================
	
	private void selectCurrentPosition() {
		try {
			// Falls back from the nearest match to an exact name lookup, and then to whatever
			// selectPath selects; the last index is then both selected and scrolled to.
			int index = zipAdapter.findNearestIndex(fileName);
			if (index < 0) {
				index = zipAdapter.indexOfName(fileName);
			}
			if (index < 0) {
				zipAdapter.selectPath(fileName);
				index = zipAdapter.getSelectedIndex();
			}
			zipAdapter.setSelectedIndex(index);
			zipAdapter.scrollTo(zipAdapter.getSelectedIndex());
		} catch (Exception ignored) {}
	}
	
	// ================================================================
	// Helpers
	// ================================================================
	
	private void sendCommand(ContentCommand cmd) {
		// The message code is the enum ordinal, which fromCode maps back in handleMessage.
		AppUtils.sendFileMessageNow(ensureHandler(), cmd.getCode());
	}
	
	private void updateExpandButton(boolean flag) {
		this.expanded = flag;
		// 180 degrees marks expanded and 0 marks collapsed, matching the per-row arrows.
		float angle = isExpanded() ? 180f : 0f;
		try {
			((ImageButton) contentView.findViewById(R.id.btnExpand)).setRotation(angle);
		} catch (Exception ignored) {}
	}
	
	private void refreshList(AppCompatActivity activity) {
		try {
			// The zip list is collapsed or redrawn as a whole, while the TOC and spine trees
			// expand or collapse every node.
			if (zipMode) {
				if (!isExpanded()) {
					zipAdapter.collapse();
				} else {
					zipAdapter.invalidateAdapter();
				}
			} else {
				if (isExpanded()) {
					getAdapter(spineMode).expandAll();
				} else {
					getAdapter(spineMode).collapseAll();
				}
			}
		} catch (Exception ignored) {}
	}
	
	private FileBrowserView createListAdapter(final AppCompatActivity activity,
	                                          final boolean isSpine, List items) {
		// The spine uses layToc and the TOC uses layList.
		int listResId = (isSpine ? R.id.layToc : R.id.layList);
		final TreeAdapter.AdapterCallback callback = createAdapterCallback(activity, isSpine);
		RecyclerView recyclerView = (RecyclerView) contentView.findViewById(
				listResId);
		List adapters = Collections.singletonList(
				new FolderListAdapter(
						R.layout.cell_folder_list));
		FileBrowserView browser = new FileBrowserView(items, recyclerView,
				R.layout.cell_folder_list, adapters, callback);
		// The browser starts empty, fully expanded and with the current file selected; real items
		// arrive later through handleMessage.
		browser.notifyChanged();
		browser.expandAll();
		browser.setSelectedIndex(-1);
		browser.selectPath(fileName);
		browser.getSelectedIndex();
		browser.getRecyclerView().addOnScrollListener(
				new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(RecyclerView rv, int newState) {
						// Any scroll-state change shows the overlay and pushes its hide deadline
						// four seconds ahead, and the timer then hides it.
						hideTime = System.currentTimeMillis() + 4000;
						AppUtils.showView(loadingView);
					}
				});
		return browser;
	}
	
	private FileListView createZipAdapter(AppCompatActivity activity,
	                                      List items) {
		final TreeAdapter.AdapterCallback callback = new TreeAdapter.AdapterCallback() {
			
			@Override
			public void onBindView(RecyclerView.ViewHolder holder, int position,
			                       TreeNode node) {
				if (holder == null) return;
				try {
					final IconListAdapter.IconItemHolder iconHolder =
							(IconListAdapter.IconItemHolder) holder;
					try {
						ThemedDialog.applyBackground(activity,
								iconHolder.getItemLayout(), isStatusBarLight(),
								isFullScreen());
					} catch (Exception ignored) {}
					
					// Entries without a file path take their title from the node title with the
					// parent title and a tab stripped off. Remaining tabs become slashes: parent
					// "a" and node "a\tb\tc" give "b/c". A title without that prefix is left
					// unchanged.
					if (!node.filePath.isEmpty()) {
						String name = AppUtils.getFileName(node.filePath);
						AppUtils.setText(iconHolder.getTitleView(), name);
					} else {
						TreeNode parent = node.getParent();
						if (parent != null) {
							String prefix = ((ItemData) parent.getValue()).title + "\t";
							String fullTitle = ((ItemData) node.getValue()).title;
							if (fullTitle.startsWith(prefix)) {
								String stripped = TextUtils2.substringFrom(fullTitle,
										prefix.length());
								stripped = stripped.replace("\t", "/").trim();
								AppUtils.setText(iconHolder.getTitleView(), stripped);
							}
						}
					}
					
					if (iconHolder.getArrowView() != null) {
						iconHolder.getArrowView().setOnClickListener(
								v -> toggleItem(node, iconHolder, v));
					}
				} catch (Exception ex) {}
			}
			
			@Override
			public boolean onItemClick(View v, TreeNode node,
			                           RecyclerView.ViewHolder holder) {
				try {
					if (contentListener != null) {
						ItemData data = (ItemData) node.getValue();
						// When the title parses as a FileRecord, its minimum page is set to -6 and
						// its string form is sent instead of the raw title.
						FileRecord record = FileRecord
								.parse(data.title);
						String pathToSend = data.title;
						if (record != null) {
							record.setMinPage(-6);
							pathToSend = record.toString();
						}
						if (contentListener.onItemLongClick(self, pathToSend)) {
							dismissDialog();
							return true;
						}
					}
				} catch (Exception ex) {}
				return false;
			}
			
			private void toggleItem(TreeNode node, IconListAdapter.IconItemHolder holder, View v) {
				if (!node.isLeaf()) {
					// updateItem changes the node's expanded state, which the arrow angle below
					// then reads.
					zipAdapter.updateItem(node);
					View iconView = holder.getArrowView();
					if (iconView != null) {
						final float targetAngle = node.isExpanded() ? 180 : 0;
						iconView.setRotation(targetAngle);
						iconView.animate().rotation(targetAngle).start();
					}
				}
			}
			
			@Override
			public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder holder) {
				try {
					((IconListAdapter.IconItemHolder) holder).getArrowView().setRotation(
							expanded ? 180 : 0);
				} catch (Exception ignored) {}
			}
			
			@Override
			public AppCompatActivity getHostActivity() {
				return activity;
			}
		};
		RecyclerView recyclerView = (RecyclerView) getContentView().findViewById(
				R.id.layZipList);
		List adapters = Collections.singletonList(
				new IconListAdapter(
						R.layout.cell_folder_list));
		FileListView listView = new FileListView(null, recyclerView, adapters,
				callback);
		// Single selection, no scrolling and no search; the items are added and then collapsed
		// before the current file is selected.
		listView.setSingleSelect(true);
		listView.setScrollable(false);
		listView.setSearchEnabled(false);
		listView.addAll(items, true);
		listView.collapse();
		selectCurrentPosition();
		listView.requestUpdate();
		// The overlay stays hidden until the first scroll.
		AppUtils.hideView(loadingView);
		listView.getRecyclerView().addOnScrollListener(
				new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(RecyclerView rv, int newState) {
						hideTime = System.currentTimeMillis() + 4000;
						AppUtils.showView(loadingView);
					}
				});
		return listView;
	}
	
	private Handler ensureHandler() {
		if (handler == null) {
			// Bound to the main looper, so handleMessage and the adapter updates it performs run
			// on the UI thread even when loaders post from background threads.
			handler = new Handler(Looper.getMainLooper(),
					msg -> handleMessage(msg));
		}
		return handler;
	}
	
	private FileBrowserView getAdapter(boolean isSpine) {
		return isSpine ? spineAdapter : tocAdapter;
	}
	
	private TreeAdapter.AdapterCallback createAdapterCallback(
			final AppCompatActivity activity, final boolean isSpine) {
		return new TreeAdapter.AdapterCallback() {
			
			@Override
			public void onBindView(RecyclerView.ViewHolder holder, int position,
			                       TreeNode node) {
				if (holder == null) return;
				try {
					final FolderListAdapter.FolderItemHolder folderHolder =
							(FolderListAdapter.FolderItemHolder) holder;
					try {
						// Any styling failure is ignored, so the row is still decorated and its
						// arrow is still wired.
						applyStyleFromConfig(getHostActivity(),
								folderHolder.getItemLayout());
					} catch (Exception ignored) {}
					
					try {
						if (contentListener != null) {
							FileItem item = (FileItem) node.getValue();
							contentListener.decorateItem(
									folderHolder.getTitleView(), item.path);
						}
					} catch (Exception ignored) {}
					
					// Only the arrow toggles expansion; a tap elsewhere on the row goes to
					// onItemClick.
					folderHolder.getArrowView().setOnClickListener(
							v -> toggleItem(node, isSpine, holder, v));
				} catch (Exception ex) {}
			}
			
			@Override
			public boolean onItemClick(View v, TreeNode node,
			                           RecyclerView.ViewHolder holder) {
				try {
					if (contentListener != null) {
						FileItem item = (FileItem) node.getValue();
						if (contentListener.onItemClick(self, item.path)) {
							dismissDialog();
							return true;
						}
					}
				} catch (Exception ex) {}
				return false;
			}
			
			private void toggleItem(TreeNode node, boolean isSpine,
			                        RecyclerView.ViewHolder holder, View v) {
				if (!node.isLeaf()) {
					FileBrowserView adapter = getAdapter(isSpine);
					if (adapter != null) {
						// Toggles the node and then redraws the whole browser, before setting the
						// arrow to the new state.
						node.toggle();
						adapter.notifyChanged();
						View iconView = (
								(FolderListAdapter.FolderItemHolder) holder).getArrowView();
						final float targetAngle = node.isExpanded() ? 180 : 0;
						iconView.setRotation(targetAngle);
						iconView.animate().rotation(targetAngle).start();
					}
				}
			}
			
			@Override
			public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder holder) {
				((FolderListAdapter.FolderItemHolder) holder).getArrowView().setRotation(
						expanded ? 180 : 0);
			}
			
			@Override
			public AppCompatActivity getHostActivity() {
				return activity;
			}
		};
	}
	
	private boolean isExpanded() {
		return expanded;
	}
	
	// ================================================================
	// Message Handler
	// ================================================================
	
	private boolean handleMessage(Message msg) {
		try {
			// Works on a copy of the message, so its what field is read from a private Message
			// object.
			Message copy = new Message();
			copy.copyFrom(msg);
			MyApp.instance.onHandlerMessage(ensureHandler());
			// Each case fills its adapter, selects the current file, scrolls to it and reapplies
			// the shared expand state; true is returned only when a case completes, and false if
			// anything throws.
			switch (ContentCommand.fromCode(copy.what)) {
				
				case CMD_SHOW_LIST_ZIP: {
					zipAdapter.addAll(zipList, true);
					updateExpandButton(isExpanded());
					refreshList(getActivity());
					selectCurrentPosition();
					zipAdapter.requestUpdate();
					return true;
				}
				
				case CMD_SHOW_LIST_TOC: {
					tocAdapter.setItems(tocList, false);
					tocAdapter.reloadData();
					// Clearing the selection first means getSelectedIndex reports only a match for
					// fileName.
					tocAdapter.setSelectedIndex(-1);
					tocAdapter.selectPath(fileName);
					int pos = tocAdapter.getSelectedIndex();
					tocAdapter.scrollToPosition(pos);
					updateExpandButton(isExpanded());
					refreshList(getActivity());
					return true;
				}
				
				case CMD_SHOW_LIST_SPINE: {
					spineAdapter.setItems(spineList, false);
					spineAdapter.reloadData();
					spineAdapter.setSelectedIndex(-1);
					spineAdapter.selectPath(fileName);
					int pos = spineAdapter.getSelectedIndex();
					spineAdapter.scrollToPosition(pos);
					updateExpandButton(isExpanded());
					refreshList(getActivity());
					return true;
				}
			}
		} catch (Exception ex) {}
		return false;
	}
	
	// ================================================================
	// Event Handlers (continued)
	// ================================================================
	
	private void onCloseClick(View view) {
		try {
			dismissDialog();
		} catch (Exception ignored) {}
	}
	
	private void onExpandClick(AppCompatActivity activity, View view) {
		try {
			// Flips the shared state but applies it only to the visible tab; other tabs pick it up
			// through refreshList when their lists load.
			updateExpandButton(!isExpanded());
			refreshList(activity);
		} catch (Exception ignored) {}
	}
	
	private void onScrollTopClick(View view) {
		try {
			if (zipMode) {
				// Scrolls both the wrapper and its RecyclerView to the top.
				zipAdapter.scrollTo(0);
				zipAdapter.getRecyclerView().scrollToPosition(0);
			} else {
				getAdapter(spineMode).scrollToPosition(0);
				getAdapter(spineMode).getRecyclerView().scrollToPosition(0);
			}
		} catch (Exception ignored) {}
	}
	
	// ================================================================
	// Constants
	// ================================================================
	
	private enum ContentCommand {
		CMD_SHOW_LIST_ZIP,
		CMD_SHOW_LIST_TOC,
		CMD_SHOW_LIST_SPINE;
		
		/**
		 * Codes are ordinals, so reordering the constants changes the codes, while the sender and
		 * handleMessage stay in step.
		 */
		public int getCode() {
			return ordinal();
		}
		
		public static ContentCommand fromCode(int code) {
			for (ContentCommand cmd : values()) {
				if (code == cmd.getCode()) {
					return cmd;
				}
			}
			// An unknown code falls back to showing the TOC.
			return CMD_SHOW_LIST_TOC;
		}
	}
}
