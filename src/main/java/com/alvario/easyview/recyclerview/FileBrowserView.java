package com.alvario.easyview.recyclerview;

import app.text.AttributeMap;
import app.doc.Book;
import app.files.FileRecord;
import app.files.FileType;
import textutil.TextUtils2;
import tree.TreeAdapter;
import tree.TreeNode;
import app.config.AppUtils;
import app.config.NaturalKeys;
import app.config.StyleHolder;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;

import app.viewer.FileBrowser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileBrowserView {

	public final StyleHolder store = new StyleHolder();

	public final List<TreeNode> nodes = new ArrayList<>();
	public final List<TreeNode> expanded = new ArrayList<>();
	public final List<String> paths = new ArrayList<>();
	protected final RecyclerView recyclerView;
	protected final TreeAdapter adapter;
	protected RecyclerView.LayoutManager layoutManager = null;

	private final int maxDepth;
	private ListLayoutType layoutMode = ListLayoutType.VERT;
	private TreeAdapter.AdapterCallback listener = null;
	private boolean scrolling = false;
	private boolean refreshing = false;
	private boolean hasHeader = false;
	private int lastPosition = -1;
	private String filter = "";
	private boolean scrollEnabled = true;
	private int selectedIndex = -1;
	private boolean selectionEnabled = true;
	private int scrollOffset = 0;
	private final SearchState refresher;
	private AttributeMap counters = new AttributeMap();
	private int lastDepth = -1;
	private final FileBrowserView self = this;



	/**
	 * Creates a new instance of the list view with the specified data source, view, depth, keys and adapter callback listener.
	 *
	 * @param array     The list of data sources to use in the adapter.
	 * @param view      The view to use as the container view for the adapter.
	 * @param listener  The adapter callback listener to use for handling list view events.
	 */
	public FileBrowserView(List<String> array, RecyclerView view, int max_depth, List<String> keys, TreeAdapter.AdapterCallback listener) {

		recyclerView = view;
		maxDepth = max_depth;
		layoutManager = new Wrapper_LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false);
		refresher = new SearchState(new SearchState.StateListener() {
			@Override
			public void onEnabledChanged(boolean enabled) {

				try {
					// Switching the search state collapses everything: the expanded list is
					// emptied and the tree reloaded, then the top-level items get their flags
					// cleared. Any failure here is dropped, because the adapter field is assigned
					// only after this listener object exists.
					if (!expanded.isEmpty()) {
						expanded.clear();
						reloadData();
					}
					setCheckedRecursive(adapter.getItems(), false);
				} catch (Exception ignored) {
				}
			}
		});
		// Order matters: the tree is built into `nodes` before the adapter exists and is then
		// handed to it. While the adapter is still null, clearAll returns early, so this first
		// pass does not clear counters and does not refresh.
		setItems(array, false);
		adapter = new TreeAdapter(nodes, keys);
		try {
			adapter.setItemHeight(AppUtils.getDimensionPixel(view.getContext(), R.dimen.rowHeight));
		} catch (Exception ignored) {
		}
		setListener(listener);
		adapter.setCallback(createListener());
		recyclerView.addOnItemTouchListener(new GestureTouchListener(new GestureTouchListener.GestureCallback() {
			@Override
			public void onSwipeUp() {

				scrollToPosition(0);
				try {
					recyclerView.scrollToPosition(0);
				} catch (Exception ignored) {
				}
			}

			@Override
			public void onSwipeDown() {

				// getItemCount() is one past the last row; scrollToPosition clamps it to the last
				// path index.
				scrollToPosition(self.getItemCount());
			}

			@Override
			public void onTwoFingerSwipeDown() {

				pageDown(false);
			}

			@Override
			public void onTwoFingerSwipeUp() {

				pageUp(false);
			}

			@Override
			public void onMultiFingerGesture(int fingerCount, boolean up) {

				super.onMultiFingerGesture(fingerCount, up);
			}

		}));
		recyclerView.setAdapter(adapter);
		try {
			recyclerView.setAnimation(null);
			recyclerView.setItemAnimator(null);
		} catch (Exception e) {
			// do nothing ...
		}
		setLayoutMode(layoutMode);

	}

	/**
	 * Writes `selected` on every item in the subtree, depth first. It returns false only when
	 * there is no adapter or the list is null. A node whose value is not a FileItem is skipped,
	 * and so is its subtree.
	 */
	private boolean setExpandedRecursive(List<TreeNode> children, boolean checked) {

		try {
			if (adapter == null) {
				return false;
			}
			if (children == null) {
				return false;
			}
			for (TreeNode node : children) {
				try {
					((FileItem) node.getValue()).selected = checked;
					if (!node.isLeaf()) {
						setExpandedRecursive(node.getChildren(), checked);
					}
				} catch (Exception ignored) {
					// do nothing
				}
			}
		} catch (Exception ignored) {
			// do nothing
		}
		return true;
	}

	/**
	 * Writes `expanded` on this level only. Children go through setExpandedRecursive, which writes
	 * `selected` on the descendants.
	 */
	private boolean setCheckedRecursive(List<TreeNode> children, boolean checked) {

		try {
			if (adapter == null) {
				return false;
			}
			if (children == null) {
				return false;
			}
			for (TreeNode child : children) {
				try {
					((FileItem) child.getValue()).expanded = checked;
					if (!child.isLeaf()) {
						setExpandedRecursive(child.getChildren(), checked);
					}
				} catch (Exception ignored) {
					// do nothing
				}
			}
		} catch (Exception ignored) {
			// do nothing
		}
		return true;
	}

	/**
	 * Selects the correct position in the EPUB.
	 *
	 * @param path The path to select.
	 * @return True if the path was found in the EPUB, false otherwise.
	 */
	private boolean selectEpubPosition(String path) {

		try {
			if (path == null || path.isEmpty()) {
				return false;
			}
			FileRecord file = FileRecord.parse(path);
			if (file == null) {
				return false;
			}
			Book book = FileBrowser.getProgressDialog().getCurrentBook();
			if (book == null) {
				return false;
			}
			// Setup
			String epubPath = file.getEntryName();
			List<String> mainPaths = this.paths;
			List<Book> chapters = book.getChildren();
			// Each chapter of the current book gets a PathEntry. Its index is set to the list row
			// whose entry name matches the chapter path, trying exact case first and then ignoring
			// case. When several rows match one chapter, the later row wins.
			List<PathEntry> allEntries = new ArrayList<>();
			for (Book chapter : chapters) {
				allEntries.add(new PathEntry(chapter.getPath()));
			}
			// Map indexes from 'mainPaths' to 'allEntries'
			for (int i = 0; i < mainPaths.size(); i++) {
				try {
					FileRecord tmp = FileRecord.parse(mainPaths.get(i));
					if (tmp != null) {
						String mainPath = tmp.getEntryName();
						int x_case = indexOfPath(allEntries, mainPath, false);
						if (x_case < 0) {
							x_case = indexOfPath(allEntries, mainPath, true);
						}
						if (x_case >= 0) {
							allEntries.get(x_case).index = i;
						}
					}
				} catch (Exception ignored) {
				}
			}
			// Find the correct position in 'allEntries'
			int x_case = indexOfPath(allEntries, epubPath, false);
			if (x_case >= 0) {
				// Walks back from the requested chapter to the nearest earlier chapter that has a
				// list row. For example, with chapters A, B, C where only A maps to row 4, a
				// request for C selects row 4. If none is mapped, row 0 is selected.
				for (int i = x_case; i >= 0; i--) {
					if (allEntries.get(i).index >= 0) {
						selectedIndex = allEntries.get(i).index;
						return true;
					}
				}
				selectedIndex = 0;
				return true;
			}
			// Fallback to case-insensitive search
			x_case = indexOfPath(allEntries, epubPath, true);
			if (x_case >= 0) {
				for (int i = x_case; i >= 0; i--) {
					if (allEntries.get(i).index >= 0) {
						selectedIndex = allEntries.get(i).index;
						return true;
					}
				}
				selectedIndex = 0;
				return true;
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Parses the number that follows the "_$_" marker placed after the character with code 5 in the given path.
	 *
	 * @param path       The path to parse the number from.
	 * @param defaultNum If true, 0 is returned instead of -1 when no number can be parsed.
	 * @return The parsed number, or 0 or -1 if unable to parse.
	 */
	public static int parsePageNumber(String path, boolean defaultNum) {

		try {
			String newPath = AppUtils.trimTrailingSlash(path);
			String separator = String.format(Locale.getDefault(), "%c", 5);
			int x_case = newPath.indexOf(separator);
			if (x_case < 0) {
				return defaultNum ? 0 : -1;
			}
			String suffix = TextUtils2.substringFrom(newPath, x_case + 1);
			if (suffix.length() >= 5 && suffix.startsWith("_$_")) {
				String partial = TextUtils2.substringSafe(suffix, 3, 5);
				if (partial.isEmpty()) {
					return 0;
				}
				return Integer.parseInt(partial);
			} else {
				return defaultNum ? 0 : -1;
			}
		} catch (Exception ignored) {
		}
		return defaultNum ? 0 : -1;
	}

	private int indexOfPath(List<PathEntry> list, String key, boolean ignoreCase) {

		for (int i = 0; i < list.size(); i++) {
			if (TextUtils2.equalsNullable(key, list.get(i).path, ignoreCase)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Notifies the adapter that the data set has changed. Call this when the data set managed by the adapter has changed and the view should be updated to reflect the changes.
	 */
	public void notifyChanged() {

		if (adapter == null) {
			return;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reloads the data of the list view.
	 */
	public void reloadData() {

		try {
			if (adapter != null) {
				adapter.setData(nodes);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Sets the list of items to be displayed in the list view.
	 *
	 * @param string_array The list of items to be displayed.
	 */
	public void setItems(List<String> string_array, boolean refresh) {

		if (string_array == null) {
			return;
		}
		try {
			paths.clear();
			paths.addAll(string_array);
			clearAll();
			stopScroll();

			// Each path gets a sort key built from level counters. Levels 0, 1, 1, 2, 0 give
			// "0001", "0001/0001", "0001/0002", "0001/0002/0001" and "0002". `depth` is the
			// highest level seen so far in this call.
			int depth = 0;
			for (int i = 0; i < string_array.size(); i++) {
				String path = string_array.get(i);
				int pageLevel = parsePageNumber(path, true);
				if (pageLevel > depth) {
					depth = pageLevel;
				}
				StringBuilder data;
				if (pageLevel == 0) {
					counters.putInt("0", (counters.getInt("0") + 1));
					String revI = String.format(Locale.getDefault(), "%04d", counters.getInt("0"));
					data = new StringBuilder(revI);
				} else {
					// Going deeper than the previous path resets the counters from this level up
					// to `depth`, so a new branch restarts at 0001. Returning to a shallower level
					// keeps the deeper counters until the next descent.
					if (pageLevel > lastDepth) {
						for (int n = pageLevel; n <= depth; n++) {
							counters.putString(String.valueOf(n), "0");
						}
					}
					String revI = String.format(Locale.getDefault(), "%04d", counters.getInt("0"));
					data = new StringBuilder(revI);
					for (int p = 1; p <= pageLevel; p++) {
						if (p == pageLevel) {
							counters.putInt(String.valueOf(p), counters.getInt(String.valueOf(p)) + 1);
						}
						data.append("/").append(String.format(Locale.getDefault(), "%04d", counters.getInt(String.valueOf(p))));
					}
				}
				// lastDepth survives between calls and is reset only by clearAll, so the numbering
				// depends on it being cleared before each new list.
				lastDepth = pageLevel;
				buildTree(path, data.toString());
			}
			if (refresh && adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception ignored) {
			// do nothing
		}
	}

	/**
	 * Sets the layout mode for the file list.
	 *
	 * @param mode The layout mode to be set.
	 */
	public void setLayoutMode(ListLayoutType mode) {

		if (recyclerView == null) {
			return;
		}
		try {
			int savedPosition = 0;
			RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
			if (manager != null) {
				try {
					LinearLayoutManager mgr = ((LinearLayoutManager) recyclerView.getLayoutManager());
					if (mgr != null) {
						savedPosition = mgr.findFirstVisibleItemPosition();
					}
				} catch (Exception ignored) {
				}
				// GridLayoutManager extends LinearLayoutManager, so the first cast already covers
				// a grid. This second try only matters when the saved position is 0.
				if (savedPosition == 0) {
					try {
						GridLayoutManager mgr = ((GridLayoutManager) recyclerView.getLayoutManager());
						if (mgr != null) {
							savedPosition = mgr.findFirstVisibleItemPosition();
						}
					} catch (Exception ignored) {
					}
				}
			} else {
				savedPosition = 0;
			}
			if (mode == ListLayoutType.VERT || mode == ListLayoutType.HORZ) {
				int newOrientation = RecyclerView.VERTICAL;
				if (mode == ListLayoutType.HORZ) {
					newOrientation = RecyclerView.HORIZONTAL;
				}
				LinearLayoutManager mgr = null;
				try {
					mgr = (LinearLayoutManager) recyclerView.getLayoutManager();
				} catch (Exception ignored) {
				}
				// A grid also passes the LinearLayoutManager cast. The old mode is checked so that
				// leaving GRID always creates a fresh linear manager.
				if (mgr == null || layoutMode == ListLayoutType.GRID) {
					mgr = new Wrapper_LinearLayoutManager(recyclerView.getContext());
				}
				mgr.setOrientation(newOrientation);
				recyclerView.setLayoutManager(mgr);
				layoutManager = mgr;
			} else {
				GridLayoutManager mgr = null;
				try {
					mgr = (GridLayoutManager) recyclerView.getLayoutManager();
				} catch (Exception ignored) {
				}
				// A linear manager fails the grid cast and lands in the catch with mgr null.
				// Either way, a 3-column grid is created unless the previous mode was already
				// GRID.
				if (mgr == null || layoutMode != ListLayoutType.GRID) {
					mgr = new Wrapper_GridLayoutManager(recyclerView.getContext(), 3);
				}
				mgr.setOrientation(RecyclerView.VERTICAL);
				recyclerView.setLayoutManager(mgr);
				layoutManager = mgr;
			}
			// layoutMode is updated only after the manager is chosen, because the checks above
			// compare against the previous mode.
			layoutMode = mode;
			recyclerView.scrollToPosition(savedPosition);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Sets the listener for the adapter.
	 *
	 * @param listener The listener for the adapter.
	 */
	public void setListener(TreeAdapter.AdapterCallback listener) {

		try {
			this.listener = listener;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Scrolls the RecyclerView to the given position.
	 *
	 * @param pos The position to scroll to.
	 */
	public void scrollToPosition(int pos) {

		try {
			if (recyclerView == null) {
				return;
			}
			if (pos < 0) {
				return;
			}
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (layoutManager == null) {
				recyclerView.scrollToPosition(pos);
				return;
			}
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			int last = layoutManager.findLastCompletelyVisibleItemPosition();
			int visibleItems = (last - first);
			// The target is moved forward by the visible span minus one. For example, with rows 10
			// to 18 visible (span 8) and pos 20, the target is 27.
			int targetPos = pos + visibleItems - 1;
			// The target is clamped to the last path only when it reaches both the adapter count
			// and the path count. It is then floored at 0 for an empty list.
			if (!(targetPos < adapter.getItemCount() || targetPos < paths.size())) {
				targetPos = (paths.size() - 1);
			}
			if (targetPos < 0) {
				targetPos = 0;
			}
			layoutManager.scrollToPosition(targetPos);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Sets the selected item's index.
	 *
	 * @param idx The index of the selected item.
	 */
	public void setSelectedIndex(int idx) {

		selectedIndex = idx;
	}

	/**
	 * Scrolls the RecyclerView to the item at the specified position.
	 *
	 * @param pos The position of the item to scroll to.
	 */
	public void scrollTo(int pos) {

		scrollToPosition(pos);
	}

	/**
	 * Stops any ongoing scrolling of the RecyclerView.
	 */
	public void stopScroll() {

		if (recyclerView == null) {
			return;
		}
		try {
			recyclerView.stopScroll();
			recyclerView.stopNestedScroll();
		} catch (Exception ignored) {
		}
	}

	public void addNode(TreeNode node) {

		try {
			if (adapter != null) {
				adapter.addNode(node);
			}
		} catch (Exception ignored) {
		}
	}

	public int findPathIndex(String path) {

		try {
			FileRecord file = FileRecord.parse(path);
			if (file == null) {
				return -1;
			}
			List<FileRecord> paths = getPaths();
			if (paths == null || paths.isEmpty()) {
				return -1;
			}
			String current = file.joinSegmentsBy("/", false, false);
			for (int i = 0; i < paths.size(); i++) {
				String possible = paths.get(i).joinSegmentsBy("/", false, false);
				if (possible.equalsIgnoreCase(current)) {
					return i;
				}
			}
			int index = -1;
			String source = file.joinSegmentsBy("/", false, false);
			int x_case = source.length();
			int matchSize = 0;
			for (int i = 0; i < paths.size(); i++) {
				String possible = paths.get(i).joinSegmentsBy("/", false, false);
				// Prefix match in either direction. A later match replaces an earlier one as long
				// as the recorded match length stays below the source length.
				if (possible.startsWith(source) && matchSize < x_case) {
					matchSize = possible.length();
					index = i;
				}
				if (source.startsWith(possible) && matchSize < x_case) {
					matchSize = possible.length();
					index = i;
				}
			}
			if (index >= 0) {
				return index;
			}
			current = file.joinSegmentsBy("/", false, false);
			// The last pass compares folders: for archive entries, the parent path without a
			// trailing slash is used on both sides.
			if (file.isEntry()) {
				// Get parent path as folder
				current = AppUtils.trimTrailingSlash(AppUtils.getParentPath(current));
			}
			for (int i = 0; i < paths.size(); i++) {
				FileRecord tmp = paths.get(i);
				String possible = tmp.joinSegmentsBy("/", false, false);
				if (tmp.isEntry()) {
					possible = AppUtils.trimTrailingSlash(AppUtils.getParentPath(possible));
				}
				if (possible.equalsIgnoreCase(current)) {
					return i;
				}
			}
		} catch (Exception ignored) {
		}
		return -1;
	}

	public int indexOfItem(List<TreeNode> items, String p, boolean ignoreCaseInTree) {

		if (items == null) {
			return -1;
		}
		if (p == null || p.isEmpty()) {
			return -1;
		}
		try {
			FileRecord needle = FileRecord.parse(p);
			if (needle == null) {
				return -1;
			}
			// Only the given level is searched, not children. Paths are compared by their joined
			// parts, and items whose source does not parse are skipped.
			String nk = AppUtils.joinWith(needle.getPathParts(), "/");
			for (int i = 0; i < items.size(); i++) {
				FileItem d = (FileItem) items.get(i).getValue();
				FileRecord fr = FileRecord.parse(d.source);
				if (fr == null) {
					continue;
				}
				String hk = AppUtils.joinWith(fr.getPathParts(), "/");
				if (ignoreCaseInTree) {
					if (hk.equalsIgnoreCase(nk)) {
						return i;
					}
				} else {
					if (hk.equals(nk)) {
						return i;
					}
				}
			}
		} catch (Exception ignored) {
		}
		return -1;
	}

	public TreeNode findNode(List<TreeNode> list, String nodePath) {

		try {
			if (list != null && list.size() > 0) {
				for (TreeNode n : list) {
					// Depth-first search that returns the first node whose key equals the path.
					// Keys made in setItems are the numbered sort keys, not file paths.
					if (n.key.equals(nodePath)) {
						return n;
					}
					if (!n.isLeaf() && !n.getChildren().isEmpty()) {
						TreeNode r = findNode(n.getChildren(), nodePath);
						if (r != null) {
							return r;
						}
					}
				}
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Walks the cumulative prefixes of the key ("0001", then "0001/0002", and so on) and creates
	 * any missing node. Every node created in one call carries the same `src`, the path being
	 * added.
	 */
	public void buildTree(String src, String path) {

		try {
			String partsP = path;
			String[] stringArray = partsP.split("/");
			List<String> parts = new ArrayList<>(Arrays.asList(stringArray));
			String tmpPath = parts.get(0);
			TreeNode currentNode = null;
			for (int i = 0; i < parts.size(); i++) {
				if (i > 0) {
					tmpPath = tmpPath + "/" + parts.get(i);
				}
				TreeNode existingNode = findNodeByPath(tmpPath);
				// NODE DOES NOT EXIST ...
				if (existingNode == null) {
					// A prefix whose type resolves to IMAGE gets no node. Deeper parts of the key
					// are still processed.
					FileType type = FileType.fromPath(tmpPath);
					if (type == FileType.IMAGE) {
						continue;
					}
					FileItem item;
					// A created root is added to `nodes` with retryCount 0. A created child is
					// attached with retryCount 1. A child is always attached to the root or
					// existing node found last, and currentNode does not move to the new child. If
					// no earlier prefix exists, a deeper part becomes a root.
					if (currentNode != null) {
						item = new FileItem(src, maxDepth);
						item.retryCount = 1;
						TreeNode child = new TreeNode(item);
						child.key = tmpPath;
						currentNode.addChild(child);
					} else {
						item = new FileItem(src, maxDepth);
						item.retryCount = 0;
						currentNode = new TreeNode(item);
						currentNode.key = tmpPath;
						nodes.add(currentNode);
					}
				} else {
					currentNode = existingNode;
				}
			}
		} catch (Exception ignored) {
		}
	}

	public void selectPath(String path) {

		// selectedIndex is reset once the path parses, so the "selection is success" checks below
		// only pass for an index set during this call.
		try {
			if (path == null || path.isEmpty()) {
				return;
			}
			FileRecord file = FileRecord.parse(path);
			if (file == null) {
				return;
			}
			selectedIndex = -1;
			int currentPage = file.getPageNumber();
			// The current page is widened by 30 before the run below is compared. A row whose page
			// is up to 30 past the requested page can still be chosen.
			int offset = 30;
			FileType type = FileType.fromExtension(file.getExtension(true));
			if (type == FileType.EPUB && selectEpubPosition(path)) {
				return;
			}
			List<TreeNode> list = getNodes();
			int pos = indexOfItem(list, path, false);
			if (pos >= 0) {
				if (currentPage >= 0) {
					currentPage += offset;
					String base = file.joinSegmentsBy("/", false, true);
					int last = pos;
					// Rows sharing the same toPath(..., true) form a run starting at the match.
					// Rows without a page are skipped without ending it, and the first row outside
					// the run stops the scan.
					for (int i = pos; i < list.size(); i++) {
						FileItem data = (FileItem) list.get(i).getValue();
						FileRecord frx = FileRecord.parse(data.source);
						if (frx == null) {
							continue;
						}
						int frxPage = frx.getPageNumber();
						if (frxPage < 0) {
							continue;
						}
						if (frx.joinSegmentsBy("/", false, true).equals(base)) {
							// Select the last item of the same base whose page is not past the current page
							if (currentPage >= frxPage) {
								last = i;
							}
						} else {
							break;
						}
					}
					selectedIndex = last;
				} else {
					selectedIndex = pos;
				}
				return;
			}
			// Fall-back to ignore case
			pos = indexOfItem(list, path, true);
			if (pos >= 0) {
				if (currentPage >= 0) {
					currentPage += offset;
					String base = file.joinSegmentsBy("/", false, true);
					int last = pos;
					for (int i = pos; i < list.size(); i++) {
						FileItem data = (FileItem) list.get(i).getValue();
						FileRecord frx = FileRecord.parse(data.source);
						if (frx == null) {
							continue;
						}
						int frxPage = frx.getPageNumber();
						if (frxPage < 0) {
							continue;
						}
						if (frx.joinSegmentsBy("/", false, true).equalsIgnoreCase(base)) {
							// Select the last item of the same base whose page is not past the current page
							if (currentPage >= frxPage) {
								last = i;
							}
						} else {
							break;
						}
					}
					selectedIndex = last;
				} else {
					selectedIndex = pos;
				}
				return;
			}
			// EPUB not found ...
			if (type == FileType.EPUB) {
				selectedIndex = 0;
				return;
			}
			// First, try to find first item with parent path matching and
			// same second key ...
			String base = file.joinSegmentsBy("/", false, false);
			String second = file.getEntryName();
			// Every row with the same base path becomes selected in turn. The method returns only
			// on a row whose entry name also matches; otherwise the last such row stays selected
			// and the later passes may replace it.
			if (!second.isEmpty()) {
				for (int i = 0; i < list.size(); i++) {
					FileItem data = (FileItem) list.get(i).getValue();
					FileRecord frx = FileRecord.parse(data.source);
					if (frx == null) {
						continue;
					}
					if (base.equalsIgnoreCase(frx.joinSegmentsBy("/", false, false))) {
						selectedIndex = i;
					} else {
						continue;
					}
					String tmp = frx.getEntryName();
					if (!second.isEmpty() && second.equalsIgnoreCase(tmp)) {
						return;
					}
				}
			}
			// ----------
			// Second, try to find the last item whose path is a prefix
			// ----------
			base = file.joinSegmentsBy("/", false, true);
			// The last row whose path is a prefix of the requested path wins.
			for (int i = 0; i < list.size(); i++) {
				FileItem data = (FileItem) list.get(i).getValue();
				FileRecord frx = FileRecord.parse(data.source);
				if (frx == null) {
					continue;
				}
				if (base.startsWith(frx.joinSegmentsBy("/", false, true))) {
					selectedIndex = i;
				}
			}
			// ----------
			// If selection is success, return
			// ----------
			if (selectedIndex >= 0) {
				return;
			}
			// ----------
			// Third, try to find items by natural comparison
			// ----------
			base = NaturalKeys.transformString(file.joinSegmentsBy("/", false, true));
			// The rows are treated as sorted in natural order. The last row not ordered after the
			// requested path is selected, and the scan stops at the first row after it.
			for (int i = 0; i < list.size(); i++) {
				FileItem data = (FileItem) list.get(i).getValue();
				FileRecord frx = FileRecord.parse(data.source);
				if (frx == null) {
					continue;
				}
				if (base.compareToIgnoreCase(NaturalKeys.transformString(frx.joinSegmentsBy("/", false, true))) < 0) {
					break;
				}
				selectedIndex = i;
			}
			// ----------
			// If selection is success, return
			// ----------
			if (selectedIndex >= 0) {
				return;
			}
			// ----------
			// Fourth, try to find items using findPathIndex ...
			// ----------
			selectedIndex = findPathIndex(path);
			// ----------
			// If selection is success, return
			// ----------
			if (selectedIndex >= 0) {
				return;
			}
			// ----------
			// Fifth, try to select ASAP if all else fails ...
			// ----------
			base = NaturalKeys.transformString(AppUtils.joinWith(file.getPathParts(), "/"));
			for (int i = 0; i < list.size(); i++) {
				FileItem data = (FileItem) list.get(i).getValue();
				FileRecord frx = FileRecord.parse(data.source);
				if (frx == null) {
					continue;
				}
				String key = AppUtils.joinWith(frx.getPathParts(), "/");
				if (base.compareToIgnoreCase(NaturalKeys.transformString(key)) < 0) {
					break;
				}
				selectedIndex = i;
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Clears all items from the RecyclerView.
	 */
	public void clearAll() {

		if (adapter == null) {
			return;
		}
		if (counters == null) {
			counters = new AttributeMap();
		}
		stopScroll();
		counters.clear();
		// Counters and lastDepth are reset here so the next setItems numbers from 0001 again.
		lastDepth = -1;
		adapter.getItems().clear();
		nodes.clear();
	}

	/**
	 * Collapses all the expanded items in the RecyclerView.
	 */
	public void collapseAll() {

		try {
			if (adapter != null) {
				adapter.collapseAll();
			}
		} catch (Exception ignored) {
		}
	}

	public int getItemCount() {

		try {
			return (adapter == null ? 0 : adapter.getItemCount());
		} catch (Exception ignored) {
		}
		return 0;
	}

	/**
	 * Scrolls the RecyclerView down by one page.
	 *
	 * @param fast Unused.
	 * @return True if the scrolling was successful, false otherwise.
	 */
	public boolean pageDown(boolean fast) {

		if (recyclerView == null) {
			return false;
		}
		if ((adapter == null)) {
			return false;
		}
		int itemCount = adapter.getItemCount();
		if (itemCount <= 0) {
			return false;
		}
		int last = findLastVisible();
		// A last-visible value of 0 or -1 means nothing to page past. Note that scrollTo moves the
		// target forward by the visible span again.
		if (last <= 0) {
			return false;
		}
		try {
			scrollTo(last);
			return true;
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Scrolls the RecyclerView up by one page.
	 *
	 * @param fast Unused.
	 * @return True if the scrolling was successful, false otherwise.
	 */
	public boolean pageUp(boolean fast) {

		if (recyclerView == null) {
			return false;
		}
		if ((adapter == null)) {
			return false;
		}
		int itemCount = adapter.getItemCount();
		if (itemCount <= 0) {
			return false;
		}
		int first = findFirstVisible();
		int last = findLastVisible();
		// For example, rows 10 to 18 visible give a page size of 7 and a target of 3, which is
		// floored at 0.
		int pageSize = ((last - first) - 1);
		if (first >= 0 && last >= 0) {
			int targetPos = (first - pageSize);
			if (targetPos < 0) {
				targetPos = 0;
			}
			try {
				scrollTo(targetPos);
				return true;
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	/**
	 * Expands all items of the RecyclerView.
	 */
	public void expandAll() {

		try {
			if (adapter != null) {
				adapter.expandAll();
			}
		} catch (Exception ignored) {
		}
	}

	public List<FileRecord> getPaths() {

		List<FileRecord> list = new ArrayList<>();
		try {
			if (adapter == null) {
				return list;
			}
			List<TreeNode> nodes = adapter.getItems();
			for (TreeNode node : nodes) {
				try {
					// Nodes whose value is not a FileEntry are skipped, so indexes here can differ
					// from adapter positions.
					list.add(((ItemData) node.getValue()).source);
				} catch (Exception ignored) {
				}
			}
		} catch (Exception ignored) {
		}
		return list;
	}

	/**
	 * Gets list of nodes in the adapter.
	 *
	 * @return List of nodes in the adapter, or an empty list if there are none.
	 */
	public List<TreeNode> getNodes() {

		try {
			if (adapter != null) {
				return adapter.getItems();
			}
		} catch (Exception ignored) {
		}
		return new ArrayList<>();
	}

	/**
	 * Returns the number of items in the list view.
	 *
	 * @return the number of items in the list view, or 0 if an error occurs.
	 */
	public int getCount() {

		try {
			if (adapter != null) {
				return adapter.getItemCount();
			}
		} catch (Exception ignored) {
		}
		return 0;
	}

	/**
	 * Finds the last visible item in the RecyclerView.
	 *
	 * @return The position of the last visible item in the RecyclerView. If the RecyclerView is not displaying any items or an error occurs, returns -1.
	 */
	public int findLastVisible() {

		int result = -1;
		try {
			if (recyclerView == null) {
				return -1;
			}
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (layoutManager != null) {
				result = layoutManager.findLastCompletelyVisibleItemPosition();
			}
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Gets the RecyclerView associated with this list view.
	 *
	 * @return The RecyclerView associated with this list view.
	 */
	public RecyclerView getRecyclerView() {

		return recyclerView;
	}

	public TreeAdapter.AdapterCallback createListener() {

		return new TreeAdapter.AdapterCallback() {
			@Override
			public AppCompatActivity getActivity() {

				try {
					AppCompatActivity activity = null;
					if (getListener() != null) {
						activity = getListener().getActivity();
					}
					if (activity != null) {
						return activity;
					}
				} catch (Exception ignored) {
				}
				// The outer listener's activity is preferred, with the default used when it gives
				// none or throws.
				return super.getActivity();
			}

			@Override
			public void onBindView(RecyclerView.ViewHolder holder, int pos, TreeNode node) {

				if (holder == null) {
					return;
				}
				try {
					// The position is checked against getCount() before the holder is cast. The
					// selection highlight is touched only while selection is enabled, and the
					// expand view is shown only for non-leaf nodes.
					int position = holder.getAdapterPosition();
					if (position >= 0 && position < getCount()) {
						FolderListAdapter.FolderItemHolder cell = (FolderListAdapter.FolderItemHolder) holder;
						try {
							if (self.isSelectionEnabled()) {
								cell.getContainerView().setSelected((position == self.getSelectedIndex()));
							}
						} catch (Exception ignored) {
						}
						AppUtils.toggleInvisible(cell.getExpandView(), !node.isLeaf());

						if (getListener() != null) {
							getListener().onBindView(holder, position, node);
						}
					}
				} catch (Exception ignored) {
				}
			}

			@Override
			public boolean onItemClick(View view, TreeNode node, RecyclerView.ViewHolder holder) {

				try {
					if (getListener() != null) {
						return getListener().onItemClick(view, node, holder);
					}
				} catch (Exception ignored) {
				}
				return false;
			}

			@Override
			public void onToggle(boolean status, RecyclerView.ViewHolder holder) {

				try {
					if (getListener() != null) {
						getListener().onToggle(status, holder);
					}
				} catch (Exception ignored) {
				}
			}
		};
	}

	/**
	 * Gets the AdapterCallback listener associated with this view.
	 *
	 * @return The AdapterCallback listener associated with this view.
	 */
	public TreeAdapter.AdapterCallback getListener() {

		return listener;
	}

	/**
	 * Gets the currently selected index.
	 *
	 * @return The currently selected index.
	 */
	public int getSelectedIndex() {

		return selectedIndex;
	}

	/**
	 * Finds the index of the first visible item in the RecyclerView.
	 *
	 * @return The index of the first visible item in the RecyclerView. If the RecyclerView is not displaying any items or an error occurs, returns -1.
	 */
	public int findFirstVisible() {

		int result = -1;
		try {
			if (recyclerView == null) {
				return -1;
			}
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			if (layoutManager != null) {
				result = layoutManager.findFirstCompletelyVisibleItemPosition();
			}
		} catch (Exception ignored) {
		}
		return result;
	}


	/**
	 * Find a node by its path.
	 *
	 * @param path The path of the node to find.
	 * @return The TreeNode object that has the specified path, or null if not found.
	 */
	public TreeNode findNodeByPath(String path) {

		try {
			return findNode(nodes, path);
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Returns true if the selection is enabled for this list view, false otherwise.
	 *
	 * @return True if the selection is enabled for this list view, false otherwise.
	 */
	public boolean isSelectionEnabled() {

		return this.selectionEnabled;
	}

	/**
	 * index stays -1 when no list row maps to the chapter.
	 */
	private static class PathEntry {
		public String path;

		public int index = -1;

		public PathEntry(String p) {

			path = p;
		}

	}

}
