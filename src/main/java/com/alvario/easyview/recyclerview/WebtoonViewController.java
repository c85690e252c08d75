/*
 * Drives a paged image list shown in a RecyclerView. It ties an ImagePageAdapter to a
 * WebtoonRecyclerView, turns raw touch input into gesture state and ViewerEventListener callbacks,
 * and scrolls either by one page or to a given item. An anonymous gesture listener records the
 * down point, the pointer count, the input tool and the mouse button in fields. The lift and tap
 * handlers later read those fields to decide whether a two-finger vertical swipe moves to the
 * neighbouring page. A scroll listener reports changes in the visible range, and reports when the
 * list sits at either end once scrolling settles. Changing the ScrollDirection rebuilds the layout
 * manager and keeps the first visible item in place.
 */
package com.alvario.easyview.recyclerview;

import app.viewer.option.PointerButton;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.ezview.EzViewOptions;
import com.alvario.easyview.ezview.TEzViewImage;

import java.util.List;

import app.config.Axis;
import app.config.GestureConfig;
import app.config.InputSource;
import app.config.ToastHelper;
import app.viewer.option.GestureEvent;
import app.viewer.option.TouchGesture;

public class WebtoonViewController
{
    public static int sInstanceCount = 0;

    /**
     * Lets the anonymous listeners below pass this controller to callbacks, because inside them
     * `this` is the listener object.
     */
    protected final WebtoonViewController owner = this;

    /**
     * VERT maps to a vertical layout and both HORZ values map to a horizontal one. HORZ_REVERSE
     * also flips the sign of horizontal page moves and the direction checked with
     * canScrollHorizontally.
     */
    public static enum ScrollDirection { VERT, HORZ, HORZ_REVERSE; }

    /**
     * onGestureTouch has an empty body, so implementations only override it when they need every
     * raw touch event; the other callbacks are abstract.
     */
    public abstract static class ViewerEventListener
    {
        public void onGestureTouch(WebtoonViewController viewController, MotionEvent motionEvent)
        {
        }

        /**
         * Called for long presses and confirmed single taps, with the tool and button recorded at
         * the last down; this file always passes false as the last argument.
         */
        public abstract boolean onTap(MotionEvent motionEvent, InputSource splitMode, PointerButton clickDirection, TouchGesture touchGesture, boolean flag);

        public abstract boolean onPageSelected(WebtoonViewController viewController, int i_position);

        public abstract void onScrolled(int i_dx, int i_dy);

        public abstract int computeOffset(int i_scrolled, int i_offset);

        public abstract boolean onLongPressEvent(WebtoonViewController viewController, MotionEvent motionEvent);

        public abstract boolean shouldIntercept(WebtoonViewController viewController);

        public abstract boolean onScrollEnd(WebtoonViewController viewController, boolean atEnd);

        public abstract void showMessage(String message);

        public abstract androidx.appcompat.app.AppCompatActivity getHostActivity();

        public abstract boolean onSingleTap(WebtoonViewController viewController, MotionEvent motionEvent);
    }

    /**
     * Set on every down and read on lift: the sign of its y minus the lift y chooses the next or
     * the previous page.
     */
    protected final PointF downPoint = new PointF(0, 0);
    /**
     * Holds (-1, -1) until the first lift, then each lift point, which is passed to panTracker
     * together with downPoint.
     */
    protected final PointF upPoint = new PointF(-1, -1);
    public final ImagePageAdapter adapter;
    protected final WebtoonRecyclerView recyclerView;
    /**
     * Fed the lift and down points of each gesture, then asked whether the movement was vertical.
     */
    protected final GestureConfig panTracker;
    protected LinearLayoutManager layoutManager;
    protected ViewerEventListener listener = null;
    protected GestureEvent gestureState = GestureEvent.NONE;
    /**
     * Holds a LinearLayoutManager constant, 1 for vertical and 0 for horizontal.
     */
    private int orientation = LinearLayoutManager.VERTICAL;
    /**
     * While above zero, notifyDataChanged only sets pendingInvalidate and invalidateView does
     * nothing; resetState and resetLock set it back to zero.
     */
    private int lockDepth = 0;
    private boolean pendingInvalidate = false;
    /**
     * Starts at -1, so the first onScrolled callback, which reads at least 0, always counts as a
     * range change.
     */
    private int lastFirstIndex = -1;
    private int lastLastIndex = -1;
    /**
     * Largest pointer count seen since the last down; a value of 2 marks a two-finger gesture for
     * the page-swipe checks.
     */
    private int maxPointerCount = 0;
    private boolean ignoreTouch = false;
    /**
     * Set when a down lands while the list is settling; until the next down, the touch and tap
     * handlers return true without acting.
     */
    private boolean touchBlocked = false;
    public InputSource toolType;
    public PointerButton pressedButton;
    private ScrollDirection scrollDirection = ScrollDirection.VERT;

    public TEzViewImage getCurrentImage()
    {
        if (this.adapter == null) {
            return null;
        }
        return this.adapter.getCurrentImage();
    }

    /**
     * Uses an instant scrollBy unless both the animation and smooth-scroll settings are on, in
     * which case it uses smoothScrollBy with a 1000 ms duration; any exception is swallowed.
     */
    private void scrollByOffset(int dx, int dy) {
        try {
            RecyclerView v = getRecyclerView();
            if (v == null) {
                return;
            }
            if (!MyApp.settings.isViewAnimated() || !MyApp.settings.isSmoothScroll()) {
                v.scrollBy(dx, dy);
            } else {
                v.smoothScrollBy(dx, dy, null, 1000);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves by the view width less the page margin, returning false without scrolling when the
     * list cannot move further that way.
     */
    private boolean scrollHorizontal(boolean forward) {
        try {
            RecyclerView v = getRecyclerView();
            if (v == null) {
                return false;
            }
            int w = toPixels((float) v.getWidth());
            // Reverse layout flips the sign first, then a backward move flips it again. For a
            // width of 900 after the margin, reverse forward gives -900 and reverse backward gives
            // 900.
            if (isHorzReverse()) {
                w = -w;
            }
            int i = 1;
            if (!forward) {
                w = -w;
                i = -1;
            }
            // The checked direction follows the same flips. Forward in normal order checks 1,
            // while backward in reverse order gives i = -1 and checks -(-1) = 1.
            if (!v.canScrollHorizontally(isHorzReverse() ? -i : i)) {
                return false;
            }
            scrollByOffset(w, 0);
            return true;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Returns false when the list is already at the edge in the requested direction, so the caller
     * can react to the end of the content.
     */
    public boolean scrollPage(boolean forward) {
        try {
            if (scrollDirection != ScrollDirection.VERT) {
                return scrollHorizontal(forward);
            }
            RecyclerView v = getRecyclerView();
            if (v == null) {
                return false;
            }
            // For a height of 1000 and a 10 percent margin this scrolls 900 pixels, or -900 going
            // backward.
            int h = toPixels((float) v.getHeight());
            int i = 1;
            if (!forward) {
                h = -h;
                i = -1;
            }
            if (!v.canScrollVertically(i)) {
                return false;
            }
            scrollByOffset(0, h);
            return true;
        } catch (Exception ignored) {
            return true;
        }
    }

    private int getMaxPointers() {
        return this.maxPointerCount;
    }

    /**
     * The adapter is dereferenced right away, so it must not be null; it is given the recycler
     * view before being attached to it.
     */
    public WebtoonViewController(Context context, WebtoonRecyclerView rv, ImagePageAdapter imageAdapter, ViewerEventListener callback) {
        this.panTracker = new GestureConfig(context);
        this.layoutManager = new Wrapper_LinearLayoutManager(context, this.orientation, false);
        this.listener = callback;

        this.adapter = imageAdapter;
        this.adapter.recyclerView = rv;
        this.recyclerView = rv;

        this.recyclerView.setHasFixedSize(false);
        this.recyclerView.setAdapter(imageAdapter);
        try {
            // Removes any view animation and the item animator, ignoring failures.
            rv.setAnimation(null);
            rv.setItemAnimator(null);
        } catch (Exception ignored) {
        }

        try {
            this.recyclerView.setOnListener(new WebtoonRecyclerView.GestureListener() {
                @Override
                public boolean onDown(MotionEvent ev) {
                    // Each down resets the per-gesture fields before the settling check below can
                    // clear them again.
                    gestureState = GestureEvent.DOWN;
                    maxPointerCount = 0;
                    downPoint.set(ev.getX(), ev.getY());
                    // Defaults are no tool and the left button; finger input keeps the left
                    // button.
                    toolType = InputSource.NONE;
                    pressedButton = PointerButton.LEFT;
                    try {
                        touchBlocked = false;
                        // A touch while the list is still settling only stops the scroll.
                        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                            touchBlocked = true;
                            maxPointerCount = 0;
                            toolType = InputSource.NONE;
                            pressedButton = PointerButton.NONE;
                            ToastHelper.dismiss();
                            recyclerView.cancelPendingInputEvents();
                            recyclerView.stopScroll();
                            return true;
                        }
                    } catch (Exception ignored) {
                    }
                    if (touchBlocked) {
                        return true;
                    }
                    // Only finger, mouse and stylus are mapped; any other tool type leaves
                    // toolType at NONE.
                    int toolType2 = ev.getToolType(0);
                    int buttons = ev.getButtonState();
                    if (toolType2 == MotionEvent.TOOL_TYPE_FINGER) {
                        toolType = InputSource.FINGER;
                    } else if (toolType2 == MotionEvent.TOOL_TYPE_MOUSE) {
                        toolType = InputSource.MOUSE;
                    } else if (toolType2 == MotionEvent.TOOL_TYPE_STYLUS) {
                        toolType = InputSource.STYLUS;
                    }
                    // For a non-finger tool, the first pressed button in the order primary,
                    // secondary, tertiary wins, so primary plus secondary gives LEFT. With no
                    // button pressed it falls back to LEFT.
                    if (toolType != InputSource.FINGER) {
                        if ((buttons & MotionEvent.BUTTON_PRIMARY) != 0) {
                            pressedButton = PointerButton.LEFT;
                        } else if ((buttons & MotionEvent.BUTTON_SECONDARY) != 0) {
                            pressedButton = PointerButton.RIGHT;
                        } else if ((buttons & MotionEvent.BUTTON_TERTIARY) != 0) {
                            pressedButton = PointerButton.MIDDLE;
                        } else {
                            pressedButton = PointerButton.LEFT;
                        }
                    }
                    return super.onDown(ev);
                }

                @Override
                public boolean onTouch(MotionEvent ev) {
                    if (ev == null) {
                        return false;
                    }
                    if (touchBlocked) {
                        return true;
                    }
                    if (listener != null) {
                        listener.onGestureTouch(owner, ev);
                    }
                    // Raw action codes: 0 is ACTION_DOWN, 2 is ACTION_MOVE and 1 is ACTION_UP.
                    switch (ev.getActionMasked()) {
                        case 0:
                            maxPointerCount = 0;
                            downPoint.set(ev.getX(), ev.getY());
                            gestureState = GestureEvent.DOWN;
                            break;
                        case 2:
                            trackPointerCount(ev);
                            break;
                        case 1:
                            upPoint.set(ev.getX(), ev.getY());
                            // Feeds the gesture's start and end points to panTracker before its
                            // axis is checked below.
                            panTracker.track(upPoint, downPoint);
                            // The page-swipe path only runs for a gesture that reached exactly two
                            // pointers.
                            if (maxPointerCount == 2 && ev.getAction() == MotionEvent.ACTION_UP) {
                                try {
                                    // If the view consumes the tap, no page change happens.
                                    if (recyclerView.handleTap()) {
                                        return true;
                                    }
                                } catch (Exception ignored) {
                                }
                                if (panTracker.isAxis(Axis.VERT)) {
                                    // Lifting at or above the down point means next. With a down y
                                    // of 500, a lift at 300 gives 200, which is not below 0, so
                                    // next (current + 1); a lift at 700 gives -200, so previous.
                                    boolean isNext = !((downPoint.y - ev.getY(0)) < 0.0f);
                                    int currentPos = owner.getFirstVisiblePosition();
                                    int totalItems = owner.getItemCount();
                                    int targetPos = isNext ? currentPos + 1 : currentPos - 1;
                                    // The event is consumed only when the target is inside 0 to
                                    // count - 1 and the listener accepts it; otherwise it falls
                                    // through to the default handling.
                                    if (targetPos >= 0 && targetPos < totalItems && listener != null &&
                                            listener.onPageSelected(owner, targetPos)) {
                                        return true;
                                    }
                                }
                            }
                            break;
                    }
                    return super.onTouch(ev);
                }

                @Override
                public boolean onLongPress(MotionEvent ev) {
                    gestureState = GestureEvent.LONG_PRESS;
                    // The generic onTap callback gets the first chance, then the dedicated
                    // long-press callback, then the default.
                    if (listener != null && listener.onTap(ev, toolType, pressedButton, TouchGesture.LONG_PRESS, false)) {
                        return true;
                    }
                    if (listener != null && listener.onLongPressEvent(owner, ev)) {
                        return true;
                    }
                    return super.onLongPress(ev);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent ev) {
                    gestureState = GestureEvent.SINGLE_TAP_CONFIRMED;
                    if (touchBlocked) {
                        return true;
                    }
                    recyclerView.handleTap();
                    // The order is listener onTap, then the view's handleTap result, then
                    // onSingleTap, then the default handler.
                    if (listener != null && listener.onTap(ev, toolType, pressedButton, TouchGesture.SINGLE_TAP, false)) {
                        return true;
                    }
                    if (recyclerView.handleTap()) {
                        return true;
                    }
                    if (listener != null) {
                        if (listener.onSingleTap(owner, ev)) {
                            return true;
                        }
                    }
                    return super.onSingleTapConfirmed(ev);
                }

                @Override
                public boolean onScroll(MotionEvent down, MotionEvent ev, float distX, float distY) {
                    trackPointerCount(ev);
                    gestureState = GestureEvent.SCROLL;
                    // Reports the scroll as handled only once two or more pointers have been seen
                    // in this gesture.
                    return getMaxPointers() >= 2;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent ev) {
                    if (touchBlocked) {
                        return true;
                    }
                    if (recyclerView.handleTap()) {
                        return true;
                    }
                    gestureState = GestureEvent.SINGLE_TAP_UP;
                    // Gestures that did not reach exactly two pointers go to the default tap
                    // handling.
                    if (getMaxPointers() != 2) {
                        return super.onSingleTapUp(ev);
                    }
                    // Uses the same direction rule as the lift in onTouch, but the listener's
                    // answer is ignored and the tap is always consumed.
                    if (maxPointerCount == 2 && ev.getAction() == MotionEvent.ACTION_UP && panTracker.isAxis(Axis.VERT)) {
                        boolean isNext = !((downPoint.y - ev.getY(0)) < 0.0f);
                        int currentPos = owner.getFirstVisiblePosition();
                        int totalItems = owner.getItemCount();
                        int targetPos = isNext ? currentPos + 1 : currentPos - 1;
                        if (targetPos >= 0 && targetPos < totalItems && listener != null) {
                            listener.onPageSelected(owner, targetPos);
                        }
                    }
                    return true;
                }

                @Override
                public void onScrollChanged(int dx, int dy) {
                    if (listener != null) {
                        listener.onScrolled(dx, dy);
                    }
                }
            });
            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Set by every scroll step, so the first idle state after real movement is
                // skipped. An idle that follows no movement, such as a drag against either end, is
                // the one that reports onScrollEnd.
                private boolean skipNextIdle = false;

                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    // A disabled view is ignored, and in that case the idle flag is not set
                    // either.
                    if (rv == null || !rv.isEnabled()) return;
                    skipNextIdle = true;
                    super.onScrolled(rv, dx, dy);
                    int first = 0, last = 0;
                    try {
                        first = owner.getFirstVisibleIndex();
                        last = owner.getLastVisibleIndex();
                    } catch (Exception ignored) {
                    }
                    // The listener is told only when the first or last visible index has changed,
                    // not on every pixel.
                    if (lastFirstIndex == first && lastLastIndex == last) return;
                    lastFirstIndex = first;
                    lastLastIndex = last;
                    if (listener != null) {
                        listener.shouldIntercept(owner);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView rv, int state) {
                    if (rv == null || !rv.isEnabled()) return;
                    super.onScrollStateChanged(rv, state);
                    if (state != RecyclerView.SCROLL_STATE_IDLE) return;
                    if (skipNextIdle) {
                        skipNextIdle = false;
                        return;
                    }
                    int currentPos = owner.getFirstVisiblePosition();
                    // Fires at index 0 or below, or at the last index; isEnd is true only for the
                    // last. With one item, position 0 meets both tests and isEnd is true; with no
                    // items, count - 1 is -1, so position 0 gives isEnd false.
                    if (currentPos <= 0 || currentPos >= owner.getItemCount() - 1) {
                        boolean isEnd = currentPos == owner.getItemCount() - 1;
                        if (listener != null) {
                            listener.onScrollEnd(owner, isEnd);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
        resetState();
        setScrollDirection(scrollDirection);
    }

    /**
     * Keeps the largest pointer count reached, so lifting fingers one by one does not lower it.
     */
    private void trackPointerCount(MotionEvent ev) {
        if (this.maxPointerCount < ev.getPointerCount()) {
            this.maxPointerCount = ev.getPointerCount();
        }
    }

    /**
     * While locked, the change is only marked pending instead of refreshing the adapter.
     */
    public void notifyDataChanged() {
        if (this.adapter == null) {
            return;
        }
        try {
            if (this.lockDepth > 0) {
                this.pendingInvalidate = true;
            } else {
                this.adapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    public void invalidateView() {
        if (this.lockDepth != 0 || getRecyclerView() == null) {
            return;
        }
        try {
            getRecyclerView().invalidate();
        } catch (Exception ignored) {
        }
    }

    public boolean isHorzReverse() {
        return scrollDirection == ScrollDirection.HORZ_REVERSE;
    }

    public void setCurrentTitle(String title) {
        if (this.adapter == null) {
            return;
        }
        this.adapter.setTitle(title);
    }

    public void setBottomText(String text) {
        if (this.adapter == null) {
            return;
        }
        this.adapter.setBottomText(text);
    }

    public void setLoadingVisible(boolean visible) {
        if (this.adapter != null) {
            this.adapter.setFitWidth(visible);
        }
    }

    /**
     * Zeroes the lock, clears the remembered visible range so the next scroll reports again, then
     * resets the view and the adapter; failures are swallowed.
     */
    public void resetState() {
        try {
            this.lockDepth = 0;
            this.lastFirstIndex = -1;
            this.lastLastIndex = -1;
            if (this.recyclerView != null) {
                this.recyclerView.resetState();
            }
            if (getAdapter() != null) {
                getAdapter().resetState();
            }
        } catch (Exception ignored) {
        }
    }

    public void setIgnoreTouch(boolean ignore) {
        this.ignoreTouch = ignore;
    }

    /**
     * Stops any scroll in progress before the adapter's data changes.
     */
    public void setItems(List list, boolean clearItems) {
        if (this.adapter == null) {
            return;
        }
        try {
            stopScrolling();
            this.adapter.setItems(list, clearItems);
        } catch (Exception ignored) {
        }
    }

    public void setScrollDirection(ScrollDirection direction) {
        this.scrollDirection = direction;
        // Maps VERT to 1 (vertical) and both horizontal modes to 0. Clearing layoutManager makes
        // applyOrientation build a fresh one rather than reuse the current one.
        this.orientation = (direction == ScrollDirection.VERT) ? 1 : 0;
        this.layoutManager = null;
        this.adapter.setViewMode(direction);
        applyOrientation(this.orientation);
    }

    public void applyOrientation(int orientation) {
        if (this.recyclerView == null) {
            return;
        }
        // Reads the first visible index before the layout manager is replaced, then scrolls back
        // to its adapter position so the same item stays in view.
        int currentIndex = getFirstVisibleIndex();
        if (this.layoutManager == null) {
            this.layoutManager = new Wrapper_LinearLayoutManager(this.recyclerView.getContext());
        }
        this.orientation = orientation;
        this.layoutManager.setOrientation(this.orientation);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.scrollToPosition(getPositionForIndex(currentIndex));
    }

    public void stopScrolling() {
        if (this.recyclerView == null) {
            return;
        }
        try {
            this.recyclerView.stopScroll();
            this.recyclerView.stopNestedScroll();
        } catch (Exception ignored) {
        }
    }

    /**
     * Subtracts the page-move margin from a view size. With size 1000, a 10 percent margin gives
     * (100 - 10) * 1000 / 100 = 900, and a 50-pixel margin gives 950. A negative margin counts as
     * 0, and a margin larger than the size, such as 120 percent (-200), gives 0.
     */
    public int toPixels(float size) {
        float converted;
        int offset = MyApp.settings.getPageMoveMargin();
        if (offset < 0) {
            offset = 0;
        }
        if (MyApp.settings.getPageMoveMarginType() == EzViewOptions.SizeUnit.PERCENT) {
            converted = (((float) 100) - ((float) offset)) * size * 1.0f;
            size = (converted / ((float) 100));
        } else {
            converted = size - ((float) offset);
            size = converted;
        }
        return (int) size < 0 ? 0 : (int) size;
    }

    public void scrollToItem(int itemIndex) {
        scrollToItem(itemIndex, false);
    }

    /**
     * Checks the item index against the item count, maps it through getPositionForIndex, and
     * leaves the scroll to scrollToPosition; errors are swallowed.
     */
    public void scrollToItem(int itemIndex, boolean smooth) {
        int position;
        try {
            if (adapter == null || itemIndex < 0 || itemIndex >= getItemCount()) return;
            position = getPositionForIndex(itemIndex);
            scrollToPosition(position, smooth);
        } catch (Exception ignored) {

        }
    }

    public void scrollToPosition(int position, boolean smooth) {
        LinearLayoutManager lm;
        try {
            if (adapter == null || position < 0 || position >= getItemCount()) return;
            // Always jumps first; when smooth is set, a smooth scroll to the same position follows
            // from there.
            getRecyclerView().scrollToPosition(position);
            if (!smooth) {
                return;
            }
            lm = (LinearLayoutManager) getRecyclerView().getLayoutManager();
            if (lm == null) {
                return;
            }
            RecyclerView.SmoothScroller s = new LinearSmoothScroller(getRecyclerView().getContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    // -1 is LinearSmoothScroller.SNAP_TO_START, so the target's top lines up with
                    // the top of the list; horizontal snapping keeps the default.
                    return -1;
                }
            };
            s.setTargetPosition(position);
            lm.startSmoothScroll(s);
        } catch (Exception ignored) {

        }
    }

    /**
     * Unlike resetState, this also stops scrolling and empties the adapter.
     */
    public void resetLock() {
        lockDepth = 0;
        if (adapter == null) return;
        stopScrolling();
        adapter.clearItems();
    }

    public ImagePageAdapter getAdapter() {
        return adapter;
    }

    public String getHeaderText() {
        if (adapter == null) return "";
        return adapter.getCurrentFilePath();
    }

    public String getFooterText() {
        if (adapter == null) return "";
        return adapter.getLastFilePath();
    }

    public String getSubtitle() {
        return (adapter == null) ? "" : adapter.getSubtitle();
    }

    public boolean isAtEnd() {
        return (adapter != null) && adapter.isFitWidth();
    }

    public ScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    public WebtoonRecyclerView getRecyclerView() {
        return recyclerView;
    }

    public int getFirstVisiblePosition() {
        return adapter == null ? 0 : adapter.getFirstVisiblePosition();
    }

    /**
     * Maps an item index through the adapter's wrapPosition, and returns 0 without an adapter.
     */
    public int getPositionForIndex(int index) {
        return adapter == null ? 0 : adapter.wrapPosition(index);
    }

    public int getItemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * Same value as getFirstVisiblePosition, but any exception gives 0.
     */
    public int getFirstVisibleIndex() {
        try {
            return adapter == null ? 0 : adapter.getFirstVisiblePosition();
        } catch (Exception ignored) {
            return 0;
        }
    }

    public int getLastVisibleIndex() {
        try {
            return adapter == null ? 0 : adapter.getLastVisiblePosition();
        } catch (Exception ignored) {
            return 0;
        }
    }

    public void refresh() {
        if (adapter == null) {
            return;
        }
        try {
            invalidateView();
        } catch (Exception ignored) {
        }
    }

    /**
     * These short methods call the adapter directly; the constructor already dereferences the
     * adapter, which is final, so it is set here.
     */
    public void clearItems() {
        adapter.clearItems();
    }

    public void resetScroll() {
        resetState();
    }

    public void stop() {
        stopScrolling();
    }

    public void setTitle(String title) {
        adapter.setTitle(title);
    }

    public int getImageCount() {
        return getItemCount();
    }

    public void scrollToItemOf(int itemIndex, boolean smooth) {
        scrollToItem(itemIndex, smooth);
    }

    public void reloadItems() {
        adapter.refreshList();
    }

    public void refreshLayout() {
        refresh();
    }

    public String getFirstFilePath() {
        return adapter.getFirstFilePath();
    }

    public String getLastFilePath() {
        return adapter.getLastFilePath();
    }

    public void setFileName(String name) {
        setCurrentTitle(name);
    }

    public void clear() {
        adapter.clearItems();
    }

    public void reset() {
        resetState();
    }

    /** Stops scrolling and the page downloads, dropping the ones still queued. */
    public void release() {
        stopScrolling();
        adapter.stopDownload();
        adapter.clearPending();
    }

    /** The list's scroll offset when the viewer last left it; kept across controllers. */
    public static int scrollOffset = 0;

    /** False while the list is being refilled. */
    private boolean ready = true;

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
