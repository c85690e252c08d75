/*
 * Turns taps, mouse buttons and keys on an image view into page turns that it reports to a
 * ReaderCallback. The touch listener handles the raw down and up events, and the double-tap
 * listener sends both single and double taps into handleTouch. handleTouch first checks the mouse
 * or key bindings, then applies the page-turn method from the settings, testing the tap against
 * edge zones of the measured size. The doubleTapped flag is shared between these paths:
 * ACTION_DOWN clears it and every tap path sets it, so ACTION_UP dismisses a dialog only while no
 * tap handler has claimed the gesture. The view also works out the applied split mode from the
 * file's bookmark and the screen shape, and it groups refreshes with a beginUpdate/endUpdate
 * counter.
 */
package com.alvario.easyview.ezview;

import app.viewer.option.PointerButton;

import app.config.GestureConfig;
import app.config.InputSource;
import app.config.TouchEdges;
import app.image.BitmapUtils;
import app.reader.settings.PageType;
import app.viewer.option.TouchGesture;
import app.viewer.option.ActionCommand;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.ReaderCallback;
import app.viewer.option.TouchAction2;
import app.viewer.option.ViewLayout;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alvario.easyview.MyApp;

import download.ThreadUtil;

/**
 * 단순 이미지 표시 EzView 클래스입니다.
 * 탭 입력을 설정에 따라 페이지 이동으로 처리합니다.
 */
public class TEzViewSimpleImage extends BaseEzView {
    protected final PointF downPoint = new PointF(0, 0);
    protected final PointF upPoint = new PointF(0, 0);
    protected final PointF prevDownPoint = new PointF(-1, -1);
    protected final PointF prevUpPoint = new PointF(-1, -1);
    private final boolean locked = false;
    /**
     * Fixed at TEXT; getViewType returns it, and resolveTouch uses it to look up the per-zone
     * touch settings.
     */
    protected final PageType viewType = PageType.TEXT;
    protected final TEzViewSimpleImage selfView = this;
    protected final GestureConfig gestureConfig = new GestureConfig(getContext());
    public String fileName2 = "";
    public boolean loaded = false;
    protected float downX = -1, downY = -1;
    protected float anchorRatio = 0.5f;
    protected float clientWidth2 = 0.0f;
    protected float clientHeight2 = 0.0f;
    protected float viewMaxWidth2 = 0.0f;
    protected float viewMaxHeight2 = 0.0f;
    protected ReaderCallback listener = null;
    /**
     * Owned by this view; holds both the requested split mode and the applied split mode that
     * computeSplitMode writes.
     */
    private final EzViewOptions option = new EzViewOptions();
    /**
     * True once a tap handler has dealt with the current gesture; cleared on each ACTION_DOWN.
     */
    private boolean doubleTapped = false;

    public TEzViewSimpleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Wired in the constructor, so touch handling is live as soon as the view exists.
        setupListeners();
    }

    /**
     * 마우스·키 입력을 설정된 탭 동작으로 변환합니다.
     */
    public static ActionCommand keyToTapAction(InputSource inputType, PointerButton keyCode) {
        try {
            // With mouse use turned off in the settings, no button or key maps to an action.
            if (!MyApp.settings.isMouseUse()) {
                return ActionCommand.NONE;
            }
            // Finger touches return NONE here, so handleTouch falls through to the page-turn
            // method.
            if (inputType == InputSource.FINGER || inputType == InputSource.NONE) {
                return ActionCommand.NONE;
            }

            TouchAction2 touchKey = TouchAction2.NONE;
            // A KEYBOARD source maps only FORWARD and BACK, so any other key gives NONE; for a
            // mouse, for example, RIGHT reads getRightButtonAction.
            if (inputType == InputSource.KEYBOARD) {
                if (keyCode == PointerButton.FORWARD) {
                    touchKey = MyApp.settings.getMouseForwardButton();
                } else if (keyCode == PointerButton.BACK) {
                    touchKey = MyApp.settings.getMouseBackButton();
                }
            } else if (keyCode == PointerButton.LEFT) {
                touchKey = MyApp.settings.getMouseLeftButton();
            } else if (keyCode == PointerButton.RIGHT) {
                touchKey = MyApp.settings.getRightButtonAction();
            } else if (keyCode == PointerButton.MIDDLE) {
                touchKey = MyApp.settings.getMouseMiddleButton();
            } else if (keyCode == PointerButton.FORWARD) {
                touchKey = MyApp.settings.getMouseForwardButton();
            } else if (keyCode == PointerButton.BACK) {
                touchKey = MyApp.settings.getMouseBackButton();
            }

            // The conversion goes by constant name. A TouchAction2 with no ActionCommand of the
            // same name yields NONE.
            if (touchKey != TouchAction2.NONE) {
                String actionName = touchKey.name();
                for (ActionCommand value : ActionCommand.values()) {
                    if (value.name().equals(actionName)) {
                        return value;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached for unmapped buttons, names with no matching ActionCommand, and any exception.
        return ActionCommand.NONE;
    }

    // 초기화
    public void setupListeners() {
        try {
            selfView.setOnTouchListener((v, ev) -> TEzViewSimpleImage.this.handleViewTouch(v, ev));
            selfView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onDoubleTap(MotionEvent ev) {
                    // 단일 탭으로 처리합니다.
                    doubleTapped = true;
                    // A double tap reuses the single-tap logic, so the second tap of a pair can
                    // also turn a page.
                    return onSingleTapConfirmed(ev);
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent ev) {
                    // Marks the gesture as handled for each event of the double tap without
                    // consuming that event.
                    doubleTapped = true;
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent ev) {
                    try {
                        // The flag is set whatever the result, so the following ACTION_UP never
                        // dismisses a dialog.
                        if (handleTouch(ev)) {
                            doubleTapped = true;
                            return true;
                        } else {
                            doubleTapped = true;
                            return false;
                        }
                    } catch (Exception ignored) {
                        return false;
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true when the tap is consumed; onKeyUp is the call used for PAGE_PREV and onKeyDown
     * the call used for PAGE_NEXT.
     */
    private boolean handleTouch(MotionEvent ev) {
        try {
            // Multi-finger taps are never treated as page turns.
            if (ev.getPointerCount() != 1) return false;

            if (isCenterTouch(ev)) {
                // The first tap in the center while auto scroll is on is swallowed with no page
                // turn; once doubleTapped is set, a later tap in the same gesture falls through.
                if (listener != null && !doubleTapped && listener.isAutoScrollEnabled()) {
                    doubleTapped = true;
                    return true;
                }
            }

            // Set before dispatching, so the ACTION_UP path sees this gesture as handled.
            doubleTapped = true;

            // 마우스·키 입력에 지정된 동작
            var action = motionToAction(ev);
            // Any bound action other than PAGE_PREV or PAGE_NEXT is consumed here and does nothing
            // further.
            if (action != ActionCommand.NONE) {
                if (action == ActionCommand.PAGE_PREV) {
                    if (listener != null) return listener.onKeyUp(true);
                } else if (action == ActionCommand.PAGE_NEXT) {
                    if (listener != null) return listener.onKeyDown(true);
                }
                return true;
            }

            var touchAction = MyApp.settings.getPageTurnMethod();
            var reverse = isReverseLayout();
            // isReverseLayout returns false, so in this class the directions are never swapped.
            if (reverse) {
                if (touchAction == PageTurnMethod.TOP_BOTTOM) {
                    touchAction = PageTurnMethod.TOP_BOTTOM_REVERSE;
                } else if (touchAction == PageTurnMethod.TOP_BOTTOM_REVERSE) {
                    touchAction = PageTurnMethod.TOP_BOTTOM;
                } else if (touchAction == PageTurnMethod.LEFT_RIGHT) {
                    touchAction = PageTurnMethod.LEFT_RIGHT_REVERSE;
                } else if (touchAction == PageTurnMethod.LEFT_RIGHT_REVERSE) {
                    touchAction = PageTurnMethod.LEFT_RIGHT;
                }
            }

            if (touchAction == PageTurnMethod.TOP_BOTTOM) {
                // A contact at or above GestureConfig.maxTouchSize is rejected before any edge
                // test.
                if (ev.getSize() >= GestureConfig.maxTouchSize)
                    return false;

                // 상단, 하단 클릭
                if (isTopEdge(ev)) {
                    if (listener != null) return listener.onKeyUp(true);
                } else if (isBottomEdge(ev)) {
                    if (listener != null) return listener.onKeyDown(true);
                } else {
                    return false;
                }
                // An edge tap counts as consumed even when no listener is set.
                return true;
            } else if (touchAction == PageTurnMethod.TOP_BOTTOM_REVERSE) {
                if (ev.getSize() >= GestureConfig.maxTouchSize)
                    return false;

                // 상단, 하단 클릭
                if (isTopEdge(ev)) {
                    if (listener != null) return listener.onKeyDown(true);
                } else if (isBottomEdge(ev)) {
                    if (listener != null) return listener.onKeyUp(true);
                } else {
                    return false;
                }
                return true;
            } else if (touchAction == PageTurnMethod.LEFT_RIGHT) {
                if (ev.getSize() >= GestureConfig.maxTouchSize)
                    return false;

                // 좌, 우 클릭
                if (isRightEdge(ev)) {
                    if (listener != null) return listener.onKeyUp(true);
                } else if (isLeftEdge(ev)) {
                    if (listener != null) return listener.onKeyDown(true);
                } else {
                    return false;
                }
                return true;
            } else if (touchAction == PageTurnMethod.LEFT_RIGHT_REVERSE) {
                if (ev.getSize() >= GestureConfig.maxTouchSize)
                    return false;

                // 좌, 우 클릭
                if (isRightEdge(ev)) {
                    if (listener != null) return listener.onKeyDown(true);
                } else if (isLeftEdge(ev)) {
                    if (listener != null) return listener.onKeyUp(true);
                } else {
                    return false;
                }
                return true;
            } else if (touchAction == PageTurnMethod.NEXT_PAGE) {
                // Any tap at all moves forward, whatever its position.
                if (listener != null) return listener.onKeyDown(true);
                return true;
            } else if (touchAction == PageTurnMethod.USER_TOUCH) {
                // Looks up the action set for this tap's zone, using the measured client size.
                var action2 = resolveTouch(TouchGesture.SINGLE_TAP, ev);
                if (reverse) {
                    if (action2 == ActionCommand.PAGE_PREV) {
                        action2 = ActionCommand.PAGE_NEXT;
                    } else if (action2 == ActionCommand.PAGE_NEXT) {
                        action2 = ActionCommand.PAGE_PREV;
                    }
                }
                return dispatchAction(ev, action2);
            }
        } catch (Exception ignored) {
        }
        // Unknown methods and exceptions end here and are reported as consumed.
        return true;
    }

    /**
     * A tap is in the center when it lies in none of the four edge zones; this test uses
     * getWidth/getHeight, not the measured size the edge overrides use.
     */
    private boolean isCenterTouch(MotionEvent ev) {
        // 가로로 구역 체크
        if (TouchEdges.isRightEdge(ev, this.getWidth())) {
            return false;
        }
        if (TouchEdges.isLeftEdge(ev, this.getWidth())) {
            return false;
        }

        // 세로 구역 체크
        if (TouchEdges.isTopEdge(ev, this.getHeight())) {
            return false;
        }
        return !TouchEdges.isBottomEdge(ev, this.getHeight());
    }

    private boolean isReverseLayout() {
        return false;
    }

    private boolean handleViewTouch(View view, MotionEvent event) {
        try {
            if (listener != null) {
                // The listener can claim any event before this view looks at it.
                if (listener.onTouchDown(event)) {
                    return true;
                }
            }
            // Returning true on down keeps the rest of the gesture coming to this listener; any
            // running page motion is stopped first.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                doubleTapped = false;
                if (listener != null) listener.onPageStop();
                return true;
            }
        } catch (Exception ignored) {
        }

        try {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The dialog is dismissed only when no tap handler has set doubleTapped since the
                // last down.
                selfView.performClick();
                if (!doubleTapped && listener != null) {
                    listener.onDialogDismiss();
                }
            }
        } catch (Exception ignored) {
        }
        // Returning false lets the view's own touch handling run as well.
        return false;
    }

    @Override
    protected ActionCommand motionToAction(MotionEvent ev) {
        // Maps the current mouse tool type and button through the same settings as keyToTapAction.
        var it = keyToTapAction(getMouse().toolType, getMouse().button);
        return it;
    }

    public void beginUpdate() {
        // Nesting counter: only the endUpdate that brings it back to zero triggers a refresh.
        updateFlag++;
    }

    @Override
    protected ActionCommand resolveTouch(TouchGesture cnt, MotionEvent ev) {
        return resolveTouchAction(getViewType(), cnt, ev);
    }

    @Override
    protected ActionCommand resolveTouchAction(PageType viewType, TouchGesture cnt, MotionEvent ev) {
        // The float client sizes are truncated to int before the settings lookup.
        return MyApp.settings.getTouchTarget(viewType, cnt, (int) getClientWidth(), (int) getClientHeight(), ev);
    }

    // 분할 모드 갱신
    public void refreshSplitMode() {
        try {
            var scrnWidth = getScreenWidth();
            var scrnHeight = getScreenHeight();
            // Screen size comes from the window's decor view, falling back to the measured view
            // size.
            computeSplitMode(scrnWidth, scrnHeight);
        } catch (Exception ignored) {
        }
    }

    // 분할 모드 계산
    public void computeSplitMode(int scrnWidth, int scrnHeight) {
        try {
            // The applied mode starts as the bookmark's mode; AUTO_TWO_PAGE becomes TWO_PAGE only
            // for positive sizes that isWidthDominant accepts, so a zero-sized window keeps
            // AUTO_TWO_PAGE.
            var splitMode = getSplitMode();
            getOption().splitMode = splitMode;
            if (splitMode == ViewLayout.AUTO_TWO_PAGE) {
                if (scrnWidth > 0 && scrnHeight > 0) {
                    if (BitmapUtils.isWidthDominant(scrnWidth, scrnHeight)) {
                        getOption().splitMode = ViewLayout.TWO_PAGE;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void endUpdate() {
        try {
            // For example, begin, begin, end leaves 1 and returns; the next end reaches 0 and
            // restarts auto scroll.
            updateFlag--;
            if (updateFlag > 0)
                return;
            // An unmatched endUpdate clamps the counter to 0 and skips the refresh.
            if (updateFlag < 0) {
                updateFlag = 0;
                return;
            }

            // The stop comes before the start, so auto scroll restarts from a clean state.
            stopAutoScrollAndNotify(false);

            onAutoScrollStart();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected boolean isBottomEdge(MotionEvent ev) {
        return TouchEdges.isBottomEdge(ev, getClientHeight());
    }

    @Override
    protected boolean isRightEdge(MotionEvent ev) {
        return TouchEdges.isRightEdge(ev, getClientWidth());
    }

    public boolean dispatchAction(MotionEvent ev, ActionCommand gestureType) {
        try {
            var action = gestureType;
            // NONE is not consumed; actions other than the two page turns are consumed without
            // effect.
            if (action == ActionCommand.NONE) {
                return false;
            }
            if (action == ActionCommand.PAGE_PREV) {
                if (listener != null) return listener.onKeyUp(true);
            } else if (action == ActionCommand.PAGE_NEXT) {
                if (listener != null) return listener.onKeyDown(true);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected boolean isLeftEdge(MotionEvent ev) {
        return TouchEdges.isLeftEdge(ev, getClientWidth());
    }

    @Override
    protected boolean isTopEdge(MotionEvent ev) {
        return TouchEdges.isTopEdge(ev, getClientHeight());
    }

    @Override
    public float getClientHeight() {
        // Measured height, not clientHeight2, is what the edge tests and touch lookups use.
        return selfView.getMeasuredHeight();
    }

    @Override
    public float getClientWidth() {
        return selfView.getMeasuredWidth();
    }

    public EzViewOptions getOption() {
        return option;
    }

    @Override
    public int getScreenHeight() {
        try {
            // Non-Activity contexts or missing windows fall back to the measured view height.
            return ((Activity) getContext()).getWindow().getDecorView().getHeight();
        } catch (Exception e) {
            return (int) getClientHeight();
        }
    }

    @Override
    public int getScreenWidth() {
        try {
            return ((Activity) getContext()).getWindow().getDecorView().getWidth();
        } catch (Exception e) {
            return (int) getClientWidth();
        }
    }

    public ViewLayout getSplitMode() {
        // Reads the split mode stored in the current file's bookmark.
        var scale = MyApp.settings.findBookmark(getContext(), (getFileName()));
        return scale.getFilter();
    }

    public ViewLayout getSplitMode_Real() {
        // The mode in effect after computeSplitMode, which can differ from the bookmark's
        // AUTO_TWO_PAGE.
        return getOption().splitMode;
    }

    @Override
    public TEzViewSimpleImage getView() {
        return this;
    }

    @Override
    public float getViewMaxHeight() {
        return viewMaxHeight2;
    }

    @Override
    public float getViewMaxWidth() {
        return viewMaxWidth2;
    }

    @Override
    public PageType getViewType() {
        return viewType;
    }

    @Override
    public void setClientHeight(float value) {
        clientHeight2 = value;
    }

    @Override
    public void setClientWidth(float value) {
        clientWidth2 = value;
    }

    @Override
    public void setOnListener(ReaderCallback listener) {
        this.listener = listener;
    }

    public void setSplitMode(ViewLayout value) {
        getOption().requestedSplitMode = value;
        getOption().splitMode = getOption().requestedSplitMode;
        // refreshSplitMode replaces the applied mode with the bookmark's mode, so value stays only
        // in requestedSplitMode.
        refreshSplitMode();
        ThreadUtil.resetMainThreadFlag();

        var fileName = getFileName();
        // With no file loaded, the refresh cycle is skipped.
        if (fileName == null || fileName.isEmpty())
            return;

        // uiCheckEnabled follows whether the applied mode is a webtoon mode.
        ThreadUtil.uiCheckEnabled = getOption().splitMode.isWebtoon();
        // When no outer update is open, this begin/end pair runs one refresh at once.
        beginUpdate();
        endUpdate();
    }

    @Override
    public void setViewMaxHeight(float value) {
        viewMaxHeight2 = value;
    }

    @Override
    public void setViewMaxWidth(float value) {
        viewMaxWidth2 = value;
    }

    /** Whether the page is zoomed in past the zoom it rests at. */
    public boolean isZoomed() {
        return getCurrentZoom() > getCurZoom();
    }
}
