package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.imageview.ImageViewBase;
import layout.LayoutMode;
import com.alvario.easyview.ezview.FingerCount;
import com.alvario.easyview.ezview.GestureResult;
import com.alvario.easyview.ezview.GestureState;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.ScrollMode;
import app.viewer.option.TouchAction;
import render.TextLayout;
import app.config.AppUtils;

public class TEzViewText extends BaseEzView {

  public int cursorRow;

  public boolean vertical;

  public boolean autoScrolling2;

  public LayoutMode writingMode;

  private int charWidth;

  private int charHeight;

  private int lineHeight;

  private int gridLineWidth;

  private float baselinePx;

  private float ascentPx;

  private float bottomPx;

  private Bitmap backBuffer;

  private String bookmark;

  private boolean cursorVisible;

  private String highlightText;

  private int currentPage2;

  private int currentLine;

  private int pendingPage2;

  private boolean autoScroll;

  private volatile boolean autoScroll2;

  private boolean autoSize;

  private int arrangeMode;

  private boolean fitToWidth;

  private final int maxFlingDistance;

  private boolean animating2;

  private TextLayout textLayout;

  private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDown(MotionEvent event) {
      try {
        activeControl = lastControl = GestureState.DOWN;

        resetScrollState(); // stop current scrolling
        touchHandled = false;

        lastDownPoint.set(event.getX(), event.getY()); // keep down point for long-press

        eventDown.set(event.getX(), event.getY());
        eventLast.set(event.getX(), event.getY());

        tapTracker.track(eventLast, lastDownPoint);

        super.onDown(event);
        // Returning true from onDown is required for GestureDetector to deliver the scroll, fling
        // and tap callbacks that follow.
        return true;
      }
      catch (Exception e) {return false;}
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

      activeControl = GestureState.FLING;
      setRenderState(ImageViewBase.ScrollState.DRAG);
      setState(ImageViewBase.ScrollState.DRAG);

      if (getScrollTask(TEzViewText.this) != null)
        getScrollTask(TEzViewText.this).flinging = false;

      setFingerCount(e2);
      // Only one-finger flings scroll text.
      if (getFingerCount() != 1)
        return false;

      // check bright control
      int ctlSize = getBrightControlSize();
      // Flings that end inside the brightness strip at the left edge are left to the brightness
      // control.
      if (ctlSize > 0 && MyApp.settings.useBrightControl())
        if (e2.getX() <= ctlSize)
        {
          activeControl = GestureState.BRIGHT_CONTROL;
          return false;
        }

      if (getTextLayout(TEzViewText.this, true) != ScrollMode.SCROLL)
        return false;

      if (isAutoScrolling())
        return false;

      // ignore fling if there is a single page only, or it is the first or last page
      boolean fling = true;
      if (isEpubWithImages() || getPageMax() <= 1)
        fling = false;

      if (fling) {
        float diffX = e2.getX() - e1.getX();
        float diffY = e2.getY() - e1.getY();
        // In VERT_RTL the X difference is negated, so a leftward swipe counts as moving toward the
        // start.
        int inc = vertical ? (writingMode == LayoutMode.VERT_RTL ? -1 : 1) : 1;

        if (vertical) { // vertical writing
          // A fling is allowed only when there is room in the swipe's direction. With 100 rows and
          // 20 lines per page, a forward fling needs a row below 80.
          if (diffX * inc > 0)
            fling = getRow() != 0;
          else
            fling = getRow() < getCount() - getPageLine();
        }
        else { // horizontal writing
          if (diffY > 0) // swipe downward
            fling = getRow() != 0;
          else // swipe upward
            fling = getRow() < getCount() - getPageLine();
        }
      }

      // When no fling is possible, the gesture is handed to handleGesture as a swipe, and no
      // scroll task is started.
      if (!fling) {
        // treat this fling as a swipe
        setState(ImageViewBase.ScrollState.FLING);
        setRenderState(ImageViewBase.ScrollState.FLING);

        lastControl = GestureState.FLING;
        cancelAutoScroll();
        resetTouch();
        touchHandled = true;
        lastControl = GestureState.NONE;
        activeControl = GestureState.SWIPE;
        setRenderState(ImageViewBase.ScrollState.NONE);

        handleGesture(TEzViewText.this, e2);
        return true;
      } else if (Math.abs(velocityX) >= Math.abs(velocityY) * 2 && writingMode == LayoutMode.HORZ)
        return false;

      setState(ImageViewBase.ScrollState.FLING);
      setRenderState(ImageViewBase.ScrollState.FLING);

      lastControl = GestureState.FLING;
      cancelAutoScroll();
      resetTouch();
      touchHandled = true;
      lastControl = GestureState.FLING;

      // The fling task is created on first use and kept for later flings.
      if (getScrollTask(TEzViewText.this) == null)
        setPendingTask(TEzViewText.this, new BlockListener());

      getScrollTask(TEzViewText.this).startFling((int)velocityX, (int)velocityY);

      postAnimation(getScrollTask(TEzViewText.this));
      postInvalidateOnAnimation();
      return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
      try {
        if (lastControl == GestureState.SCROLL || lastControl == GestureState.FLING)
          return;

        activeControl = GestureState.LONG_PRESS;

        setFingerCount(event);
        if (getFingerCount() != 1)
          return;

        setPrefixText("");
        setSuffixText("");

        if (dragMode != ImageViewBase.DragMode.NONE)
          return;

        if (viewListener != null)
          if (isTouchOnText(event)) {
            String uid = getFilePath(true);
            // The text long-press callback runs only when there is a non-empty file path to pass
            // with it.
            if (!uid.isEmpty()) {
              lastControl = GestureState.NONE;
              dragLocked = false;
              touchHandled = true;
              resetTouch();
              viewListener.onTextLongPress(event, uid);
              return;
            }
          }

        if (viewListener != null && !isClickAndDrag()) {
          if (handleKeymap(event, getMouse().position, getMouse().button, FingerCount.LONG_PRESS, false)) {
            lastControl = GestureState.NONE;
            return;
          } else {
            GestureResult cmd = getGestureCommand(FingerCount.LONG_PRESS, event); // run the defined action (if any)
            if (cmd != GestureResult.NONE) {
              lastControl = GestureState.NONE;
              dragLocked = false;
              resetTouch();
              touchHandled = true;

              z(cmd);

              if (viewListener.onCommand(event, cmd)) {
                touchHandled = true;
                resetTouch();
              } else
                longPressTime = 0L;

              if (longPressTime > 0) {
                resetTouch();
                startLongPressTimer(); // set long-press timer
              }

              return;
            }
          }
        }

        if (viewListener != null && !isClickAndDrag() && viewListener.onLongPress(event)) {
          lastControl = GestureState.NONE;
          dragLocked = false;
          touchHandled = true;
          resetTouch();
          return;
        }

        super.onLongPress(event);
      } catch (Exception e) {
        return;
      }
    }

    // page commands repeat while the finger stays down
    private void z(GestureResult cmd) {
      if (cmd == GestureResult.PAGE_NEXT || cmd == GestureResult.PAGE_PREV) {
        // The timestamp marks the start of repetition; a nonzero value is what makes onLongPress
        // start the repeat timer.
        longPressTime = System.currentTimeMillis();
        tapAction = cmd;
      } else {
        longPressTime = 0L;
        tapAction = GestureResult.NONE;
      }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float scrollX, float scrollY) {
      try {
        setFingerCount(e2);

        // check if the touch-swipe action is enabled
        TouchAction cmd = getTouchSwipeMode();
        if (cmd != TouchAction.NONE)
          {
            // check bright control
            int ctlSize = getBrightControlSize();
            if (ctlSize > 0 && e2.getPointerCount() == 1)
              if (e1.getX() <= ctlSize) {
                resetTouch();
                lastControl = GestureState.BRIGHT_CONTROL;

                int val = handleBrightSwipe(cmd, e2, scrollX, scrollY);
                if (val != 0) {
                  // The value -99999 skips the TTS and auto-scroll adjustments, but the event is
                  // still consumed.
                  if (val != -99999)
                    if (cmd == TouchAction.TTS) {
                      if (handleTtsSwipe(val)) {
                        activeControl = GestureState.BRIGHT_CONTROL;
                      }
                    } else if (cmd == TouchAction.AUTO_SCROLL) {
                      if (changeAutoScrollSpeed(val))
                        activeControl = GestureState.BRIGHT_CONTROL;
                    }
                  return true;
                }
              }
          }

        activeControl = GestureState.SCROLL;

        // two or more fingers
        if (e2.getPointerCount() >= 2) {
          lastControl = GestureState.SWIPE;
          return handleTouchMove(TEzViewText.this, e2);
        }

          if (isClickAndDrag()) // click-and-drag is enabled
            return true;

        if (lastControl == GestureState.FLING) // currently scrolling
          return false;

        if (getRenderState() == ImageViewBase.ScrollState.FLING) {
          setRenderState(ImageViewBase.ScrollState.NONE);
          return true;
        }

        // ignore if not scroll layout
        if (getTextLayout(TEzViewText.this, true) != ScrollMode.SCROLL)
          return false;

        double angle = AppUtils.absoluteAngleDegrees(scrollX, scrollY);
        PageTurnMethod m = PageTurnMethod.NONE;

        // Angles from 30 through 30.1 match neither branch, so such a scroll stays NONE and is not
        // consumed.
        if (angle <= 30)
          m = PageTurnMethod.DRAG_HORZ;

        if (angle > 30.1f)
          m = PageTurnMethod.DRAG_VERT;

        if (m == PageTurnMethod.NONE)
          return false;
        else if (m == PageTurnMethod.DRAG_HORZ) {
          if (!vertical)
            return false;
        } else { // DRAG_VERT
          if (vertical)
            return false;
          // Vertical drags are folded into scrollX so that the code below handles a single axis.
          scrollX = scrollY;
        }

        if (lastControl != GestureState.SCROLL) {
          if (lastControl == GestureState.FLING) {
            resetTouch();
            return true;
          }

          lastControl = GestureState.SCROLL;
        }
        else
          lastControl = GestureState.SCROLL;

        if (vertical && writingMode == LayoutMode.VERT_RTL)
          scrollX *= -1; // change the scroll direction

        if (isEpubWithImages())
          return false;

        // The cast drops fractions of a pixel. A move below one pixel gives 0, skips scrollText,
        // and is still reported as handled.
        int diff = (int) scrollX;
        if (diff != 0 && !scrollText(diff))
          return false;

        lastControl = GestureState.SCROLL;
        updateScroll();
        return true;
      } catch (Exception e) {
        return false;
      }
    }

    // NOTE: onSingleTapConfirmed() is called after onSingleTapUp()
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
      try {
        // A tap that ends a scroll or fling is swallowed so it does not also trigger a tap action.
        if (lastControl == GestureState.SCROLL || lastControl == GestureState.FLING)
          return true;

        activeControl = GestureState.SINGLE_TAP_CONFIRMED;

        setFingerCount(event);
        if (getFingerCount() != 1)
          return true;

        if (isClickAndDrag())
          return true;

        return super.onSingleTapConfirmed(event);
      } catch (Exception e) {
        return false;
      }
    }

    // NOTE: onSingleTapUp() is called before onSingleTapConfirmed()
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
      try {
        // As in onSingleTapConfirmed, a tap that ends a scroll or fling is consumed without
        // acting.
        if (lastControl == GestureState.SCROLL || lastControl == GestureState.FLING)
          return true;

        activeControl = GestureState.SINGLE_TAP_UP;

        setFingerCount(event);
        if (getFingerCount() != 1)
          return true;

        if (isClickAndDrag())
          return true;

        if (isRendering(TEzViewText.this))
          if (handleRenderTap(event, false))
            return true;

        if (event.getPointerCount() == 1) {
          tapTracker.track(eventLast, lastDownPoint);

          if (!isClickAndDrag()) {
            if (viewListener != null
                    && handleKeymap(event, getMouse().position, getMouse().button, FingerCount.SINGLE_TAP, false)) {
              lastControl = GestureState.NONE;
              return true;
            }

            if (!isClickAndDrag() && handleTouchEvent(TEzViewText.this, event)) {
              lastControl = GestureState.NONE;
              dragLocked = false;
              resetTouch();
              touchHandled = true;
              return true;
            }
          }
        }

        return super.onSingleTapUp(event);
      } catch (Exception e) {
        return false;
      }
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) { return true; }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
      return true;
    }
  }

  private class BlockListener implements Runnable {
    final ImageViewBase.FlingScroller scroller = new ImageViewBase.FlingScroller(getContext());
    /**
     * This starting value is replaced by 0 in startFling before any frame runs.
     */
    int currentOffset = cursorRow;
    boolean flinging = false;
    boolean firstFrame = true;
    int lastDelta = 9999999;
    int frameCount = 0;
    int direction = 0;
    boolean running = false;

    private boolean cancelFling() {
      try {
        // stop any scroll in progress
        if (getScrollListener(TEzViewText.this) != null) {
          // Errors from stopFling are ignored so the listener is still cleared.
          try { getScrollListener(TEzViewText.this).stopFling(); } catch (Exception e) {}
          setListener(TEzViewText.this, null);
        }
        setListener(TEzViewText.this, null);

        if (scroller != null) {
          boolean wasFinished = scroller.isFinished();
          flinging = false;
          setState(ImageViewBase.ScrollState.NONE);
          if (!wasFinished)
            scroller.forceFinished(true);

          // True is returned only when a running fling was interrupted. Marking the control as
          // FLING then makes the next tap or scroll be ignored.
          if (!wasFinished) {
            activeControl = lastControl = GestureState.FLING;
            resetTouch();
            autoScrolling2 = false;
            return true;
          }

          activeControl = lastControl = GestureState.NONE;
        }

        autoScrolling2 = false;
      } catch (Exception e) {}

      return false;
    }

    public boolean stopAndFinish() {
      return stopFling(true);
    }

    public boolean stopFling(boolean doRender) {
      try {
      // stop any scroll in progress
      if (cancelFling()) {
        if (doRender)
          refreshText(TEzViewText.this);

        return true;
      }

        autoScrolling2 = false;
      } catch (Exception e) {}

      return false;
    }

    public void startFling(int velocityX, int velocityY) {
      try {
      setState(ImageViewBase.ScrollState.FLING);
      flinging = true;
      firstFrame = true;

      lastDelta = 9999999;
      frameCount = 0;
      // The offset restarts at 0 so the scroller reports only distance moved since the fling
      // began, not an absolute row.
      currentOffset = 0;
      direction = 0;

      int scrollableLength = getTextHeight() * getPageLine();

      // Fling bounds are 15 pages each way from the start; with a text height of 40 and 20 lines
      // per page, that is 800 per page and a range of -12000 to 12000.
      int min = -scrollableLength * 15;
      int max = scrollableLength * 15;

      // start at currentOffset to ignore the effect of current cursorRow
      scroller.fling(currentOffset, currentOffset, velocityX, velocityY, min, max, min, max);
      } catch (Exception e) {}
    }

    public boolean isFlingDone() {
      return (scroller == null || scroller.isFinished() || getScrollTask(TEzViewText.this) == null);
    }

    @Override
    public void run() {
      // This guard stops a nested or repeated call from running while a frame is still in
      // progress; the finally block always clears it.
      if (running)
        return;

      try {
        running = true;

        if (!flinging || scroller == null
                    || getScrollTask(TEzViewText.this) == null
                    || isFlingDone()) {
          scrolling = false;
          stopAndFinish();
          finishScroll();
          return;
        }

        if (scroller.computeScrollOffset()) {
          scrolling = true;
          frameCount++;

          int currX = scroller.getCurrX();
          int currY = scroller.getCurrY();
          // Each frame uses the movement since the previous frame. Horizontal writing uses the
          // negated Y step, so a Y step of -12 scrolls by 12. Vertical writing uses the X step,
          // negated unless the mode is VERT_RTL.
          int dx = currX - currentOffset;
          int dy = currY - currentOffset;

          currentOffset = currY;
          int diff = -dy;

          if (vertical) {
            currentOffset = currX;
            diff = dx;

            if (writingMode != LayoutMode.VERT_RTL)
              diff = -dx;
          }

          // The scroller may not have moved on the first frame, so a zero step there does not end
          // the fling; on later frames it does.
          if (!firstFrame) {
            if (diff == 0) { // no more movement
              flinging = false;
              stopAndFinish();
              finishScroll();
              return;
            }
          }
          else
            firstFrame = false;

          if (diff != 0) {
            if (direction == 0)
              direction = (diff < 0) ? -1 : 1;

            lastDelta = diff; // distance for one redraw
          }

          if (diff != 0)
            if (!scrollText(diff)) {
              flinging = false;
              stopAndFinish();
              finishScroll();
              return;
            }

          // continue scrolling
          TEzViewText.this.postAnimation(this);
        }
        else {
          // exit when the finish position was reached
          flinging = false;
          stopAndFinish();
          finishScroll();
        }
      }
      catch (Exception e) {}
      finally {
        running = false;
      }
    }
  }

  private class AutoScrollTask implements Runnable {
    boolean firstFrame;
    boolean flinging = false;
    /**
     * startScroll resets this to 0, so the cursorRow value is used only if run is called without
     * it.
     */
    int offset = cursorRow;
    int maxDistance = 9999999;
    int lastDelta = 0;
    int frameCount = 0;
    boolean running = false;
    boolean stopped;

    AutoScrollTask() {
      firstFrame = true;
      stopped = false;
    }

    private void rerun() {
      run();
    }

    public boolean stopScroll() {
      try {
        boolean wasStopped = stopped;
        flinging = false;
        stopped = true;
        setState(ImageViewBase.ScrollState.NONE);

        // Only the first stop redraws the text and returns true; further calls return false.
        if (!wasStopped) {
          refreshText(TEzViewText.this);
          return true;
        }else
          autoScrolling2 = false;
      } catch (Exception e) {}

      return false;
    }

    public void startScroll(int velocityX, int velocityY) {
      try {
        setState(ImageViewBase.ScrollState.FLING);
        flinging = true;
        firstFrame = true;

        maxDistance = 9999999;
        lastDelta = 0;
        offset = 0;
        frameCount = 0;
        stopped = false;
      } catch (Exception e) {}
    }

    public boolean isScrollDone() {
      return (stopped || getAutoScrollTask(TEzViewText.this) == null);
    }

    @Override
    public void run() {
      if (running)
        return;

      try {
        running = true;

        if (!flinging || getAutoScrollTask(TEzViewText.this) == null
                || isScrollDone()) {
          scrolling = false;
          stopScroll();
          finishScroll();
          return;
        }

        scrolling = true;

        if (!firstFrame) {
          flinging = false;
          stopScroll();
          finishScroll();
          return;
        }

        if (!isArrangeReady(TEzViewText.this)) {
          flinging = false;
          stopScroll();
          finishScroll();
          return;
        }

        int charNum = (int) (viewHeight - getPaddingTop() - getPaddingBottom() - getMarginTop() - getMarginBottom()) / getRowIndex(TEzViewText.this);

        int top = scrollTop;

        // While the selection is locked, the task retries on the next animation frame instead of
        // waiting the full delay.
        if (isSelectionLocked(TEzViewText.this))
        {
          postAnimation(this);
          return;
        }

        AutoScrollTask self = this;
        // Auto-scroll steps repeat through the root handler every autoScrollDelay milliseconds,
        // until stopScroll or a failed check ends them.
        getRootHandler().postDelayed(() -> self.rerun(), autoScrollDelay);
      }
      catch (Exception e) {}
      finally {
        running = false;
      }
    }
  }

}
