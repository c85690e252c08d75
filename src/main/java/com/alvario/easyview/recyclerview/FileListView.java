/*
 * Keeps a RecyclerView of file records in step with a tree of TreeNodes held by a TreeAdapter, and
 * handles selection, search filtering, layout and touch gestures for it. Records come in through
 * setFiles/loadItems, become root or child nodes in rootItems, and reach the adapter through
 * setRootItems; when a search or type filter is set, the passing nodes are gathered into
 * filteredItems and shown through setVisibleItems instead. Updates, scroll requests, grid changes
 * and batches from other threads are posted as MessageCodes to one main-looper Handler, and
 * handleMessage applies them on the main thread. The dirty flag and the suspendDepth counter
 * decide whether a refresh goes out at once or waits for resumeUpdates. A scroll target (a
 * position or a list of paths) is stored first and applied only when a
 * CODE_FILELIST_SCROLL_POSITION message is handled.
 */
package com.alvario.easyview.recyclerview;

import app.files.FileRecord;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppUtils;
import app.config.GestureConfig;
import app.config.NaturalKeys;
import app.config.StorageHelper;
import app.config.ToastHelper;
import app.files.FileType;
import files.PathDefaults;
import app.files.SortOrder;
import app.reader.settings.CallbackInfo;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.text.AttributeMap;
import app.text.KeyedList;
import app.text.LockedCache;
import app.text.BaseCache;
import app.viewer.PendingMessageHolder;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.BaseDialog2;
import tree.FileNode;
import tree.TreeAdapter;
import tree.TreeNode;
import download.ThreadUtil;
import ui.filelist.ListBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

/**
 * A controller for a RecyclerView that manages a file list with selection/filtering.
 */
public class FileListView {
    /**
     * Static, so all instances share it; computeMaxColumns sets it again to 6 or 12 every time a
     * span is computed or a column count is applied.
     */
    public static int maxColumns = 6;
    /**
     * Any failure, such as a null node or node data that is not an ItemData, yields null instead
     * of throwing, so getPathString later turns it into "".
     */
    public static FileRecord getFileOf(TreeNode item) {
        try {
            return ((ItemData) item.getData()).source;
        } catch (Exception e) { return null; }
    }
    /**
     * View type of the first initial item, stamped into every ItemData this class creates; it is 0
     * when no initial items are given.
     */
    private int baseDepth;
    /**
     * Top-level nodes built by addRootItem, addChildItem and addTreePath; the adapter receives
     * this list through setRootItems in reloadItems and setAdapterItems.
     */
    public final List rootItems = new ArrayList<>();
    /**
     * Nodes that passed the current filter, filled by collectVisibleItems or filterItems and
     * handed to the adapter by applyFilter; each node appears once.
     */
    public final List filteredItems = new ArrayList<>();
    protected final RecyclerView recyclerView;
    /**
     * Gets the down and lift points of a multi-finger gesture through track; its static touchSlop
     * is the tap threshold used in onTouchEvent.
     */
    protected final GestureConfig itemDecoration;
    private final SearchState searchState;
    protected int totalCount = 0;
    /**
     * Same object as this; the anonymous listeners reach the outer instance through it and through
     * getSelfOf.
     */
    private final FileListView self = this;
    /**
     * Down and latest points of the current gesture; -1 means nothing has been recorded yet.
     * onInterceptTouchEvent sets them and onTouchEvent compares them to tell a tap from a swipe.
     */
    protected final PointF downPoint = new PointF(-1.0F, -1.0F);
    protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
    public String query = "";
    /**
     * Cleared on every first finger down.
     */
    public boolean tapConsumed = false;
    public SplitMode splitMode = SplitMode.NONE;
    public boolean multiColumn = false;
    /**
     * X of the latest event seen by onInterceptTouchEvent.
     */
    public float lastX = -1.0F;
    public String sortKey = "";
    public String primaryPath = "";
    public String secondaryPath = "";
    public int targetPosition = -1;
    /**
     * Cleared on every intercepted touch event.
     */
    public boolean updateDepth = false;
    public boolean selectAllFlag = false;
    /**
     * Both pending flags are cleared by refresh when it posts a full update and by setColumnCount.
     */
    public boolean pendingRefresh = false;
    public boolean pendingReload = false;
    public long lastUpdateTime = 0L;
    public SortOrder sortOrder = SortOrder.NAME;
    /**
     * First completely visible position stored by savePosition; -1 until then, and also when no
     * row is fully on screen.
     */
    public int savedPosition = -1;
    /**
     * Set whenever the node lists change; while set, refresh always posts a full update and
     * update/updateVisibleRange turn into refresh(true).
     */
    public boolean dirty = false;
    protected TreeAdapter adapter = null;
    protected RecyclerView.LayoutManager layoutManager = null;
    protected int columnWidth = 0;
    private ScaleGestureDetector scaleDetector = null;
    private ListLayoutType layoutType = ListLayoutType.VERT;
    private TreeAdapter.AdapterCallback callbacks = null;
    private boolean initialized = false;
    private boolean singleSelect = false;
    private boolean scrollable = true;
    private boolean showChildren = false;
    private boolean hasExtra = false;
    /**
     * Tab id given to setMode; mode 0 also turns on hasDefaultDepth.
     */
    private int mode = -1;
    private String searchKey = "";
    private boolean touchEnabled = true;
    /**
     * Row whose select view onBind marks as selected; set by scrollToPosition, selectNearest and
     * the setters.
     */
    private int selectedIndex = -1;
    private boolean itemClickable = true;
    private int extraCount = 0;
    /**
     * Number of suspendUpdates calls not yet matched by resumeUpdates; while it is above 0,
     * refresh only marks the list dirty.
     */
    private int suspendDepth = 0;
    private TouchState touchState = TouchState.NONE;
    private boolean treeMode = false;
    private ItemTouchHelper touchHelper = null;
    private boolean filterChanged = false;
    private boolean sortable = true;
    /**
     * True only in mode 0; then cache keys use PathMode.FILE and indexOfPath matches by file path
     * alone instead of all path parts.
     */
    private boolean hasDefaultDepth = false;
    /**
     * Both caches are keyed by getKeyOf and are read and written only while holding their own
     * lock; pathCache keeps progress info, nameCache keeps records that carry a tag.
     */
    private final LockedCache pathCache = new LockedCache();
    private final LockedCache nameCache = new LockedCache();
    /**
     * Made lazily on the main looper; every message it receives goes to handleMessage.
     */
    private Handler handler = null;
    /**
     * A position-based scroll target; hasPendingPosition says it is in use and pendingScroll says
     * a scroll waits at all.
     */
    private int pendingPosition = -1;
    private boolean pendingScroll = false;
    private boolean hasPendingPosition = false;
    /**
     * Candidate paths for a path-based scroll, tried in order by applyPendingScroll until one is
     * found in the list.
     */
    private final List pendingPaths = new ArrayList<>();
    /**
     * A batch handed to setFiles off the main thread waits here, with its two flags, until
     * CODE_FILELIST_SETDATA loads it.
     */
    private List pendingItems = null;
    private boolean pendingNotify = false;
    private boolean pendingFromWorker = false;
    private boolean zoomEnabled = true;
    /**
     * True only when the list runs in the file tab and setFileTab or setFileTabAndRefresh enabled
     * it; it picks the file tab's own column width setting.
     */
    private boolean fileTab = false;
    /**
     * Uses mode 0, so lists built this way get hasDefaultDepth.
     */
    public FileListView(List files, RecyclerView listView, List initialItems, TreeAdapter.AdapterCallback callback) {
        this(0, files, listView, initialItems, callback);
    }

    public FileListView(int mode, List files, RecyclerView listView, List initialItems, TreeAdapter.AdapterCallback callback) {
        setMode(mode);
        recyclerView = listView;
        // Starts with a vertical linear manager so that layout calls made before setLayoutType
        // below find a manager; setLayoutType then puts the wanted type in place.
        listView.setLayoutManager(new Wrapper_LinearLayoutManager(listView.getContext(), LinearLayoutManager.VERTICAL, false));
        itemDecoration = new GestureConfig(listView.getContext());
        // When search is switched on or off, the filtered view is dropped, the full roots are
        // shown again, and the checked flag of every adapter item is cleared, even when no filter
        // was active.
        searchState = new SearchState(new SearchState.StateListener() {
            @Override
            public void onEnabledChanged(boolean enabled) {
                try {
                    if (self.filteredItems.isEmpty() == false) {
                        self.filteredItems.clear();
                        self.reloadItems();
                    }
                    FileListView.setCheckedItems(self, self.adapter.getItems(), false);
                } catch (Exception e) {
                }
            }
        });
        // The handler has to exist before loadItems and refresh post anything.
        getHandler();
        setCallbacks(callback);
        // baseDepth is set before the adapter is made; createAdapter works it out again from the
        // same list.
        updateBaseDepth(initialItems);
        // attach is false because the adapter is attached further down, after the scroll listener
        // is in place.
        createAdapter(initialItems, false);
        initTouchListeners();
        disableAnimations(false, 0L);
        try {
            // When a drag starts, any child that holds focus gives it up, and every scroll is
            // passed on to the outer callbacks.
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        try {
                            View v = view.findFocus();
                            if (v != null && v.hasFocus()) {
                                v.clearFocus();
                            }
                        } catch (Exception e) {
                        }
                    }
                    super.onScrollStateChanged(view, newState);
                }

                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);
                    try {
                        if (FileListView.getCallbacksOf(FileListView.this) != null) {
                            FileListView.getCallbacksOf(FileListView.this).onScrolled(view, dx, dy);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
        }
        recyclerView.setAdapter(adapter);
        // Called again now that an adapter exists, so the drag helper is made and attached in tree
        // mode.
        setTreeMode(treeMode);
        // Replaces the starting linear manager with the stored layout type, including multi-column
        // and grid cases.
        setLayoutType(layoutType);
        // The initial files reach the adapter through loadItems, which hands the work to the UI
        // thread.
        loadItems(files, false);
    }

    /**
     * Only a holder that is on screen gets the new checked state here; rows bound later take their
     * state from the node. A holder that is not a FileNode.NodeHolder fails the cast and is left
     * as it is.
     */
    private void updateHolderState(int position, boolean checked) {
        if (adapter == null) {
            return;
        }
        if (position < 0) {
            return;
        }
        try {
            RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition(position);
            if (holder != null) {
                FileNode.NodeHolder itemHolder = (FileNode.NodeHolder) holder;
                itemHolder.setChecked(checked);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Most methods that touch the view or the adapter return quietly when this is false, so calls
     * from other threads change only plain fields.
     */
    private boolean isReady() {
        return ThreadUtil.isMainThread();
    }

    /**
     * The current manager is reused unless force is set, none exists, or the current type is not
     * GRID; a manager of another class fails the cast and counts as none. When reused, the span
     * stays as it was and spanCount_in is not applied.
     */
    private void setGridLayout(int spanCount_in, int orientation, boolean force) {
        Wrapper_GridLayoutManager layout = null;
        try {
            layout = (Wrapper_GridLayoutManager) recyclerView.getLayoutManager();
        } catch (Exception e) {
        }
        try {
            if (force || layout == null || layoutType != ListLayoutType.GRID) {
                // A span of 0 or less, as the GRID branch of applyLayoutType passes (-1), is
                // worked out from the column width setting.
                if (spanCount_in <= 0) {
                    spanCount_in = computeSpanCount(getActivity(), 0);
                }
                layout = new Wrapper_GridLayoutManager(recyclerView.getContext(), spanCount_in);
            }
            layout.setOrientation(orientation);
            recyclerView.setLayoutManager(layout);
            layoutManager = layout;
            // Grid cells get a fixed-size list; setLinearLayout turns it off again.
            if (!recyclerView.hasFixedSize()) {
                recyclerView.setHasFixedSize(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The file tab keeps its own width setting; every other tab has one per MenuTab.
     */
    private int getColumnPref() {
        if (isZoomEnabledForTab()) {
            return MyApp.settings.getFileTabColumnWidth();
        }
        return MyApp.settings.getColumnWidth(MenuTab.fromId(getMode()));
    }

    /**
     * A new manager is made when forced, when none is set, or when the current type is GRID, so
     * leaving the grid always replaces the grid manager.
     */
    private void setLinearLayout(int orientation, boolean force) {
        Wrapper_LinearLayoutManager layout = null;
        try {
            layout = (Wrapper_LinearLayoutManager) recyclerView.getLayoutManager();
        } catch (Exception e) {
        }
        try {
            if (force || layout == null || getLayoutType() == ListLayoutType.GRID) {
                layout = new Wrapper_LinearLayoutManager(recyclerView.getContext());
            }
            layout.setOrientation(orientation);
            recyclerView.setLayoutManager(layout);
            layoutManager = layout;
            if (recyclerView.hasFixedSize()) {
                recyclerView.setHasFixedSize(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rounds length/pref to the nearest whole number; a pref of 0 or less counts as 10. Example:
     * 1080 and 250 gives (1080 + 125) / 250 = 4, while 1080 and 200 gives 5.
     */
    private int computeSpan(int length, int pref) {
        if (pref <= 0) {
            pref = 10;
        }
        return (int) ((length + (pref / 2)) / pref);
    }

    /**
     * The column count is raised to 2 (1 on small screens) before the integer division, so 0
     * columns on a normal screen of width 1080 gives 540.
     */
    private int computeColumnWidth(int width, int column) {
        int minColumn = AppUtils.isSmallScreen() ? 1 : 2;
        if (column < minColumn) {
            column = minColumn;
        }
        return width / column;
    }

    /**
     * Landscape allows 12 columns, otherwise 6; the static field is written on every call.
     */
    private int computeMaxColumns(Activity act) {
        maxColumns = 6;
        if (AppUtils.isLandscape(act)) {
            maxColumns = 12;
        }
        return maxColumns;
    }

    /**
     * Multi-finger gestures go to the list itself, and pinches go to a ScaleGestureDetector whose
     * ZoomListener changes the column count.
     */
    private void initTouchListeners() {
        try {
            scaleDetector = new ScaleGestureDetector(recyclerView.getContext(), new ZoomListener());
            recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                // Largest pointer count seen since the last first-finger down; it decides whether
                // the gesture is intercepted and which tap action runs.
                private int pointerCount = 0;
                @Override
                public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
                    boolean handled = false;
                    try {
                        updateDepth = false;
                        lastX = e.getX();
                        // A new gesture resets the count, hides any toast and drops input events
                        // still queued for the list.
                        if (e.getAction() == MotionEvent.ACTION_DOWN) {
                            pointerCount = 0;
                            ToastHelper.dismiss();
                            getSelfOf(FileListView.this).getRecyclerView().cancelPendingInputEvents();
                        }
                        // Both the first finger down and the last finger up are reported to the
                        // callbacks as onTouchDown.
                        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                if (getCallbacksOf(FileListView.this) != null) {
                                    getCallbacksOf(FileListView.this).onTouchDown();
                                }
                            } catch (Exception e2) {
                            }
                        }
                        switch (e.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                setTouchState(TouchState.NONE);
                                tapConsumed = false;
                                downPoint.set(e.getX(), e.getY());
                                lastPoint.set(e.getX(), e.getY());
                                break;
                            case MotionEvent.ACTION_UP:
                                setTouchState(TouchState.NONE);
                                break;
                            case MotionEvent.ACTION_POINTER_DOWN:
                                if (pointerCount < e.getPointerCount()) {
                                    pointerCount = e.getPointerCount();
                                }
                                break;
                            // On a finger lift the lift point is recorded, and when the peak count
                            // still equals the current count (the first finger of the full set to
                            // lift) the down and lift points go to itemDecoration.track.
                            case MotionEvent.ACTION_POINTER_UP:
                                if (pointerCount < e.getPointerCount()) {
                                    pointerCount = e.getPointerCount();
                                }
                                setTouchState(TouchState.NONE);
                                lastPoint.set(e.getX(), e.getY());
                                if (pointerCount == e.getPointerCount()) {
                                    itemDecoration.track(lastPoint, downPoint);
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                lastPoint.set(e.getX(), e.getY());
                                break;
                        }
                        if (getCallbacksOf(FileListView.this) != null) {
                            getCallbacksOf(FileListView.this).onTouchStateChanged(getTouchState() == TouchState.NONE);
                        }
                        // Two or more fingers make this listener intercept, so the rest of the
                        // gesture goes to onTouchEvent instead of the rows.
                        handled = pointerCount >= 2;
                    } catch (Exception e2) {
                    }
                    return handled;
                }

                @Override
                public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
                    try {
                        // The scale detector sees every event that reaches here, before the
                        // touch-enabled check, so pinch zoom works even with touch disabled.
                        getScaleDetectorOf(FileListView.this).onTouchEvent(motionEvent);
                        if (getCallbacksOf(FileListView.this) != null) {
                            getCallbacksOf(FileListView.this).onTouchStateChanged(getTouchState() == TouchState.NONE);
                        }
                        if (!isTouchEnabled()) {
                            return;
                        }
                        // A tap is handled only on the first lift of a gesture whose peak count is
                        // still on screen. Example with three fingers: first lift, count 3 equals
                        // 3, the action runs; second lift, 3 is not 2, so the count drops to 0;
                        // third lift, the count becomes 1 and nothing runs.
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                            if (pointerCount < motionEvent.getPointerCount()) {
                                pointerCount = motionEvent.getPointerCount();
                            }
                            if (pointerCount == motionEvent.getPointerCount()) {
                                if (pointerCount == 2 || pointerCount == 3) {
                                    int offsetX = (int) Math.abs(downPoint.x - lastPoint.x);
                                    int offsetY = (int) Math.abs(downPoint.y - lastPoint.y);
                                    // Movement under the touch slop on both axes counts as a tap
                                    // rather than a swipe.
                                    if (offsetX <= GestureConfig.touchSlop && offsetY <= GestureConfig.touchSlop) {
                                        // The down point moves to the lift point, so a later lift
                                        // of the same gesture measures from here.
                                        downPoint.x = lastPoint.x;
                                        downPoint.y = lastPoint.y;
                                        // Which half was tapped decides the direction; with a list
                                        // height of 1000, a lift at y 620 counts as the bottom
                                        // half.
                                        boolean isBottom = lastPoint.y > (recyclerView.getHeight() / 2.0f);
                                        // With list gestures on, two fingers page up or down and
                                        // three fingers jump to the top or the end; with them off,
                                        // only a three-finger tap is passed on to the callbacks.
                                        if (MyApp.settings.isGestureListEnabled()) {
                                            if (pointerCount == 2) {
                                                if (isBottom == false) {
                                                    pageUp(false);
                                                } else {
                                                    pageDown(false);
                                                }
                                            } else {
                                                if (isBottom == false) {
                                                    scrollTo(0);
                                                } else {
                                                    // getCount is one past the last row;
                                                    // scrollToPosition later clamps it to the last
                                                    // index.
                                                    scrollTo(getSelfOf(FileListView.this).getCount());
                                                }
                                            }
                                        } else if (pointerCount == 3 && MyApp.settings.isThreeFingerActionEnabled()
                                                && getCallbacksOf(FileListView.this) != null) {
                                            getCallbacksOf(FileListView.this).onMultiTap(pointerCount, isBottom);
                                        }
                                    }
                                }
                            } else {
                                pointerCount = 0;
                            }
                        }
                        if (getCallbacksOf(FileListView.this) != null) {
                            getCallbacksOf(FileListView.this).onTouchStateChanged(getTouchState() == TouchState.NONE);
                        }
                    } catch (Exception e2) {
                    }
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * With notify the current rows are cleared first (without a rebuild); without it the records
     * are added to the rows already there. A record that fails is skipped, and reloadItems then
     * pushes the roots to the adapter once.
     */
    private void applyPendingItems(boolean notify, List items) {
        try {
            if(notify) {
                clearItems(false);
            }
            for(FileRecord item : (List<FileRecord>) items) {
                try {
                    addFileItem(item);
                } catch(Exception e) {
                }
            }
            reloadItems();
        } catch(Exception e) {
        }
    }

    /**
     * The "file" string of the message carries the path, index or flag each code needs. Every
     * known code returns true even when its work failed, and an unknown code returns false so the
     * Handler treats the message as not handled.
     */
    private boolean handleMessage(Message msg) {
        try {
            String path = "";
            Message msg2 = new Message();
            msg2.copyFrom(msg);
            try {
                if(msg2.getData() != null) {
                    path = msg2.getData().getString("file");
                }
            } catch (Exception e) {
            }
            switch (MessageCode.fromValue(msg2.what)) {
                // A full data change, followed by a request for the stored scroll target with
                // smooth scrolling.
                case CODE_FILELIST_UPDATE:
                    try {
                        if(getAdapter() != null) {
                            getAdapter().notifyDataSetChanged();
                        }
                        requestScrollPosition(true);
                    } catch (Exception e) {
                    }
                    return true;
                // The path is looked up the same way as indexOfPath, so mode 0 matches by file
                // path alone.
                case CODE_FILELIST_UPDATE_ITEM:
                    try {
                        int index = indexOfPath(path);
                        if(index >= 0) {
                            updateItemIfValid(index);
                        }
                    } catch (Exception e) {
                    }
                    return true;
                // Here the string is a decimal row index; text that does not parse is ignored.
                case CODE_FILELIST_UPDATE_ITEM_INDEX:
                    try {
                        int index = Integer.parseInt(path);
                        if(index >= 0) {
                            updateItemIfValid(index);
                        }
                    } catch (Exception e) {
                    }
                    return true;
                // Turned into a CODE_FILELIST_UPDATE_ITEM message with a normalised key, so the
                // redraw happens on a later pass of the handler.
                case CODE_LIST_REQ_UPDATE_ITEM:
                    try {
                        notifyItemUpdate(path);
                    } catch (Exception e) {
                    }
                    return true;
                // The row with this path gets a new record parsed from the same string and is
                // drawn again; a path that does not parse stops here.
                case CODE_LIST_REQ_UPDATE_ITEM_ADD:
                    try {
                        FileRecord item = FileRecord.parse(path);
                        if(item == null) {
                            return true;
                        }
                        int index = indexOfPath(path);
                        if(index >= 0) {
                            replaceFileAt(index, item);
                            updateItemIfValid(index);
                        }
                    } catch (Exception e) {
                    }
                    return true;
                case CODE_LIST_GRID_CHANGE:
                    updateGridLayout(getActivity());
                    return true;
                case CODE_FILELIST_SCROLL_POSITION:
                    // "1" asks for a smooth scroll; a missing string throws on equals and falls
                    // back to a plain jump.
                    boolean smooth;
                    try {
                        smooth = path.equals("1");
                    } catch (Exception e) {
                        smooth = false;
                    }
                    applyPendingScroll(smooth);
                    return true;
                // pendingItems is cleared before loading, so a setFiles call made during loadItems
                // stores its own batch instead of losing it.
                case CODE_FILELIST_SETDATA:
                    try {
                        if (pendingItems != null) {
                            List items = pendingItems;
                            pendingItems = null;
                            loadItems(items, pendingNotify, pendingFromWorker);
                        }
                    } catch (Exception e) {
                    }
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The first initial item has to be a FileNode, or the cast throws; an empty or null list
     * leaves the depth at 0.
     */
    private void updateBaseDepth(List items) {
        baseDepth = 0;
        if (items != null && items.isEmpty() == false) {
            baseDepth = ((FileNode) items.get(0)).getViewType();
        }
    }

    /**
     * Writes only within the bounds of the adapter's item list; any other index is ignored without
     * notice.
     */
    private void replaceItemAt(int index, TreeNode item) {
        try {
            if (adapter == null) {
                return;
            }
            List items = adapter.getItems();
            if (items.isEmpty()) {
                return;
            }
            if (index >= 0 && index < items.size()) {
                items.set(index, item);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null without an adapter, for an empty list and for an index out of range, so callers
     * need only a null check.
     */
    private TreeNode getItemAt(int index) {
        try {
            if (adapter == null) {
                return null;
            }
            List items = adapter.getItems();
            if (items.isEmpty()) {
                return null;
            }
            if (index >= 0 && index < items.size()) {
                return (TreeNode) items.get(index);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Every node and all its descendants get the same flag; a node that throws is skipped. It
     * returns false only for a missing adapter or list.
     */
    private boolean setSelectedRecursive(List items, boolean selected) {
        try {
            if (adapter == null) {
                return false;
            }
            if (items == null) {
                return false;
            }
            for (TreeNode item : (List<TreeNode>) items) {
                try {
                    item.selected = selected;
                    if (item.isLeaf() == false) {
                        setSelectedRecursive(item.getChildren(), selected);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Each node is flipped on its own, parents and children alike, so a branch with mixed states
     * stays mixed, only inverted.
     */
    private void toggleSelectionRecursive(List items) {
        try {
            if (adapter == null) {
                return;
            }
            if (items == null) {
                return;
            }
            for (TreeNode item : (List<TreeNode>) items) {
                try {
                    item.selected = !(item.selected);
                    if (item.isLeaf() == false) {
                        toggleSelectionRecursive(item.getChildren());
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works like setSelectedRecursive, but on the checked flag, which is kept apart from selected.
     */
    private boolean applyCheckedRecursive(List items, boolean checked) {
        try {
            if (adapter == null) {
                return false;
            }
            if (items == null) {
                return false;
            }
            for (TreeNode item : (List<TreeNode>) items) {
                try {
                    item.checked = checked;
                    if (item.isLeaf() == false) {
                        applyCheckedRecursive(item.getChildren(), checked);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Tree filter used in single-select mode. It walks the nodes depth-first, adds each node that
     * passes once, and goes into the children only of nodes that passed, so a child under a node
     * that failed stays hidden even if it would match.
     */
    private void collectVisibleItems(List items) {
        if (items == null) {
            return;
        }
        try {
            boolean includeFolders = isFolderFirst();
            boolean useFilter = hasSearchFilter();
            for (TreeNode item : (List<TreeNode>) items) {
                if (item == null) {
                    continue;
                }
                FileRecord file = ((ItemData) item.getData()).source;
                if (file == null) {
                    continue;
                }
                boolean matched = true;
                boolean matchContainer;
                boolean matchFolder;
                // Both tests start as passed only when neither folder-first nor a search filter is
                // on; otherwise each has to be earned below.
                if (!includeFolders && !useFilter) {
                    matchContainer = true;
                    matchFolder = true;
                } else {
                    matchContainer = false;
                    matchFolder = false;
                }
                if (!includeFolders) {
                    matchFolder = true;
                }
                // Containers always pass the text test; any other record has to contain the search
                // text in its NFC-normalised, lowercased name.
                if (!useFilter || file.isContainer()) {
                    matchContainer = true;
                }
                String name = java.text.Normalizer.normalize(file.getName(true), java.text.Normalizer.Form.NFC).toLowerCase();
                if (matchContainer == false) {
                    if (useFilter && AppUtils.contains(name, getSearchText()) == false) {
                        continue;
                    }
                    matchContainer = true;
                }
                // Reached only with folder-first on. A container passes while child rows are off;
                // anything else stays in only when isExcluded(name) holds. Example: folder-first
                // on, child rows off: a folder is kept, and a plain file is kept only if
                // isExcluded accepts its name.
                if (matchFolder == false) {
                    if (file.isContainer() && (includeFolders == false || isShowChildren() == false)) {
                        matchFolder = true;
                    }
                    // an excluded type keeps the item in the result
                    if (matchFolder || isExcluded(name) == false) {
                        matched = matchFolder;
                    }
                } else {
                    matched = matchFolder;
                }
                if (matched == false || matchContainer == false) {
                    continue;
                }
                if (filteredItems.contains(item) == false) {
                    filteredItems.add(item);
                }
                if (item.isLeaf()) {
                    continue;
                }
                collectVisibleItems(item.getChildren());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds the record of each selected node, depth-first and in tree order, leaving out a record
     * the output list already holds by equals.
     */
    private boolean collectFiles(List out, List items) {
        try {
            if (adapter == null) {
                return false;
            }
            if (out == null) {
                return false;
            }
            if (items == null) {
                return false;
            }
            for (TreeNode item : (List<TreeNode>) items) {
                try {
                    ItemData data = (ItemData) item.getData();
                    if (item.selected && (out.contains(data.source) == false)) {
                        out.add(data.source);
                    }
                    if (item.isLeaf() == false) {
                        collectFiles(out, item.getChildren());
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Removes the view animation and the item animator, so notify calls redraw rows at once
     * without change animations.
     */
    private void disableAnimations(boolean forward, long fadeDuration) {
        try {
            recyclerView.setAnimation(null);
            recyclerView.setItemAnimator(null);
        } catch (Exception e) {
        }
    }

    /**
     * Flat filter used outside single-select mode; unlike collectVisibleItems it does not go into
     * children.
     */
    private void filterItems(List items) {
        if (items == null) {
            return;
        }
        try {
            boolean includeFolders = isFolderFirst();
            boolean useFilter = hasSearchFilter();
            for (TreeNode item : (List<TreeNode>) items) {
                if (item == null) {
                    continue;
                }
                FileRecord file = ((ItemData) item.getData()).source;
                if (file == null) {
                    continue;
                }
                // With neither folder-first nor a search filter, every node that has a record is
                // kept.
                if (!includeFolders && !useFilter) {
                    if (filteredItems.contains(item) == false) {
                        filteredItems.add(item);
                    }
                    continue;
                }
                // Without folder-first the folder test is passed from the start; with it, a
                // container passes only while child rows are off, and any other record only if
                // isExcluded(name) holds.
                boolean matchFolder = !includeFolders;
                boolean matchFilter = false;
                try {
                    matchFilter = !useFilter || file.isContainer();
                    String name = java.text.Normalizer.normalize(file.getName(true), java.text.Normalizer.Form.NFC).toLowerCase();
                    if (matchFilter == false) {
                        // The continue still runs the finally block, but matchFilter is false
                        // there, so the node is not added.
                        if (useFilter && AppUtils.contains(name, getSearchText()) == false) {
                            continue;
                        }
                        matchFilter = true;
                    }
                    if (matchFolder == false) {
                        if (file.isContainer() && (includeFolders == false || isShowChildren() == false)) {
                            matchFolder = true;
                        }
                        if (matchFolder == false && isExcluded(name)) {
                            matchFolder = true;
                        }
                    }
                } finally {
                    // whatever matched so far is kept, even when the checks above fail
                    if (matchFolder && matchFilter && filteredItems.contains(item) == false) {
                        filteredItems.add(item);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" when the node has no record or building the path fails.
     */
    public static String getItemPath(TreeNode item, PathMode mode) {
        try {
            return getPathString(getFileOf(item), mode);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Compares ignoring case, so two paths that differ only in letter case count as the same row.
     */
    public static boolean matchesName(TreeNode item, String path, PathMode mode) {
        return getItemPath(item, mode).equalsIgnoreCase(path);
    }

    public static boolean matchesPath(FileRecord file, String path, PathMode mode) {
        return getPathString(file, mode).equalsIgnoreCase(path);
    }

    /**
     * FILE takes the record's file path, ALL its toString, and FILE_ALL (the remaining case) its
     * path parts joined with "/"; each result is normalised by AppUtils.normalizePath. A null
     * record or a failure gives "".
     */
    public static String getPathString(FileRecord file, PathMode mode) {
        if (file == null) {
            return "";
        }
        try {
            return AppUtils.normalizePath(mode == PathMode.FILE ? file.getFilePath()
                    : mode == PathMode.ALL ? file.toString() : AppUtils.joinWith(file.getPathParts(), "/"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The path is parsed into a record first; a null, empty or unparseable path gives -1, and
     * otherwise the first matching node wins.
     */
    public static int indexOfPathStatic(List items, String path, PathMode mode) {
        if (items == null) {
            return -1;
        }
        if (path == null || path.isEmpty()) {
            return -1;
        }
        try {
            FileRecord file = FileRecord.parse(path);
            return indexOfFileStatic(items, file, mode);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The target string is built once, then each node is compared in order; the first match is
     * returned, so with duplicates the earliest row wins.
     */
    public static int indexOfFileStatic(List items, FileRecord file, PathMode mode) {
        if (items == null) {
            return -1;
        }
        if (file == null) {
            return -1;
        }
        try {
            String target = getPathString(file, mode);
            for (int i = 0; i < items.size(); i++) {
                if (matchesName((TreeNode) items.get(i), target, mode)) {
                    return i;
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Like indexOfFileStatic but over plain records; a null list throws inside the try and gives
     * -1.
     */
    public static int indexOfFileInList(List files, FileRecord file, PathMode mode) {
        if (file == null) {
            return -1;
        }
        try {
            String target = getPathString(file, mode);
            for (int i = 0; i < files.size(); i++) {
                if (matchesPath((FileRecord) files.get(i), target, mode)) {
                    return i;
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Static accessors the anonymous listener classes use to reach private state of a given
     * instance.
     */
    static TreeAdapter.AdapterCallback getCallbacksOf(FileListView list) {
        return list.callbacks;
    }

    static ScaleGestureDetector getScaleDetectorOf(FileListView list) {
        return list.scaleDetector;
    }

    static FileListView getSelfOf(FileListView list) {
        return list.self;
    }

    static boolean setCheckedItems(FileListView list, List items, boolean checked) {
        return list.applyCheckedRecursive(items, checked);
    }

    /**
     * The container path is what addChildItem takes as the parent key.
     */
    private String getParentPathOf(FileRecord file) {
        return file.getContainerPath();
    }

    private boolean isExcluded(String name) {
        return getSearchState().isExcluded(name);
    }

    /**
     * Null for an empty or unparseable string, which callers treat as "no key", so no cache entry
     * is read or written.
     */
    private String getKeyFromString(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        try {
            return getKeyOf(FileRecord.parse(key));
        } catch (Exception e) {
        }
        return null;
    }

    private String getKeyOf(FileRecord file) {
        if (file == null) {
            return null;
        }
        return getPathKey(file, hasDefaultDepth);
    }

    /**
     * With byName the key is the record's file path, and a key containing the default path becomes
     * "", which every caller treats as "do not cache"; otherwise the key is the joined path parts.
     */
    private String getPathKey(FileRecord file, boolean byName) {
        if (file == null) {
            return null;
        }
        try {
            String key = getPathString(file, byName ? PathMode.FILE : PathMode.FILE_ALL);
            return byName && AppUtils.contains(key, PathDefaults.getDefaultPath()) ? "" : key;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Outside the grid only the split mode is checked again; in the grid the column count is
     * worked out again, with the current columnWidth taken as the wanted width.
     */
    public void updateGridLayout(Activity act) {
        if (recyclerView == null) {
            return;
        }
        if (getLayoutType() != ListLayoutType.GRID) {
            updateSplitMode();
        } else {
            try {
                updateColumns(act, columnWidth);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the toString of the record at that row, or "" when there is no such row or record.
     */
    public String getPathAt(int index) {
        if (adapter == null) {
            return "";
        }
        if (index < 0) {
            return "";
        }
        try {
            TreeNode node = getItemAt(index);
            if (node == null) {
                return "";
            }
            FileRecord file = ((ItemData) node.getData()).source;
            return file.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public boolean hasSearchFilter() {
        return searchState.hasSearchFilter();
    }

    public void setTouchEnabled(boolean z) {
        touchEnabled = z;
    }

    /**
     * Clamps and stores the index as selectedIndex, then scrolls only if the row is not already
     * completely on screen. Nothing happens for an empty list, a negative index, or when
     * getItems().size() and the adapter's count disagree. Example: 40 rows and index 55 gives 39.
     */
    public void scrollToPosition(int index, boolean smooth) {
        try {
            if (recyclerView == null) {
                return;
            }
            if (getItemCount() != adapter.getItemCount()) {
                return;
            }
            int count = adapter.getItemCount();
            if (count == 0) {
                return;
            }
            if (index < 0) {
                return;
            }
            if (index >= count) {
                index = count - 1;
            }
            if (index < 0) {
                index = 0;
            }
            // The selection is stored before the thread check, so it sticks even when the scroll
            // itself is skipped off the main thread.
            setSelectedIndex(index);
            if (isReady() == false) {
                return;
            }
            try {
                stopScroll();
                int first = getFirstPosition();
                int last = getLastPosition();
                // A row already completely on screen, the first one included, causes no scroll at
                // all.
                if (index >= 0 && index == first) {
                    return;
                }
                if (index >= 0 && index >= first && index <= last) {
                    return;
                }
                // The cast works for the grid too, since GridLayoutManager extends
                // LinearLayoutManager.
                LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (smooth && layout != null) {
                    // The list jumps to the row first, then the smooth scroller snaps it to the
                    // top; if it stops with the target still off screen, smoothScrollToPosition
                    // tries once more.
                    layout.scrollToPosition(index);
                    int target = index;
                    RecyclerView.SmoothScroller scroller = new androidx.recyclerview.widget.LinearSmoothScroller(getRecyclerView().getContext()) {
                        @Override
                        protected int getVerticalSnapPreference() {
                            return SNAP_TO_START;
                        }

                        @Override
                        protected void onStop() {
                            super.onStop();
                            int firstVisible = getFirstPosition();
                            int lastVisible = getLastPosition();
                            if (target < firstVisible || target > lastVisible) {
                                layout.smoothScrollToPosition(recyclerView, new RecyclerView.State(), target);
                            }
                        }
                    };
                    scroller.setTargetPosition(index);
                    layout.startSmoothScroll(scroller);
                } else {
                    if (layout != null) {
                        layout.scrollToPosition(index);
                    } else {
                        recyclerView.scrollToPosition(index);
                    }
                }
            } catch (Exception e) {
                // If any step above throws, the list still jumps straight to the row.
                recyclerView.scrollToPosition(index);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a new list of the records behind the adapter's items, in row order; a node whose
     * data is not an ItemData is left out.
     */
    public List getFiles() {
        List files = new ArrayList<>();
        try {
            if (adapter == null) {
                return files;
            }
            for (TreeNode item : (List<TreeNode>) adapter.getItems()) {
                try {
                    FileRecord file = ((ItemData) item.getData()).source;
                    files.add(file);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return files;
    }

    public boolean isFolderFirst() {
        return searchState.isFolderFirst();
    }

    /**
     * The grid change runs 30 ms later through the handler, in updateGridLayout; the activity
     * argument is not passed along, and getActivity is used then instead.
     */
    public void requestGridChange(Activity act) {
        if (recyclerView == null) {
            return;
        }
        postMessageDelayed(MessageCode.CODE_LIST_GRID_CHANGE, 30);
    }

    public int getTotalCount() {
        return totalCount;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * Works out the span from the width setting (or column, taken as a width) and applies it; if
     * that throws, 3 is returned.
     */
    public int updateColumns(Activity act, int column) {
        try {
            int span = computeSpanCount(act, column);
            setColumnCount(act, span);
            return span;
        } catch (Exception e) {
            return 3;
        }
    }

    /**
     * With a usable path and either info or a record, the entry is stored and true is returned.
     * Any other call removes the entry under the path's key and returns false, so passing nulls
     * works as a delete.
     */
    public boolean putPathCache(String path, CallbackInfo info, FileRecord file) {
        try {
            getHandler();
            if (path != null && path.isEmpty() == false && (info != null || file != null)) {
                String key = getKeyFromString(path);
                if (key == null || key.isEmpty()) {
                    return false;
                }
                Lock lock = pathCache.lock();
                try {
                    pathCache.put(key, new CachedEntry(info, file));
                } finally {
                    pathCache.unlock(lock);
                }
                return true;
            }
            String key = getKeyFromString(path);
            if (key != null && key.isEmpty() == false) {
                Lock lock = pathCache.lock();
                try {
                    pathCache.remove(key);
                } finally {
                    pathCache.unlock(lock);
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns the adapter's own item list, which removeAt and clearItems change in place; without
     * an adapter a new empty list comes back.
     */
    public List getItems() {
        try {
            if (adapter != null) {
                return adapter.getItems();
            }
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    public boolean isTreeMode() {
        return treeMode;
    }

    /**
     * The drag helper is made once, on the first switch into tree mode, then attached in tree mode
     * and detached (attachToRecyclerView(null)) otherwise. Without an adapter only the flag is
     * stored; the constructor and createAdapter call this again.
     */
    public void setTreeMode(boolean enabled) {
        treeMode = enabled;
        if (adapter == null) {
            return;
        }
        try {
            if (touchHelper == null && isTreeMode()) {
                DragSwipeCallback callback = new DragSwipeCallback(adapter);
                touchHelper = new ItemTouchHelper(callback);
            }
            if (isTreeMode()) {
                if (touchHelper != null) {
                    touchHelper.attachToRecyclerView(getRecyclerView());
                }
            } else {
                if (touchHelper != null) {
                    touchHelper.attachToRecyclerView(null);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only a record that has no tag yet gets one: the tag is written onto the record and the
     * record is cached under its key. It returns the cache's put result, or false when the record
     * already has a tag, the tag is empty or there is no usable key.
     */
    public boolean putNameCache(FileRecord file, String tag) {
        try {
            getHandler();
            if (file == null) {
                return false;
            }
            if (file.getTag().isEmpty() == false) {
                return false;
            }
            if (tag != null && tag.isEmpty() == false) {
                String cacheKey = getKeyOf(file);
                if (cacheKey != null && cacheKey.isEmpty() == false) {
                    Lock lock = nameCache.lock();
                    try {
                        file.setTag(tag);
                        return nameCache.put(cacheKey, new CachedEntry(file));
                    } finally {
                        nameCache.unlock(lock);
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public String getSearchText() {
        return searchState.getSearchText();
    }

    /**
     * Outside single-select mode every record becomes a root. In single-select mode addRootItem
     * refuses only when a root for parentPath already exists; the record then becomes a child
     * (position 1) of that root. Example: the first file of a folder makes a new root, and later
     * files of the same folder go under it.
     */
    public void addChildItem(FileRecord file, String parentPath) {
        try {
            if (recyclerView == null) {
                return;
            }
            if (adapter == null) {
                return;
            }
            if (file == null) {
                return;
            }
            if (isSingleSelect() == false) {
                addRootItem(file, parentPath);
                return;
            }
            if (addRootItem(file, parentPath)) {
                return;
            }
            int index = indexOfRootPath(parentPath);
            if (index < 0) {
                return;
            }
            TreeNode parentNode = (TreeNode) rootItems.get(index);
            ItemData data = new ItemData(file, baseDepth);
            data.position = 1;
            parentNode.addChild(new TreeNode(data));
            dirty = true;
            totalCount++;
        } catch (Exception e) {
        }
    }

    public boolean isPendingScroll() {
        return pendingScroll;
    }

    /**
     * The record's container path is used as the parent key.
     */
    public void addFileItem(FileRecord file) {
        if (adapter == null) {
            return;
        }
        try {
            String key = getParentPathOf(file);
            addChildItem(file, key);
        } catch (Exception e) {
        }
    }

    public SearchState getSearchState() {
        return searchState;
    }

    public boolean isItemClickable() {
        return itemClickable;
    }

    public void setLayoutType(ListLayoutType type) {
        applyLayoutType(type, false);
    }

    /**
     * Builds a folder chain from the record's path parts: the first part is dropped, parts holding
     * "/" are split, and keys grow as "a", "a/b", and so on. An existing node with the key,
     * anywhere in the tree, is reused; a missing one is made unless FileType says the key is an
     * IMAGE. Example: parts [root, "a/b", "c.jpg"] give nodes a and a/b, and no node for c.jpg.
     */
    public void addTreePath(FileRecord file) {
        if (adapter == null) {
            return;
        }
        if (file == null) {
            return;
        }
        try {
            List segments = new ArrayList<>(file.getPathParts());
            if (segments.isEmpty()) {
                return;
            }
            segments.remove(0);
            List tokens = new ArrayList<>();
            for (String segment : (List<String>) segments) {
                if (segment.contains("/") == false) {
                    tokens.add(segment);
                } else {
                    String[] parts = segment.split("/");
                    if (parts != null) {
                        tokens.addAll(Arrays.asList(parts));
                    }
                }
            }
            String key = (String) tokens.get(0);
            TreeNode parentNode = null;
            for (int i = 0; i < tokens.size(); i++) {
                if (i > 0) {
                    key = key + "/" + ((String) tokens.get(i));
                }
                TreeNode existing = findItemByKey(key);
                if (existing != null) {
                    parentNode = existing;
                } else if (FileType.fromPath(key) != FileType.IMAGE) {
                    TreeNode newItem;
                    if (parentNode == null) {
                        // Every node this call makes carries the same record, so a folder row
                        // holds the record of the file that first brought it in.
                        ItemData data = new ItemData(file, baseDepth);
                        data.position = 0;
                        newItem = new TreeNode(data);
                        newItem.key = key;
                        rootItems.add(newItem);
                    } else {
                        ItemData data = new ItemData(file, baseDepth);
                        data.position = 1;
                        newItem = new TreeNode(data);
                        newItem.key = key;
                        parentNode.addChild(newItem);
                    }
                    dirty = true;
                    totalCount++;
                    parentNode = newItem;
                }
            }
        } catch (Exception e) {
        }
    }

    public String getFilterLabel() {
        return searchState.getFilterLabel();
    }

    public boolean isSortable() {
        return sortable;
    }

    /**
     * Swaps the layout manager while keeping the first visible row. VERT and HORZ give a linear
     * list (or a 2-column grid when multiColumn is set) in that orientation, and any other type
     * gives a grid with a computed span. Off the main thread the manager is still swapped, but the
     * scroll position is not restored.
     */
    public void applyLayoutType(ListLayoutType type, boolean force) {
        if (recyclerView == null) {
            return;
        }
        try {
            stopScroll();
            int first = 0;
            if (recyclerView.getLayoutManager() != null) {
                try {
                    LinearLayoutManager linear = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (linear != null) {
                        first = linear.findFirstVisibleItemPosition();
                    }
                } catch (Exception e) {
                    first = 0;
                }
                // A first position of 0 is checked once more through the grid class; since
                // GridLayoutManager is a LinearLayoutManager, both calls give the same answer for
                // a grid.
                if (first == 0) {
                    try {
                        GridLayoutManager grid = (GridLayoutManager) recyclerView.getLayoutManager();
                        if (grid != null) {
                            first = grid.findFirstVisibleItemPosition();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (type == ListLayoutType.VERT || type == ListLayoutType.HORZ) {
                // 0 and 1 are LinearLayoutManager's HORIZONTAL and VERTICAL.
                int orientation = type == ListLayoutType.HORZ ? 0 : 1;
                if (multiColumn) {
                    setGridLayout(2, orientation, force);
                } else {
                    setLinearLayout(orientation, force);
                }
            } else {
                setGridLayout(-1, 1, force);
            }
            layoutType = type;
            // Cached entries are dropped whenever the layout changes.
            clearPathCache();
            if (isReady() == false) {
                return;
            }
            disableAnimations(false, 0L);
            onLayoutChanged();
            recyclerView.scrollToPosition(first);
        } catch (Exception e) {
        }
    }

    /**
     * Outside single-select mode the record always becomes a new root. In single-select mode it
     * refuses (returns false) when a root for key already exists; otherwise it adds the root and,
     * with child rows on, a child with position 1 as well, so totalCount grows by 2 for that call.
     */
    public boolean addRootItem(FileRecord file, String key) {
        try {
            if (recyclerView == null) {
                return false;
            }
            if (adapter == null) {
                return false;
            }
            if (file == null) {
                return false;
            }
            if (isSingleSelect()) {
                int index = indexOfRootPath(key);
                if (index >= 0) {
                    return false;
                }
                ItemData data = new ItemData(file, baseDepth);
                data.position = 0;
                TreeNode newItem = new TreeNode(data);
                rootItems.add(newItem);
                totalCount++;
                if (isChildPlaceholderEnabled()) {
                    ItemData childData = new ItemData(file, baseDepth);
                    childData.position = 1;
                    newItem.addChild(new TreeNode(childData));
                    // the children (a file's bookmarks) show under their row
                    newItem.setExpanded(true);
                    totalCount++;
                }
                dirty = true;
            } else {
                ItemData data = new ItemData(file, baseDepth);
                data.position = 0;
                TreeNode newItem = new TreeNode(data);
                rootItems.add(newItem);
                dirty = true;
                totalCount++;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public List getTypeFilters() {
        return searchState.getTypeFilters();
    }

    public boolean isMultiColumn() {
        return multiColumn;
    }

    /**
     * Stores the trimmed file path as the primary path. When both paths are already set and
     * differ, the old primary is offered to setSecondaryPath before it is replaced.
     */
    public void setPrimaryPath(Context context, String path) {
        try {
            FileRecord file = FileRecord.parse(path);
            if (file == null) {
                return;
            }
            String key = StorageHelper.trimPath(context, file.getFilePath());
            if (primaryPath.isEmpty() == false && secondaryPath.isEmpty() == false) {
                if (secondaryPath.equalsIgnoreCase(primaryPath) == false) {
                    setSecondaryPath(context, primaryPath);
                }
            }
            primaryPath = key;
        } catch (Exception e) {
        }
    }

    /**
     * Derives the grid column count from the stored column width preference and leaves the
     * resulting column width in columnWidth. The first pass
     * divides the landscape height (or the width otherwise) by the preference, clamps the count to
     * [2 (1 on small screens), maxColumns] and turns it back into a width; the second pass repeats
     * this against the screen width. Example, portrait width 1080, preference 200: (1080 + 100) /
     * 200 = 5 columns, width 216; second pass (1080 + 108) / 216 = 5, so 5 is returned and
     * spanCount becomes 216. A missing screen size returns 3 and leaves spanCount at the raw
     * preference.
     */
    public int computeSpanCount(Activity act, int column) {
        int span = 3;
        try {
            boolean is10Inch = AppUtils.isLandscape(act);
            columnWidth = getColumnPref();
            int pref = columnWidth;
            // An explicit column above 0 is taken as the wanted width in pixels, not as a count;
            // updateGridLayout passes the current columnWidth this way.
            if (column > 0) {
                pref = column;
            }
            Point size = AppUtils.getScreenSize(act);
            if (size == null) {
                return 3;
            }
            if (pref <= 0) {
                pref = columnWidth;
            }
            int length = size.x;
            if (is10Inch) {
                length = size.y;
            }
            int minColumn = AppUtils.isSmallScreen() ? 1 : 2;
            maxColumns = computeMaxColumns(act);
            span = 3;
            if (pref > 0) {
                span = computeSpan(length, pref);
            }
            if (span < minColumn) {
                span = minColumn;
            }
            if (span > maxColumns) {
                span = maxColumns;
            }
            columnWidth = computeColumnWidth(length, span);
            // The width is kept at 10 or more before the second pass divides by it.
            if (columnWidth <= 10) {
                columnWidth = 10;
            }
            span = computeSpan(size.x, columnWidth);
            if (span < minColumn) {
                span = minColumn;
            }
            if (span > maxColumns) {
                span = maxColumns;
            }
            columnWidth = computeColumnWidth(size.x, span);
        } catch (Exception e) {
        }
        return span;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setTargetPosition(int position) {
        targetPosition = position;
    }

    public void requestScroll() {
        requestScrollPosition(false);
    }

    public GridLayoutManager getGridLayoutManager() {
        try {
            return (GridLayoutManager) recyclerView.getLayoutManager();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A path equal (ignoring case) to the primary path or to the current secondary path is
     * ignored; otherwise it becomes the secondary path in trimmed form.
     */
    public void setSecondaryPath(Context context, String path) {
        try {
            FileRecord file = FileRecord.parse(path);
            if (file == null) {
                return;
            }
            String key = StorageHelper.trimPath(context, file.getFilePath());
            boolean useSecondary = secondaryPath.isEmpty() == false;
            if (primaryPath.isEmpty() == false && primaryPath.equalsIgnoreCase(key)) {
                return;
            }
            if (useSecondary && secondaryPath.equalsIgnoreCase(key)) {
                return;
            }
            secondaryPath = key;
        } catch (Exception e) {
        }
    }

    /**
     * The handler applies the stored target only if pendingScroll is set, so a request with no
     * target does nothing.
     */
    public void requestScrollPosition(boolean smooth) {
        postMessage(MessageCode.CODE_FILELIST_SCROLL_POSITION, smooth ? "1" : "0");
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public void setScrollable(boolean enabled) {
        scrollable = enabled;
    }

    /**
     * Calls can nest; each one has to be matched by resumeUpdates before refreshes go out at once
     * again.
     */
    public void suspendUpdates() {
        suspendDepth++;
    }

    /**
     * Made on first use and then reused; the cache and tag methods call this only so the handler
     * exists.
     */
    public Handler getHandler() {
        try {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        return self.handleMessage(msg);
                    }
                });
            }
        } catch (Exception e) {
        }
        return handler;
    }

    public void refresh() {
        refresh(false);
    }

    public void setChildPlaceholderEnabled(boolean enabled) {
        showChildren = enabled;
    }

    public int getLastPosition() {
        return getLastVisiblePosition();
    }

    /**
     * A dirty list always counts as forced. Without filters, a forced or unsuspended refresh
     * clears the flags and posts CODE_FILELIST_UPDATE; a suspended one only marks the list dirty.
     * With filters the filter is applied again. Example: depth 1, clean list: dirty becomes true
     * and nothing is posted; resumeUpdates then brings depth to 0 and refreshes.
     */
    public void refresh(boolean refresh) {
        if (adapter == null) {
            return;
        }
        if (isReady() == false) {
            return;
        }
        try {
            boolean r = refresh;
            if (dirty) {
                r = true;
            }
            try {
                PendingMessageHolder.initLibrary(getRecyclerView().getContext());
            } catch (Exception e) {
            }
            if (getTypeFilters().isEmpty() && getSearchText().isEmpty()) {
                if (r || suspendDepth <= 0) {
                    pendingRefresh = false;
                    pendingReload = false;
                    dirty = false;
                    postMessage(MessageCode.CODE_FILELIST_UPDATE);
                } else {
                    dirty = true;
                }
            } else {
                applyFilter(true);
            }
            // onRefresh goes out on every main-thread call, whichever branch ran.
            if (callbacks != null) callbacks.onRefresh();
        } catch (Exception e) {
        }
    }

    public ListLayoutType getLayoutType() {
        return layoutType;
    }

    public void invalidateList() {
        update();
    }

    public void setCallbacks(TreeAdapter.AdapterCallback callback) {
        try {
            callbacks = callback;
        } catch (Exception e) {
        }
    }

    public void selectNearest(String path) {
        selectNearest(path, true);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Redraws one row within bounds and clears dirty; off the main thread or without an adapter
     * nothing happens.
     */
    public void updateItem(int index) {
        if (adapter == null) {
            return;
        }
        if (isReady() == false) {
            return;
        }
        try {
            if (index < 0 || index >= adapter.getItemCount()) {
                return;
            }
            adapter.notifyItemChanged(index);
            dirty = false;
        } catch (Exception e) {
        }
    }

    public void setHasExtra(boolean enabled) {
        hasExtra = enabled;
    }

    /**
     * Only sets selectedIndex; it does not scroll. The passes are: an exact FILE_ALL match; with
     * strict, the last row whose path string is a prefix of the path; then natural-key order on
     * path strings; and last natural-key order on joined path parts. Each later pass runs only
     * when the earlier ones found nothing.
     */
    public void selectNearest(String path, boolean strict) {
        try {
            if (path == null || path.isEmpty()) {
                return;
            }
            FileRecord file = FileRecord.parse(path);
            if (file == null) {
                return;
            }
            List items = getItems();
            int exactIndex = indexOfPathStatic(items, path, PathMode.FILE_ALL);
            if (exactIndex >= 0) {
                selectedIndex = exactIndex;
                return;
            }
            selectedIndex = -1;
            String query = "";
            if (strict) {
                query = file.toPathString("/", false, true);
                // No break here, so among rows whose path is a prefix of the path the last one
                // listed wins.
                for (int i = 0; i < items.size(); i++) {
                    FileRecord item = ((ItemData) ((TreeNode) items.get(i)).getData()).source;
                    if (item != null && query.startsWith(item.toPathString("/", false, true))) {
                        selectedIndex = i;
                    }
                }
            }
            if (selectedIndex >= 0) {
                return;
            }
            // The loop stops at the first row that sorts after the path, so it finds the insertion
            // point only when rows are in this order. Example with keys a, c, e and path d: strict
            // gives index 1 (c); with path c, non-strict stops at c and keeps index 0 (a).
            query = NaturalKeys.naturalKeyWithCase(file.toPathString("/", false, true), file.isDirectory());
            for (int i = 0; i < items.size(); i++) {
                FileRecord item = ((ItemData) ((TreeNode) items.get(i)).getData()).source;
                if (item != null) {
                    int compare = query.compareToIgnoreCase(NaturalKeys.naturalKeyWithCase(item.toPathString("/", false, true), item.isDirectory()));
                    if (strict) {
                        if (compare < 0) {
                            break;
                        }
                        selectedIndex = i;
                    } else {
                        if (compare <= 0) {
                            break;
                        }
                        selectedIndex = i;
                    }
                }
            }
            if (selectedIndex >= 0) {
                return;
            }
            // Last fallback, comparing joined path parts; it returns at the first row that sorts
            // after, with selectedIndex on the row before it or still -1.
            query = NaturalKeys.naturalKeyWithCase(AppUtils.joinWith(file.getPathParts(), "/"), file.isDirectory());
            for (int i = 0; i < items.size(); i++) {
                FileRecord item = ((ItemData) ((TreeNode) items.get(i)).getData()).source;
                if (item != null) {
                    if (query.compareToIgnoreCase(NaturalKeys.naturalKeyWithCase(AppUtils.joinWith(item.getPathParts(), "/"), item.isDirectory())) < 0) {
                        return;
                    }
                    selectedIndex = i;
                }
            }
        } catch (Exception e) {
        }
    }

    public String getPrimaryPath() {
        return primaryPath;
    }

    /**
     * A range inside the list redraws those rows; any other range only invalidates the list view.
     * Example: 40 rows, start 35, count 10 reaches 45, so the view is invalidated instead.
     */
    public void updateItemRange(int start, int count) {
        if (adapter == null) {
            return;
        }
        if (isReady() == false) {
            return;
        }
        try {
            dirty = false;
            if (start >= 0 && count >= 0 && (start + count) <= adapter.getItemCount()) {
                adapter.notifyItemRangeChanged(start, count);
            } else {
                getRecyclerView().postInvalidate();
            }
            dirty = false;
        } catch (Exception e) {
        }
    }

    public void scrollTo(int position) {
        scrollTo(position, false);
    }

    /**
     * A grid or SplitMode.NONE never splits. HORZ splits only outside portrait and on a wide
     * window, and SPLIT always splits.
     */
    public boolean shouldUseMultiColumn() {
        RecyclerView list = getRecyclerView();
        if (list == null) {
            return false;
        }
        if (getLayoutType() == ListLayoutType.GRID || getSplitMode() == SplitMode.NONE) {
            return false;
        }
        if (getSplitMode() == SplitMode.HORZ) {
            if (AppUtils.isPortrait(getActivity())) {
                return false;
            }
            return AppUtils.isWideWindow(getActivity());
        }
        if (getSplitMode() == SplitMode.SPLIT) {
            return true;
        }
        return false;
    }

    public int getTargetPosition() {
        return targetPosition;
    }

    /**
     * Pushes the current roots to the adapter, then refreshes, which posts a full update unless
     * updates are suspended.
     */
    public void reloadItems() {
        try {
            if (adapter != null) {
                adapter.setRootItems(rootItems);
            }
            refresh();
        } catch (Exception e) {
        }
    }

    /**
     * The target is stored first and applied only when the posted message is handled; a negative
     * position clears the target, so the message then does nothing.
     */
    public void scrollTo(int position, boolean smooth) {
        setPendingPosition(position);
        requestScrollPosition(smooth);
    }

    /**
     * Compares with the primary path through StorageHelper.isSamePath, in the list's context.
     */
    public boolean checkPath(String path, boolean required) {
        return StorageHelper.isSamePath(getRecyclerView().getContext(), getPrimaryPath(), path, required);
    }

    public String getSecondaryPath() {
        return secondaryPath;
    }

    /**
     * Like reloadItems but with no refresh, so the rows show the change only on a later update.
     */
    public void setAdapterItems() {
        try {
            if (adapter != null) {
                adapter.setRootItems(rootItems);
            }
        } catch (Exception e) {
        }
    }

    public void clear() {
        clearItems(true);
    }

    /**
     * Wraps the outer callbacks so that positions beyond the adapter's item list are dropped
     * before they reach them.
     */
    public TreeAdapter.AdapterCallback createAdapterCallback() {
        return new TreeAdapter.AdapterCallback() {
            @Override
            public void onBind(RecyclerView.ViewHolder holder, int position, TreeNode node) {
                // The row is shown only if binding reaches the end; an out-of-range position
                // returns early and the finally block hides the row.
                if (holder == null) {
                    return;
                }
                boolean visible = false;
                try {
                    int index = holder.getAdapterPosition();
                    if (index < 0 || index >= FileListView.this.adapter.getItems().size()) {
                        return;
                    }
                    View select = null;
                    View more = null;
                    try {
                        if (holder instanceof FileNode.NodeHolder) {
                            select = ((FileNode.NodeHolder) holder).getSelectView();
                            more = ((FileNode.NodeHolder) holder).getExpandView();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        FileNode.NodeHolder clickHolder = (FileNode.NodeHolder) holder;
                        // Touching the row's select view redraws that row.
                        clickHolder.setOnSelectListener(() -> dispatchSelect(node, clickHolder));
                    } catch (Exception e) {
                    }
                    try {
                        if (FileListView.getSelfOf(FileListView.this).isItemClickable() && select != null) {
                            // Marks the select view on the row that matches selectedIndex, and
                            // only while rows can be clicked.
                            select.setSelected(index == FileListView.getSelfOf(FileListView.this).getSelectedIndex());
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (FileListView.getSelfOf(FileListView.this).isSingleSelect()) {
                            // The expand view shows in single-select mode for nodes with children,
                            // and is gone in every other case.
                            AppUtils.setVisible(more, (node.isLeaf() == false));
                        } else {
                            AppUtils.setGone(more);
                        }
                    } catch (Exception e) {
                    }
                    visible = true;
                    try {
                        if (FileListView.this.getCallbacks() != null) {
                            FileListView.this.getCallbacks().onBind(holder, index, node);
                        }
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                } finally {
                    AppUtils.setVisible(holder.itemView, visible);
                }
            }

            @Override
            public AppCompatActivity getActivity() {
                try {
                    AppCompatActivity activity;
                    if (FileListView.this.getCallbacks() != null) {
                        activity = FileListView.this.getCallbacks().getActivity();
                    } else {
                        activity = null;
                    }
                    if (activity != null) {
                        return activity;
                    }
                } catch (Exception e) {
                }
                // Without an activity from the outer callbacks, the adapter callback's own default
                // is used.
                return super.getActivity();
            }

            private void dispatchSelect(TreeNode node, FileNode.NodeHolder holder) {
                try {
                    ItemData data = (ItemData) node.getData();
                    getAdapter().notifyItemChanged(holder.getAdapterPosition());
                } catch (Exception e) {
                }
            }

            @Override
            public boolean onItemClick(View view, TreeNode node, RecyclerView.ViewHolder holder) {
                try {
                    if (holder.getAdapterPosition() >= FileListView.this.adapter.getItems().size()) {
                        return false;
                    }
                    if (FileListView.this.getCallbacks() != null) {
                        return FileListView.this.getCallbacks().onItemClick(view, node, holder);
                    }
                } catch (Exception e) {
                }
                return false;
            }

            @Override
            public boolean onItemLongClick(View view, TreeNode node, RecyclerView.ViewHolder holder) {
                try {
                    if (holder.getAdapterPosition() >= FileListView.this.adapter.getItems().size()) {
                        return false;
                    }
                    if (FileListView.this.getCallbacks() != null) {
                        return FileListView.this.getCallbacks().onItemLongClick(view, node, holder);
                    }
                } catch (Exception e) {
                }
                return false;
            }

            @Override
            public void onCheckChanged(boolean isEmpty, RecyclerView.ViewHolder holder) {
                try {
                    if (holder.getAdapterPosition() >= FileListView.this.adapter.getItems().size()) {
                        return;
                    }
                    if (FileListView.this.getCallbacks() != null) {
                        FileListView.this.getCallbacks().onCheckChanged(isEmpty, holder);
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * Removes the row from the adapter's item list and reports it; rootItems is left as it is. Off
     * the main thread nothing happens.
     */
    public void removeItemAt(int index) {
        if (adapter == null) {
            return;
        }
        if (isReady() == false) {
            return;
        }
        try {
            if (index >= 0 && index < adapter.getItemCount()) {
                adapter.getItems().remove(index);
                adapter.notifyItemRemoved(index);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called after each layout type change on the main thread; empty here.
     */
    public void onLayoutChanged() {
    }

    /**
     * Empties the adapter items, the roots, the filtered nodes and the path cache, and marks the
     * list dirty so the next update refreshes. With rebuild the empty roots are pushed at once;
     * totalCount is reset even when there is no adapter.
     */
    public void clearItems(boolean rebuild) {
        totalCount = 0;
        stopScroll();
        if (adapter == null) {
            return;
        }
        try {
            PendingMessageHolder.initLibrary(getRecyclerView().getContext());
        } catch (Exception e) {
        }
        clearPathCache();
        adapter.getItems().clear();
        rootItems.clear();
        filteredItems.clear();
        totalCount = 0;
        dirty = true;
        if (rebuild) {
            reloadItems();
        }
    }

    /**
     * Removes every root whose trimmed, lowercased file path equals the path's; children are not
     * searched. The scan goes backward so removals do not shift indexes still to be visited. It
     * returns true even when nothing matched, as long as there were roots.
     */
    public boolean removeItemsByPath(String path, boolean rebuild) {
        try {
            if (recyclerView == null) {
                return false;
            }
            if (adapter == null) {
                return false;
            }
            if (path == null || path.isEmpty()) {
                return false;
            }
            FileRecord target = FileRecord.parse(path);
            if (target == null) {
                return false;
            }
            String key = StorageHelper.trimPath(recyclerView.getContext(), target.getFilePath()).toLowerCase();
            if (rootItems.isEmpty()) {
                return false;
            }
            for (int i = rootItems.size() - 1; i >= 0; i--) {
                FileRecord targetPath = ((ItemData) ((TreeNode) rootItems.get(i)).getData()).source;
                String itemPath = StorageHelper.trimPath(recyclerView.getContext(), targetPath.getFilePath()).toLowerCase();
                if (itemPath.equals(key)) {
                    rootItems.remove(i);
                }
            }
            if (rebuild) {
                reloadItems();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setSelectedIndex(int position) {
        selectedIndex = position;
    }

    /**
     * Clears under the cache's lock; a failure while clearing is ignored and the lock is still
     * released.
     */
    public void clearPathCache() {
        try {
            Lock lock = pathCache.lock();
            try {
                pathCache.clear();
            } catch (Exception e) {
            } finally {
                pathCache.unlock(lock);
            }
        } catch (Exception e) {
        }
    }

    public boolean isChildPlaceholderEnabled() {
        return isShowChildren();
    }

    /**
     * Turns the path into its FILE_ALL key and posts CODE_FILELIST_UPDATE_ITEM, so the redraw runs
     * on the main thread, where the key is parsed again for the lookup.
     */
    public void notifyItemUpdate(String path) {
        try {
            FileRecord file = FileRecord.parse(path);
            if (file == null) {
                return;
            }
            String key = getPathString(file, PathMode.FILE_ALL);
            if (key != null && key.isEmpty() == false) {
                postMessage(MessageCode.CODE_FILELIST_UPDATE_ITEM, key);
            }
        } catch (Exception e) {
        }
    }

    public void clearNameCache() {
        try {
            Lock lock = nameCache.lock();
            try {
                nameCache.clear();
            } catch (Exception e) {
            } finally {
                nameCache.unlock(lock);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops the adapter so createAdapter makes a new one and attaches it to the list.
     */
    public void resetAdapter(List initialItems) {
        adapter = null;
        createAdapter(initialItems, true);
    }

    public void setSortable(boolean enabled) {
        sortable = enabled;
    }

    public void deselectAll() {
        selectAll(false);
    }

    /**
     * Ends up in deselectAll with a refresh.
     */
    public void release() {
        startSelection();
    }

    /**
     * Clamps the count between 2 (1 on small screens) and 12 in landscape or 6 otherwise, then
     * applies it only if it differs from the grid's span. The new column width is screen width /
     * count, saved to settings; example: width 1080 with 4 columns saves 270. Outside a grid there
     * is no grid manager and it returns after clearing the flags.
     */
    public void setColumnCount(Activity act, int count) {
        try {
            pendingRefresh = false;
            pendingReload = false;
            maxColumns = computeMaxColumns(act);
            int minColumn = AppUtils.isSmallScreen() ? 1 : 2;
            if (count < minColumn) {
                count = minColumn;
            }
            if (count > maxColumns) {
                count = maxColumns;
            }
            GridLayoutManager manager = getGridLayoutManager();
            if (manager == null) {
                return;
            }
            if (manager.getSpanCount() != count) {
                Point size = AppUtils.getScreenSize(act);
                if (size != null) {
                    columnWidth = computeColumnWidth(size.x, count);
                    if (isZoomEnabledForTab()) {
                        MyApp.settings.setFileTabColumnWidth(columnWidth);
                    } else {
                        MyApp.settings.setColumnWidth(MenuTab.fromId(getMode()), columnWidth);
                    }
                    MyApp.settings.save(act);
                }
                manager.setSpanCount(count);
                refresh();
            }
        } catch (Exception e) {
        }
    }

    public void clearFilters() {
        getSearchState().clearFilters();
    }

    public TreeAdapter.AdapterCallback getCallbacks() {
        return callbacks;
    }

    /**
     * Only the first path is sent, under the "file" key that handleMessage reads; with no paths it
     * sends "".
     */
    public void postMessageDelayed(MessageCode code, int delay, String... paths) {
        List items = new ArrayList<>(Arrays.asList(paths));
        String path = items.isEmpty() ? "" : (String) items.get(0);
        AppUtils.sendFileMessageDelayed(getHandler(), code.getValue(), delay, "file", path);
    }

    public void setSplitMode(SplitMode mode) {
        splitMode = mode;
    }

    public void collapseAll() {
        try {
            if (adapter != null) {
                adapter.collapseAll();
            }
        } catch (Exception e) {
        }
    }

    public boolean hasExtra() {
        return hasExtra;
    }

    public void postMessage(MessageCode code, String... paths) {
        postMessageDelayed(code, 0, paths);
    }

    protected void setTouchState(TouchState state) {
        touchState = state;
    }

    /**
     * Size of the adapter's item list, 0 without an adapter.
     */
    public int getItemCount() {
        return getItems().size();
    }

    /**
     * Uses the first completely visible row; -1 (none, or no linear manager) becomes 0.
     */
    public int getFirstVisiblePosition() {
        int position = findFirstVisible();
        return position < 0 ? 0 : position;
    }

    /**
     * Does nothing while an adapter exists. Otherwise it works out baseDepth again and writes it
     * into every root and filtered node before the new adapter wraps rootItems.
     */
    public void createAdapter(List initialItems, boolean attach) {
        if (adapter != null) {
            return;
        }
        try {
            updateBaseDepth(initialItems);
            for (TreeNode rootItem : (List<TreeNode>) rootItems) {
                ((ItemData) rootItem.getData()).value = baseDepth;
            }
            for (TreeNode rootItem : (List<TreeNode>) filteredItems) {
                ((ItemData) rootItem.getData()).value = baseDepth;
            }
            adapter = new TreeAdapter(rootItems, initialItems);
            adapter.setCallback(createAdapterCallback());
            if (attach && recyclerView != null) {
                recyclerView.setAdapter(adapter);
                setTreeMode(treeMode);
            }
        } catch (Exception e) {
        }
    }

    public void setSingleSelect(boolean enabled) {
        singleSelect = enabled;
    }

    public int getCount() {
        return getItemCount();
    }

    public int getLastVisiblePosition() {
        int position = findLastVisible();
        return position < 0 ? 0 : position;
    }

    /**
     * Stores the file tab flag and, in a grid, works out the column width again with column -1, so
     * the width setting alone decides. If the width changed, a grid change is scheduled and true
     * returned; columnWidth is updated either way.
     */
    public boolean setFileTabAndRefresh(boolean enabled) {
        fileTab = (getMode() == MenuTab.MENU_TAB_FILE.getId()) && enabled;
        if (getLayoutType() == ListLayoutType.GRID) {
            int prev = getColumnWidth();
            computeSpanCount(getActivity(), -1);
            if (prev != getColumnWidth()) {
                requestGridChange(getActivity());
                return true;
            }
        }
        return false;
    }

    /**
     * mode 0 also sets hasDefaultDepth, which switches key building and indexOfPath to file paths
     * alone.
     */
    public void setMode(int mode) {
        this.mode = mode;
        this.hasDefaultDepth = (mode == 0);
    }

    /**
     * In a grid one column fewer makes cells larger, e.g. 4 becomes 3, within setColumnCount's
     * bounds; outside a grid the callbacks decide.
     */
    public void zoomIn(Activity act) {
        try {
            if (getLayoutType() == ListLayoutType.GRID) {
                setColumnCount(act, getColumnCount() - 1);
            } else {
                TreeAdapter.AdapterCallback callback = callbacks;
                if (callback != null) {
                    callback.onZoomIn();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Taken from the outer callbacks; null when there are none or they fail.
     */
    public AppCompatActivity getActivity() {
        try {
            TreeAdapter.AdapterCallback callback = callbacks;
            if (callback != null) {
                return callback.getActivity();
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void setSearchKey(String text) {
        searchKey = text;
    }

    /**
     * Removes from the adapter's item list without telling the adapter, so the caller has to
     * update the view afterwards.
     */
    public boolean removeAt(int index) {
        if (recyclerView == null) {
            return false;
        }
        TreeAdapter target = adapter;
        if (target == null) {
            return false;
        }
        List items = target.getItems();
        if (index < 0 || index >= items.size()) {
            return false;
        }
        try {
            items.remove(index);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean setSelected(int index, boolean selected) {
        return setSelected(index, selected, false);
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    /**
     * Moves ahead by the visible span less one row, measured from the last visible row. Example:
     * first 10 and last 20 give a step of 9 and target 29. A target past the end is clamped later;
     * true means the scroll was requested, not that it has happened.
     */
    public boolean pageDown(boolean smooth) {
        if (recyclerView == null) {
            return false;
        }
        TreeAdapter target = adapter;
        if (target == null) {
            return false;
        }
        if (target.getItemCount() <= 0) {
            return false;
        }
        int firstVisible = getFirstPosition();
        int length = getLastPosition() - firstVisible - 1;
        int nextIndex = getLastPosition() + length;
        if (nextIndex <= 0) {
            return false;
        }
        try {
            scrollTo(nextIndex, false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The grid's span, or 3 when no grid manager is set.
     */
    public int getColumnCount() {
        int count = 3;
        try {
            GridLayoutManager manager = getGridLayoutManager();
            if (manager == null) {
                return 3;
            }
            count = manager.getSpanCount();
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * With refresh the checked state of the on-screen row is updated at once. A node with children
     * passes the flag to all of them, and selecting such a node refreshes the whole list.
     */
    public boolean setSelected(int index, boolean selected, boolean refresh) {
        try {
            if (adapter == null) {
                return false;
            }
            if (index < 0) {
                return false;
            }
            TreeNode item = getItemAt(index);
            if (item == null) {
                return false;
            }
            item.selected = selected;
            if (refresh) {
                updateHolderState(index, selected);
            }
            if (item.isLeaf() == false && item.getChildren() != null) {
                setSelectedRecursive(item.getChildren(), selected);
                if (selected) {
                    refresh();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Both branches deselect everything; the first call also marks selection as started.
     */
    public void startSelection() {
        if (initialized == false) {
            initialized = true;
            deselectAll();
        } else {
            deselectAll();
        }
    }

    /**
     * Moves back by the visible span less one row, not below 0. Example: first 10 and last 20 give
     * a step of 9 and target 1.
     */
    public boolean pageUp(boolean smooth) {
        if (recyclerView == null) {
            return false;
        }
        TreeAdapter target = adapter;
        if (target == null) {
            return false;
        }
        if (target.getItemCount() <= 0) {
            return false;
        }
        int firstVisible = getFirstPosition();
        int lastVisible = getLastPosition();
        int length = lastVisible - firstVisible - 1;
        if (firstVisible >= 0 && lastVisible >= 0) {
            int nextIndex = firstVisible - length;
            if (nextIndex < 0) {
                nextIndex = 0;
            }
            try {
                scrollTo(nextIndex, false);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public SplitMode getSplitMode() {
        return splitMode;
    }

    public void selectAll(boolean poll) {
        selectAll(poll, true);
    }

    /**
     * Each record gets a key: the natural key of its tab-joined path, then its page number padded
     * to 20 digits, then its toString, so page 7 (00000000000000000007) compares before page 12 as
     * text, and records with equal path and page still get their own key. The records are read
     * back by the map's index order, reversed when asked, and a value that no longer parses is
     * dropped.
     */
    public void sortByIndex(List items, boolean reverse) {
        if (isSortable() == false) {
            return;
        }
        try {
            List tempItems = new ArrayList<>(items);
            items.clear();
            AttributeMap sorted = new AttributeMap();
            for (FileRecord file : (List<FileRecord>) tempItems) {
                String p = file.toPathString("\t", false, false);
                String v = file.toString();
                sorted.put(NaturalKeys.naturalKeyWithCase(p, true) + "//#//" + String.format(Locale.getDefault(), "%020d", Integer.valueOf(file.getCurrentPage()))
                        + "_/#/_" + v, v);
            }
            if (reverse) {
                for (int i = sorted.size() - 1; i >= 0; i--) {
                    FileRecord file = FileRecord.parse(sorted.valueAt(i));
                    if (file != null) {
                        items.add(file);
                    }
                }
            } else {
                for (int i = 0; i < sorted.size(); i++) {
                    FileRecord file = FileRecord.parse(sorted.valueAt(i));
                    if (file != null) {
                        items.add(file);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as addFileItem: the container path is the parent key.
     */
    public void addItem(FileRecord file) {
        if (adapter == null) {
            return;
        }
        try {
            String key = getParentPathOf(file);
            addChildItem(file, key);
        } catch (Exception e) {
        }
    }

    /**
     * Extra calls cannot push the count below 0; an extra call on a clean list does nothing.
     * Otherwise a dirty list refreshes and a clean one takes the lighter update.
     */
    public void resumeUpdates() {
        suspendDepth--;
        if (suspendDepth < 0) {
            suspendDepth = 0;
            if (dirty == false) {
                return;
            }
        }
        if (dirty) {
            refresh();
        } else {
            update();
        }
    }

    protected TouchState getTouchState() {
        return touchState;
    }

    /**
     * The refresh runs in finally, so it happens even when there is no adapter or the walk fails.
     */
    public void selectAll(boolean select, boolean refresh) {
        try {
            if (adapter == null) {
                return;
            }
            setSelectedRecursive(adapter.getItems(), select);
        } catch (Exception e) {
        } finally {
            if (refresh) {
                refresh();
            }
        }
    }

    /**
     * Sorts the given list in place. Orders other than NAME go through ListBinder.sortEntries on a
     * copy; NAME orders by the natural key of the base name plus toString.
     */
    public void sortFiles(List items) {
        if (items == null) {
            return;
        }
        if (isSortable() == false) {
            return;
        }
        try {
            boolean reverseOrder = (sortOrder != SortOrder.NAME);
            List tempItems = new ArrayList<>();
            if (sortOrder != SortOrder.NAME) {
                tempItems = new ArrayList<>(items);
                items.clear();
                ListBinder.sortEntries(tempItems, app.files.ItemType.FILE, false, sortOrder, true, reverseOrder);
            } else {
                AttributeMap sorted = new AttributeMap();
                for (FileRecord file : (List<FileRecord>) items) {
                    String p = file.getFilePath();
                    String v = file.toString();
                    String key = NaturalKeys.naturalKeyWithCase(AppUtils.getBaseName(p), true) + "_/#/_" + v;
                    sorted.put(key, v);
                }
                if (reverseOrder) {
                    for (int i = sorted.size() - 1; i >= 0; i--) {
                        FileRecord file = FileRecord.parse(sorted.valueAt(i));
                        if (file != null) {
                            tempItems.add(file);
                        }
                    }
                } else {
                    for (int i = 0; i < sorted.size(); i++) {
                        FileRecord file = FileRecord.parse(sorted.valueAt(i));
                        if (file != null) {
                            tempItems.add(file);
                        }
                    }
                }
                items.clear();
            }
            // Each distinct file path is added once to a KeyedList; the list is then rebuilt group
            // by group in that list's index order, and within a group the records sharing the file
            // path (ignoring case) are ordered by sortByIndex, that is by page.
            KeyedList sorted = new KeyedList(true);
            for (FileRecord fileRecord : (List<FileRecord>) tempItems) {
                String p = fileRecord.getFilePath();
                String key = NaturalKeys.naturalKeyWithCase(AppUtils.getBaseName(p), true) + "_/#/_" + p;
                if (sorted.indexOf(key) < 0) {
                    sorted.add(key, p);
                }
            }
            for (int i = 0; i < sorted.size(); i++) {
                items.addAll(filterByFilePath(tempItems, sorted.valueAt(i)));
            }
        } catch (Exception e) {
        }
    }

    /**
     * A stored target is used only once: pendingScroll is cleared first. A stored position is
     * scrolled to directly. Otherwise the pending paths are tried in order, each trimmed and
     * normalised, with a path equal to the one just tried skipped, and the first found by FILE_ALL
     * wins; -1 makes scrollToPosition do nothing.
     */
    public void applyPendingScroll(boolean smooth) {
        int position = -1;
        try {
            if (pendingScroll == false) {
                return;
            }
            pendingScroll = false;
            if (hasPendingPosition) {
                hasPendingPosition = false;
                int pos = pendingPosition;
                if (pos < 0) {
                    return;
                }
                scrollToPosition(pos, smooth);
                pendingPosition = -1;
                return;
            }
            String lastPath = "";
            for (String resumePath : (List<String>) pendingPaths) {
                if (position >= 0) {
                    break;
                }
                FileRecord item = FileRecord.parse(resumePath);
                if (item == null) {
                    continue;
                }
                String key = AppUtils.normalizePath(StorageHelper.trimPath(getContext(), item.getFilePath()));
                if (lastPath.equals(key)) {
                    continue;
                }
                position = findIndex(key, false);
                lastPath = key;
            }
            pendingPosition = position;
            pendingPaths.clear();
            scrollToPosition(pendingPosition, smooth);
        } catch (Exception e) {
        }
    }

    public boolean isSingleSelect() {
        return singleSelect;
    }

    /**
     * Stops a fling, a nested scroll and any view animation before the list or its layout changes.
     */
    public void stopScroll() {
        RecyclerView list = recyclerView;
        if (list == null) {
            return;
        }
        try {
            list.stopScroll();
            recyclerView.stopNestedScroll();
            recyclerView.clearAnimation();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the records whose file path equals key ignoring case, then orders them by page through
     * sortByIndex.
     */
    public List filterByFilePath(List items, String key) {
        List filtered = new ArrayList<>();
        try {
            for (FileRecord file : (List<FileRecord>) items) {
                if (file.getFilePath().equalsIgnoreCase(key)) {
                    filtered.add(file);
                }
            }
            sortByIndex(filtered, false);
        } catch (Exception e) {
        }
        return filtered;
    }

    /**
     * Flips every node, then refreshes even when there is no adapter.
     */
    public void invertSelection() {
        try {
            if (adapter == null) {
                return;
            }
            toggleSelectionRecursive(adapter.getItems());
        } catch (Exception e) {
        } finally {
            refresh();
        }
    }

    public void refreshNode(TreeNode node) {
        try {
            TreeAdapter target = adapter;
            if (target != null) {
                target.refreshNode(node);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Matches by file path alone in mode 0 and by all path parts otherwise.
     */
    public int indexOfPath(String path) {
        return findIndex(path, hasDefaultDepth);
    }

    public void expandAll() {
        try {
            if (adapter != null) {
                adapter.expandAll();
            }
        } catch (Exception e) {
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Only an index within the adapter's count is redrawn, and only on the main thread.
     */
    public void updateItemIfValid(int position) {
        if (adapter == null) {
            return;
        }
        if (isReady() == false) {
            return;
        }
        try {
            if (position >= 0 && position < adapter.getItemCount()) {
                updateItem(position);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the filtered view from the adapter's current items, using the tree walk in
     * single-select mode and the flat one otherwise. update() runs in finally only when required
     * was set and the filtered view did not reach the adapter, for example when no filter is set.
     */
    public void applyFilter(boolean required) {
        boolean refresh = required;
        try {
            setFiltering(false);
            if (getTypeFilters().isEmpty() && getSearchText().isEmpty()) {
                return;
            }
            setFiltering(true);
            filteredItems.clear();
            String queryText = getTypeFilters().toString().toLowerCase();
            String searchText = getSearchText().toLowerCase();
            boolean hasQuery = queryText.isEmpty() == false;
            boolean hasSearch = searchText.isEmpty() == false;
            if (!hasQuery && !hasSearch) {
                return;
            }
            if (isSingleSelect()) {
                collectVisibleItems(adapter.getItems());
            } else {
                filterItems(adapter.getItems());
            }
            // once the filtered list reaches the adapter no further update is requested
            refresh = false;
            adapter.setVisibleItems(filteredItems);
        } catch (Exception e) {
        } finally {
            if (refresh) {
                update();
            }
        }
    }

    public int getFirstPosition() {
        return getFirstVisiblePosition();
    }

    /**
     * filterChanged is true when there was no previous key or the new one differs from it ignoring
     * case.
     */
    public void setSortKey(String key) {
        filterChanged = (sortKey == null || sortKey.isEmpty() || sortKey.equalsIgnoreCase(key) == false);
        sortKey = key;
    }

    /**
     * Matches by file path alone, in every mode.
     */
    public void updateItemByPath(String path) {
        if (adapter == null) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            int index = findIndex(path, true);
            updateItemIfValid(index);
        } catch (Exception e) {
        }
    }

    public int indexOfFileName(String path) {
        return findIndex(path, true);
    }

    /**
     * True only for a row within range that is not a leaf and has at least one child.
     */
    public boolean hasChildren(int position) {
        if (position < 0) {
            return false;
        }
        try {
            List items = adapter.getItems();
            if (items == null || items.isEmpty() || position >= items.size()) {
                return false;
            }
            TreeNode node = (TreeNode) items.get(position);
            if (node.isLeaf()) {
                return false;
            }
            return (node.getChildren().isEmpty() == false);
        } catch (Exception e) {
            return false;
        }
    }

    public void savePosition() {
        try {
            savedPosition = findFirstVisible();
        } catch (Exception e) {
        }
    }

    /**
     * The layout is rebuilt, with force, only when the multi-column decision actually changes.
     */
    public void updateSplitMode() {
        boolean enabled = shouldUseMultiColumn();
        if (enabled != multiColumn) {
            multiColumn = enabled;
            applyLayoutType(getLayoutType(), true);
        }
    }

    /**
     * A path that does not parse gives -1 here; indexOfPathStatic then parses it again and
     * searches with FILE or FILE_ALL.
     */
    public int findIndex(String path, boolean byName) {
        if (path == null || path.isEmpty()) {
            return -1;
        }
        FileRecord file = FileRecord.parse(path);
        if (file == null) {
            return -1;
        }
        try {
            List items = getItems();
            PathMode mode = PathMode.FILE_ALL;
            if (byName) {
                mode = PathMode.FILE;
            }
            return indexOfPathStatic(items, path, mode);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Ending an active selection also closes every open dialog of both dialog classes; otherwise
     * it only deselects.
     */
    public void endSelection() {
        try {
            if (initialized) {
                initialized = false;
                deselectAll();
                BaseDialog2.closeAll();
                BaseDialog.dismissAll();
            } else {
                deselectAll();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The node keeps its item type but gets a new ItemData for the record, and is written back at
     * the same index; the caller has to redraw the row.
     */
    public void replaceFileAt(int index, FileRecord file) {
        if (adapter == null) {
            return;
        }
        if (file == null) {
            return;
        }
        if (index < 0) {
            return;
        }
        try {
            TreeNode node = getItemAt(index);
            if (node == null) {
                return;
            }
            ItemData old = (ItemData) node.getData();
            ItemData newData = new ItemData(file, old.getItemType());
            node.setData(newData);
            replaceItemAt(index, node);
        } catch (Exception e) {
        }
    }

    /**
     * Three passes over the row records: an exact path match (ignoring case), then a prefix match,
     * then, for folders, a match of parent paths; -1 when none succeed.
     */
    public int findClosestIndex(String path) {
        try {
            FileRecord file = FileRecord.parse(path);
            if (file == null) {
                return -1;
            }
            List filePathList = getFiles();
            if (filePathList != null && filePathList.isEmpty() == false) {
                String key = file.toPathString("/", false, false);
                for (int i = 0; i < filePathList.size(); i++) {
                    if (((FileRecord) filePathList.get(i)).toPathString("/", false, false).equalsIgnoreCase(key)) {
                        return i;
                    }
                }
                String baseKey = file.toPathString("/", false, false);
                int matchLen = baseKey.length();
                int position = -1;
                int bestLen = 0;
                // A row under the path or an ancestor of it can win, and the longest candidate
                // seen so far replaces the earlier choice. Example: path a/b with rows a and
                // a/b/c: a is chosen first (length 1), then a/b/c replaces it (length 5), so index
                // 1 is returned.
                for (int i = 0; i < filePathList.size(); i++) {
                    String candidate = ((FileRecord) filePathList.get(i)).toPathString("/", false, false);
                    if (candidate.startsWith(baseKey) && bestLen < matchLen) {
                        bestLen = candidate.length();
                        position = i;
                    }
                    if (baseKey.startsWith(candidate) && bestLen < candidate.length()) {
                        bestLen = candidate.length();
                        position = i;
                    }
                }
                if (position >= 0) {
                    return position;
                }
                // A folder, on either side, is compared by the path left after its last segment is
                // removed.
                String target = file.toPathString("/", false, false);
                if (file.isDirectory()) {
                    target = AppUtils.normalizePath(AppUtils.removeLastSegment(target));
                }
                for (int i = 0; i < filePathList.size(); i++) {
                    FileRecord item = (FileRecord) filePathList.get(i);
                    String itemPath = item.toPathString("/", false, false);
                    if (item.isDirectory()) {
                        itemPath = AppUtils.normalizePath(AppUtils.removeLastSegment(itemPath));
                    }
                    if (itemPath.equalsIgnoreCase(target)) {
                        return i;
                    }
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Only completely visible rows count; -1 without a linear or grid manager.
     */
    public int findFirstVisible() {
        if (recyclerView == null) {
            return -1;
        }
        try {
            LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layout == null) {
                return -1;
            }
            return layout.findFirstCompletelyVisibleItemPosition();
        } catch (Exception e) {
            return -1;
        }
    }

    public void endSelection(boolean dismissImages) {
        try {
            if (initialized) {
                initialized = false;
                deselectAll();
                BaseDialog2.closeAll();
                BaseDialog.dismissAll();
            } else {
                deselectAll();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as setFiles with notify and fromWorker both true; nothing happens without an adapter.
     */
    public void setFiles(List items) {
        if (adapter == null) {
            return;
        }
        setFiles(items, true, true);
    }

    /**
     * When no row is completely visible at the bottom, the first completely visible row is used
     * instead.
     */
    public int findLastVisible() {
        if (recyclerView == null) {
            return -1;
        }
        try {
            LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layout == null) {
                return -1;
            }
            int position = layout.findLastCompletelyVisibleItemPosition();
            if (position < 0) {
                return layout.findFirstCompletelyVisibleItemPosition();
            }
            return position;
        } catch (Exception e) {
            return -1;
        }
    }

    public TreeAdapter getAdapter() {
        return adapter;
    }

    public void zoomOut(Activity act) {
        try {
            if (getLayoutType() == ListLayoutType.GRID) {
                setColumnCount(act, getColumnCount() + 1);
            } else {
                TreeAdapter.AdapterCallback callback = callbacks;
                if (callback != null) {
                    callback.onZoomOut();
                }
            }
        } catch (Exception e) {
        }
    }

    public void setFiles(List items, boolean clear) {
        setFiles(items, clear, true);
    }

    /**
     * Reads under the cache's lock, with the same key as putPathCache; null when the path has no
     * key or nothing is cached.
     */
    public CachedEntry getPathCacheEntry(String path) {
        try {
            if (path != null && path.isEmpty() == false) {
                getHandler();
                String key = getKeyFromString(path);
                if (key != null && key.isEmpty() == false) {
                    Lock lock = pathCache.lock();
                    try {
                        return (CachedEntry) pathCache.get(key);
                    } finally {
                        pathCache.unlock(lock);
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public TreeNode findItemByKey(String key) {
        try {
            return findItemByKey(rootItems, key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * On the main thread the records load at once. Otherwise a copy waits in pendingItems and is
     * loaded when CODE_FILELIST_SETDATA is handled; a later call replaces it, and a main-thread
     * call clears it so an earlier posted batch finds nothing to load.
     */
    public void setFiles(List items, boolean notify, boolean fromWorker) {
        pendingItems = null;
        if (items == null) {
            return;
        }
        if (ThreadUtil.checkMainThread(false)) {
            loadItems(items, notify, fromWorker);
        } else {
            pendingItems = new ArrayList<>(items);
            pendingNotify = notify;
            pendingFromWorker = fromWorker;
            postMessage(MessageCode.CODE_FILELIST_SETDATA);
        }
    }

    /**
     * The record's own tag comes first, then the tag of the cached record under its key, and ""
     * otherwise.
     */
    public String getCachedTag(FileRecord file) {
        try {
            getHandler();
            if (file == null) {
                return "";
            }
            String value = file.getTag();
            if (value.isEmpty() == false) {
                return value;
            }
            String key = getKeyOf(file);
            if (key != null && key.isEmpty() == false) {
                Lock lock = nameCache.lock();
                try {
                    CachedEntry cached = (CachedEntry) nameCache.get(key);
                    if (cached != null) {
                        FileRecord cachedFile = cached.record;
                        if (cachedFile != null) {
                            return cachedFile.getTag();
                        }
                    }
                } finally {
                    nameCache.unlock(lock);
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Scans from the end, so the last root whose parsed title has exactly this file path, letter
     * case included, wins.
     */
    public int indexOfRootPath(String parentPath) {
        try {
            FileRecord file = FileRecord.parse(parentPath);
            if (file == null) {
                return -1;
            }
            String name = file.getFilePath();
            for (int i = rootItems.size() - 1; i >= 0; i--) {
                FileRecord item = FileRecord.parse(((ItemData) ((TreeNode) rootItems.get(i)).getData()).title);
                if (item != null && item.getFilePath().equals(name)) {
                    return i;
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * With refresh the list is cleared and rebuilt first; each record then adds its folder chain,
     * and the roots reach the adapter once at the end.
     */
    public void setTreeFiles(List items, boolean refresh) {
        if (items == null) {
            return;
        }
        try {
            if (refresh) {
                clear();
            }
            for (FileRecord file : (List<FileRecord>) items) {
                addTreePath(file);
            }
            reloadItems();
        } catch (Exception e) {
        }
    }

    /**
     * Depth-first search through the nodes and their children; the first node whose key equals key
     * wins, and any failure while searching gives null.
     */
    public TreeNode findItemByKey(List items, String key) {
        try {
            if (items == null) {
                return null;
            }
            if (items.isEmpty()) {
                return null;
            }
            for (TreeNode item : (List<TreeNode>) items) {
                if (item.key.equals(key)) {
                    return item;
                }
                if (item.isLeaf() == false) {
                    if (item.getChildren().isEmpty() == false) {
                        TreeNode found = findItemByKey(item.getChildren(), key);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void update() {
        update(false);
    }

    /**
     * Opens or closes every node at once through the adapter.
     */
    public void setExpanded(boolean expand) {
        try {
            if (recyclerView == null) {
                return;
            }
            TreeAdapter target = adapter;
            if (target == null) {
                return;
            }
            if (expand) {
                target.expandAll();
            } else {
                target.collapseAll();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A dirty list turns into refresh(true). Otherwise a forced or unsuspended call only
     * invalidates the view and asks for the stored scroll target; off the main thread nothing
     * happens.
     */
    public void update(boolean refresh) {
        if (getRecyclerView() == null) {
            return;
        }
        if (isReady() == false) {
            return;
        }
        try {
            PendingMessageHolder.initLibrary(getRecyclerView().getContext());
        } catch (Exception e) {
        }
        if (dirty) {
            dirty = false;
            refresh(true);
            return;
        }
        if (refresh || suspendDepth <= 0) {
            try {
                getRecyclerView().invalidate();
                requestScrollPosition(true);
            } catch (Exception e) {
            }
        }
    }

    public void setFiltering(boolean selected) {
        searchState.setFiltering(selected);
    }

    /**
     * The flag is kept only in the file tab; in every other mode it is set to false.
     */
    public void setFileTab(boolean isFileTab) {
        int fileId = MenuTab.MENU_TAB_FILE.getId();
        boolean allow = (getMode() == fileId);
        fileTab = allow && isFileTab;
    }

    /**
     * A dirty list turns into refresh(true). Otherwise only with refresh are the visible rows plus
     * 5 on each side redrawn. Example with 40 rows: first 10 and last 20 give rows 5 to 25, a
     * count of 21; first 33 and last 38 give 28 to 39, a count of 12.
     */
    public void updateVisibleRange(boolean refresh) {
        if (getRecyclerView() == null) {
            return;
        }
        try {
            PendingMessageHolder.initLibrary(getRecyclerView().getContext());
        } catch (Exception e) {
        }
        if (dirty) {
            dirty = false;
            refresh(true);
            return;
        }
        if (refresh || suspendDepth <= 0) {
            if (refresh) {
                try {
                    int firstIndex = getFirstPosition() - 5;
                    int lastIndex = getLastPosition() + 5;
                    if (firstIndex < 0) {
                        firstIndex = 0;
                    }
                    int end = lastIndex;
                    if (adapter != null && end >= adapter.getItemCount()) {
                        end = adapter.getItemCount() - 1;
                    }
                    int count = end - firstIndex + 1;
                    updateItemRange(firstIndex, count);
                } catch (Exception e) {
                }
            }
        }
    }

    public void setSearchFilter(boolean enabled) {
        searchState.setSearchFilter(enabled);
    }

    /**
     * The second argument is loadItems' notify flag, so true clears the current rows first.
     */
    public void loadItems(List items, boolean filtered) {
        loadItems(items, filtered, true);
    }

    /**
     * The records of every selected node, depth-first, each once.
     */
    public List getSelectedFiles() {
        ArrayList fileList = new ArrayList<>();
        try {
            if (adapter == null) {
                return fileList;
            }
            collectFiles(fileList, adapter.getItems());
        } catch (Exception e) {
        }
        return fileList;
    }

    /**
     * Only the file tab can report true, and only while fileTab is set.
     */
    public boolean isZoomEnabledForTab() {
        int fileId = MenuTab.MENU_TAB_FILE.getId();
        if (getMode() == fileId) {
            return fileTab;
        }
        return false;
    }

    public void setFolderFirst(boolean enabled) {
        searchState.setFolderFirst(enabled);
    }

    /**
     * Copies the list so later changes by the caller do not reach the batch, empties both caches,
     * and hands the load to the UI thread through ThreadUtil.runOnUi.
     */
    public void loadItems(List items, boolean notify, boolean fromWorker) {
        if (items == null) {
            return;
        }
        try {
            List next = new ArrayList<>(items);
            stopScroll();
            clearPathCache();
            clearNameCache();
            ThreadUtil.runOnUi(getActivity(), () -> self.applyPendingItems(notify, next));
        } catch (Exception e) {
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * A negative position clears both flags, so any waiting scroll request does nothing.
     */
    public void setPendingPosition(int position) {
        pendingPosition = position;
        boolean found = (position >= 0);
        hasPendingPosition = found;
        pendingScroll = found;
    }

    public void addTypeFilter(String query) {
        searchState.addTypeFilter(query);
    }

    /**
     * Reads the node's selected flag; false without an adapter or for a row out of range.
     */
    public boolean isSelected(int position) {
        try {
            if (adapter == null) {
                return false;
            }
            if (position < 0) {
                return false;
            }
            TreeNode node = getItemAt(position);
            if (node == null) {
                return false;
            }
            return node.selected;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes the path route of setPendingScroll, adding these paths to the ones already waiting.
     */
    public void setPendingPaths(List paths) {
        setPendingScroll(false, paths);
    }

    public void setShowChildren(boolean enabled) {
        searchState.setShowChildren(enabled);
    }

    /**
     * The list's context first, the callbacks' activity otherwise.
     */
    public Context getContext() {
        try {
            if (getRecyclerView() != null) {
                return getRecyclerView().getContext();
            }
            return getActivity();
        } catch (Exception e) {
            return getActivity();
        }
    }

    public boolean isFiltering() {
        return searchState.isFiltering();
    }

    /**
     * With strict the first visible position is stored; otherwise the paths built by
     * ListBinder.buildPathList become the scroll candidates.
     */
    public void capturePosition(boolean strict) {
        setPendingScroll(strict, ListBinder.buildPathList(getContext(), this));
    }

    public void setDeepSearch(boolean enabled) {
        searchState.setDeepSearch(enabled);
    }

    public int getSize() {
        return getItemCount();
    }

    public boolean isShowChildren() {
        return searchState.isShowChildren();
    }

    /**
     * With query the first visible position becomes the target (and targetPosition), and a
     * negative one leaves nothing waiting. With paths, each non-empty path is moved to the end of
     * pendingPaths (removed, then added again), so [a, b] plus a gives [b, a], and the list is
     * then rebuilt through ListBinder.addIfValid. Paths build up until applyPendingScroll clears
     * them.
     */
    public void setPendingScroll(boolean query, List paths) {
        boolean hasPos = false;
        try {
            if (query) {
                int position = getFirstPosition();
                pendingPosition = position;
                if (position >= 0) {
                    hasPos = true;
                }
                hasPendingPosition = hasPos;
                pendingScroll = hasPos;
                setTargetPosition(position);
                return;
            }
            if (paths != null && paths.isEmpty() == false) {
                hasPendingPosition = false;
                pendingScroll = true;
                for (String path : (List<String>) paths) {
                    if (path != null && path.isEmpty() == false) {
                        pendingPaths.remove(path);
                        pendingPaths.add(path);
                    }
                }
                if (pendingPaths.isEmpty() == false) {
                    List next = new ArrayList<>(pendingPaths);
                    pendingPaths.clear();
                    for (String path : (List<String>) next) {
                        ListBinder.addIfValid(pendingPaths, path);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void setSearchText(String query) {
        searchState.setSearchText(query);
    }

    public int getSavedPosition() {
        return savedPosition;
    }

    public boolean isDeepSearch() {
        return searchState.isDeepSearch();
    }

    public void setPendingPaths(boolean flag, String... paths) {
        setPendingScroll(flag, Arrays.asList(paths));
    }

    /**
     * One pinch makes at most one zoom step: onScaleBegin sets ZOOM, and the first time the scale
     * factor differs from 1 by more than 0.05 a step runs and the state moves to ZOOM_END, so the
     * rest of the pinch does nothing. Example: factor 0.93 zooms out (more columns), while 1.03
     * does nothing yet.
     */
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float lastScale = 1.0f;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (isZoomEnabled() == false) {
                return false;
            }
            setTouchState(TouchState.ZOOM);
            lastScale = 1.0f;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (isZoomEnabled() == false) {
                return false;
            }
            if (getTouchState() != TouchState.ZOOM) {
                return false;
            }
            float diff = detector.getScaleFactor() - lastScale;
            if (Math.abs(diff) > 0.05f) {
                // The first visible row is stored before the column count changes, so the list can
                // scroll back to it.
                capturePosition(true);
                setTouchState(TouchState.ZOOM_END);
                if (diff < 0) {
                    zoomOut(getActivity());
                } else {
                    zoomIn(getActivity());
                }
                // The main handler is also told that the file list changed.
                MyApp.settings.getMainHandler().sendEmptyMessage(MessageCode.WM_FILELIST_UPDATE.getValue());
                return true;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            setTouchState(TouchState.ZOOM_END);
        }
    }

    /**
     * One cache entry; pathCache stores progress info with an optional record, and nameCache
     * stores only the record that carries the tag.
     */
    public static class CachedEntry extends BaseCache {
        public CallbackInfo info;
        public FileRecord record;
        /** The reading progress the list binder shows for the entry (the same as info). */
        public CallbackInfo progress;

        public CachedEntry(CallbackInfo info, FileRecord record) {
            this.info = info;
            this.progress = info;
            this.record = record;
        }

        public CachedEntry(FileRecord record) {
            this.info = null;
            this.record = record;
        }
    }

    /**
     * Only NONE is reported to the callbacks as an idle touch state.
     */
    protected enum TouchState {
        NONE, DRAG, ZOOM, ZOOM_END, FLING, ANIMATE_ZOOM;
    }

    /**
     * How a record becomes a comparable path: FILE uses the file path, FILE_ALL the joined path
     * parts, and ALL the record's toString.
     */
    public enum PathMode {
        FILE, FILE_ALL, ALL;
    }

    // ---- the names its callers use ----

    public void updateItem(String path) { updateItemByPath(path); }
    /** Whether the search goes into subfolders (the deep search). */
    public void setSubfolders(boolean enabled) { setDeepSearch(enabled); }

    /** Shows these items (a tree list's roots); with notify the rows are drawn at once. */
    public void addAll(List items, boolean notify) { setFiles(items, notify, false); }
    public void setItemsAndNotify(List items, boolean notify) { setFiles(items, notify, false); }
    public void refreshIfNeeded(boolean refresh) { refresh(refresh); }
    /**
     * Uses the strict form of selectNearest.
     */
    public void selectByName(String name) { selectNearest(name); }
    public void notifyGridChanged(Activity act) { requestGridChange(act); }

    /** Draws the row of the node again. */
    public void updateItem(TreeNode node) { refreshNode(node); }
    public void setItems(List items) { setFiles(items); }

    private boolean listModeEnabled = false;

    /** Whether the list came up in album (list) mode, set when the tab switches into it. */
    public boolean isListModeEnabled() { return listModeEnabled; }
    public void setListModeEnabled(boolean enabled) { listModeEnabled = enabled; }
    public void setFocusPath(Context context, String path) { selectNearest(path); }
    public void focusPath(boolean strict, String path) { selectNearest(path, strict); }
    /** Whether a row has this path (or this file name with byName). */
    public boolean containsPath(String path, boolean byName) { return findIndex(path, byName) >= 0; }

    /** Loads the thumbnails and details of the rows on screen again (see updateVisibleRange). */
    public void preloadVisible(boolean refresh) { updateVisibleRange(refresh); }
    public boolean scrollToNext(boolean smooth) { return pageDown(smooth); }
    public boolean scrollToPrev(boolean smooth) { return pageUp(smooth); }
    /**
     * Runs update, not refresh, so a clean list is only invalidated.
     */
    public void refreshAll(boolean refresh) { updateAll(refresh); }
    /** Turns the search filter of the list on or off. */
    public void setSearchEnabled(boolean enabled) { setSearchFilter(enabled); }
    /** In edit mode the rows can be dragged to a new place. */
    public void setEditMode(boolean enabled) { setSortable(enabled); }
    public void collapse() { collapseAll(); }
    /**
     * Runs refresh with no force; while updates are suspended it only marks the list dirty.
     */
    public void requestUpdate() { requestRefresh(); }
    public void applyColumns(Activity act, int count) { setColumnCount(act, count); }
    /**
     * Goes through invalidateList to update.
     */
    public void invalidateAdapter() { notifyChanged(); }
    public void selectPath(String path) { selectNearest(path); }
    public boolean removeByPath(String path, boolean rebuild) { return removeItemsByPath(path, rebuild); }
    public void setFocusIndex(int position) { setSelectedIndex(position); }
    public int getFocusIndex() { return getSelectedIndex(); }
    public int findNearestIndex(String path) { return findClosestIndex(path); }
    /**
     * Flat view is the opposite of tree mode.
     */
    public void setFlatView(boolean flat) { setTreeMode(!flat); }

    // How the rows are drawn; the list binder reads these when it fills a row.
    private boolean showDetails = true;
    private boolean showPath = false;
    private boolean showHeader = true;
    private boolean showCheck = false;
    private boolean autoScroll = false;
    private String themeName = "";
    /**
     * -1 is the default.
     */
    private int columns = -1;

    public boolean isShowDetails() { return showDetails; }
    public void setShowDetails(boolean show) { showDetails = show; }
    public boolean isShowPath() { return showPath; }
    public void setShowPath(boolean show) { showPath = show; }
    public boolean isShowHeader() { return showHeader; }
    public void setShowHeader(boolean show) { showHeader = show; }
    public boolean isShowCheck() { return showCheck; }
    public void setShowCheck(boolean show) { showCheck = show; }
    /** Whether the list follows rows added at its end (the find results while a search runs). */
    public boolean isAutoScroll() { return autoScroll; }
    public void setAutoScroll(boolean enabled) { autoScroll = enabled; }
    public String getTheme() { return themeName; }
    public void setTheme(String name) { themeName = name == null ? "" : name; }
    /** The grid's column count asked for; -1 lets the width setting decide. */
    public int getColumns() { return columns; }
    public void setColumns(int count) { columns = count; }

    /** Takes the rows of files that no longer exist off the list. */
    public void removeDeleted() {
        try {
            List files = new ArrayList(getFiles());
            for (Object o : files) {
                FileRecord file = (FileRecord) o;
                // Only records that are plain files are checked, by their file name on disk;
                // removals skip the rebuild, and a single refresh runs after the loop.
                // removeItemsByPath looks at roots only, so a missing file held by a child row
                // stays.
                if (file != null && file.isFile() && !new java.io.File(file.getFileName()).exists()) {
                    removeItemsByPath(file.toString(), false);
                }
            }
            refresh();
        } catch (Exception e) {
        }
    }

    /** Checks an unchecked row and unchecks a checked one. */
    public void toggleCheck(TreeNode node) {
        // The row's index in the adapter's items decides; its selected flag is flipped and the
        // on-screen row is updated at once.
        if (adapter == null || node == null) return;
        int index = adapter.getItems().indexOf(node);
        if (index >= 0) setSelected(index, !isSelected(index), true);
    }

    /** The breadcrumb list the header showed before select mode replaced it with its label. */
    public String statusPath = "";
    /** Set while a folder load is pending, before its items arrive. */
    public boolean pendingFlag = false;
    private boolean loading = false;

    /** Marks the list as waiting for a folder's items (true) or filled (false). */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** Whether the list is set for the file tab's own grid (see setFileTab). */
    public boolean isFileTab() {
        return fileTab;
    }

    /** Whether no update bracket (incrementUpdate .. decrementUpdate) holds the list's refreshes back. */
    public boolean isUpdated() {
        return suspendDepth <= 0;
    }

    /** A list marked dirty asks for a full refresh, and the mark is cleared. */
    public void refreshIfDirty() {
        // dirty is cleared before the refresh, so refresh is not forced by it; while suspended it
        // only marks the list dirty again.
        if (dirty) {
            dirty = false;
            requestRefresh();
        }
    }

    /** Checks the rows of these paths, leaving the others as they are. */
    public void setSelectedFiles(List paths) {
        // Each path is found through indexOfPath; paths with no row are skipped, and selecting a
        // row with children also refreshes the list.
        if (paths == null) return;
        for (Object path : paths) {
            int index = indexOfPath(String.valueOf(path));
            if (index >= 0) setSelected(index, true);
        }
    }

    public void setPendingItems(boolean query, List paths) {
        setPendingScroll(query, paths);
    }

    public List getSelectedItems() {
        return getSelectedFiles();
    }

    /** The checked entries the selection bar's copy, move and delete work on. */
    public List getAllFiles() {
        return getSelectedFiles();
    }

    public int indexOfName(String path) {
        return indexOfFileName(path);
    }

    public void incrementUpdate() {
        suspendUpdates();
    }

    public void decrementUpdate() {
        resumeUpdates();
    }

    public void saveScrollPosition() {
        savePosition();
    }

    public void updateAll(boolean refresh) {
        update(refresh);
    }

    public void clearAll() {
        clear();
    }

    public boolean isHasExtra() {
        return hasExtra();
    }

    public boolean getSearchFilter() {
        return hasSearchFilter();
    }

    public boolean isChecked(int position) {
        return isSelected(position);
    }

    public int getEntryCount() {
        return getCount();
    }

    public void setSelection(int position) {
        setSelectedIndex(position);
    }

    public void selectIndex(int position) {
        setSelectedIndex(position);
    }

    public void refreshItems() {
        reloadItems();
    }

    public CachedEntry getCache(String path) {
        return getPathCacheEntry(path);
    }

    public void requestRefresh() {
        refresh();
    }

    public void notifyChanged() {
        invalidateList();
    }
}
