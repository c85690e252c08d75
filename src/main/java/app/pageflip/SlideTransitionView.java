/*
 * Animates a page transition by sliding a clip boundary across the view, with the back page shown
 * on one side of it and the front page on the other. startTransition picks a direction, start
 * offset, step size and extent, then posts animateStep on each animation frame. Each step moves
 * the offset and feeds it to handleTouch as a synthetic down, move or up event, which updates the
 * drag point and the fold corners. drawFrame lazily sets up the geometry on the first ready draw,
 * then paints the back page and then the front page at the current offset.
 */
package app.pageflip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.alvario.easyview.ezview.BaseEzView;
import textutil.TextUtils2;

public class SlideTransitionView extends BaseCurlView {
    private float radius;
    private boolean movingForward;

    /**
     * Number of steps a full pass is split into. For example, a width of 1080 gives stepDelta and
     * stepSize of 54 pixels.
     */
    private final int segmentCount = 20;
    private final int startMode = 1;
    private final int endMode = 1;

    private final Rect clipBounds = new Rect();

    public enum Direction {
        TO_LEFT,
        TO_RIGHT,
        TO_TOP,
        TO_BOTTOM,
    }
    
    /**
     * Only TO_LEFT and TO_RIGHT are chosen by startTransition; the vertical values are handled by
     * the switches but never set here.
     */
    public Direction direction = Direction.TO_RIGHT;
    private int stepSize = 120;

    private boolean started;
    private int flipMode = 1;

    private boolean flipping = false;
    private boolean finishing = false;

    /**
     * Boundary between back and front page in pixels. It is also passed as the synthetic touch x
     * in animateStep.
     */
    private int offset = 0;
    private int offsetY = 0;
    private int frame = 0;

    private int startOffset = 0;
    private int endOffset = 0;
    private int totalExtent = 0;
    private int stepDelta = 0;

    private long startTime = 0;
    private long lastTime = 0;

    public SlideTransitionView(Activity activity, BaseEzView view, Bitmap front, Bitmap back, boolean hasBack) {
        super(activity, view);
        initBitmaps(activity, front, back, hasBack);
        resetPoints();
    }

    private void resetState() {

    }
    private void resetCorners() {

    }

    /**
     * Horizontal branch example: with cornerH (1080,0) and radius 1080, x=2500 is cut to 2160 and
     * y becomes sqrt(r²-dx²)=0. In this branch the passed point itself is changed. In the vertical
     * branch the point is instead projected radially onto the circle around cornerH.
     */
    private Vector2 clampPoint(Vector2 point, boolean supportVertical) {
        Vector2 clamped = point;
        if (clamped.distanceTo(cornerH) > radius) {
            if (supportVertical) {
                clamped = cornerH.plus(
                    clamped.minus(cornerH).normalized().times(radius)
                );
            } else {
                if (clamped.x > cornerH.x + radius) {
                    clamped.x = cornerH.x + radius;
                } else if (clamped.x < cornerH.x - radius) {
                    clamped.x = cornerH.x - radius;
                }
                double theta = Math.acos(Math.abs(clamped.x - cornerH.x) / radius);
                clamped.y = (float) (Math.sin(theta) * radius);
            }
        }
        return clamped;
    }

    private void updateCurve() {
        updateCurlPoints();
    }

    private void updateCurlPoints() {

        int w = getWidth();
        int h = getHeight();
        // Mirrors the drag point through the view's centre. The 0.1 keeps w - cornerF.x equal to
        // dragPoint.x - 0.1, so the reset point (1,1) gives 0.9, not 0, in the slope division.
        cornerF.x = (float)w - dragPoint.x + 0.1f;
        cornerF.y = (float)h - dragPoint.y + 0.1f;
        
        // This reads cornerA from the previous call. Once the fold reached the left edge, F may
        // not pass the G point saved at that time.
        if(cornerA.x == 0) {
            cornerF.x = Math.min(cornerF.x, cornerG.x);
            cornerF.y = Math.max(cornerF.y, cornerG.y);
        }

        double distanceF = Math.sqrt((w - cornerF.x) * (w - cornerF.x) + (h - cornerF.y) * (h - cornerF.y));
        float distance = (float) (distanceF / 2);
        double slope = (h - cornerF.y) / (w - cornerF.x);
        double angleA = Math.atan(slope);
        double cosAngleA = Math.cos(angleA);
        double sinAngleA = Math.sin(angleA);
        // A and D are where the perpendicular bisector of F and corner (w,h) meets the bottom and
        // right edges. Example: w=1080, h=1920, drag (1,1) gives slope 1, angle π/4 and A.x = 1080
        // - 0.636/0.707 ≈ 1079.1.
        cornerA.x = (float) (w - (distance / cosAngleA));
        cornerA.y = h;
        cornerD.y = (float) (h - (distance / sinAngleA));
        cornerD.x = w;
        cornerA.x = Math.max(0, cornerA.x);

        // Saves F as the limit used by the check above on later calls while A stays pinned at x=0.
        if (cornerA.x == 0) {
            cornerG.x = cornerF.x;
            cornerG.y = cornerF.y;
        }
        cornerE.x = cornerD.x;
        cornerE.y = cornerD.y;

        // D点超出上边缘时，沿折线修正 D、E 点
        if (cornerD.y < 0) {
            cornerD.x = w + (float) (slope * cornerD.y);
            cornerE.y = 0;
            cornerE.x = w + (float) (Math.tan(angleA * 2.0) * cornerD.y);
        }
    }

    /**
     * The front bitmap is scaled to the full bounds but clipped to the part past offset, so it
     * stays fixed while its visible part shrinks. For TO_RIGHT it shows [offset, right).
     */
    private void drawFrontPage(Canvas canvas, Rect bounds, Paint paint) {
        canvas.save();
        Rect r1 = new Rect(bounds);
        switch(direction) {
            case TO_LEFT:
                r1.right = offset;
                break;
            case TO_RIGHT:
                r1.left = offset;
                break;
            case TO_TOP:
                r1.bottom = offset;
                break;
            case TO_BOTTOM:
                r1.top = offset;
                break;
            default:
        }

        canvas.clipRect(r1);

        // 获取前页，将前页直接画上去
        canvas.drawBitmap(frontBitmap, null, bounds, paint);

        canvas.restore();
    }

    /**
     * Unlike the front page, the back bitmap is scaled into the clipped rectangle itself. For
     * TO_RIGHT it is squeezed into [0, offset).
     */
    private void drawBackPage(Canvas canvas, Rect bounds, Paint paint) {
        canvas.save();
        Rect r1 = new Rect(bounds);
        switch(direction) {
            case TO_LEFT:
                r1.left = offset;
                break;
            case TO_RIGHT:
                r1.right = offset;
                break;
            case TO_TOP:
                r1.top = offset;
                break;
            case TO_BOTTOM:
                r1.bottom = offset;
                break;
            default:
        }

        canvas.clipRect(r1);

        // 获取后页，画后页
        canvas.drawBitmap(backBitmap, null, r1, paint);

        canvas.restore();
    }

    // 每帧移动一步，直到移出页面范围
    private void animateStep(Runnable onDone) {
        try {
            if (isFinished()) {
                stopAnimation();
                finishAnimation();
                return;
            }

            // Frame 0 resets both offsets to startOffset before the first step. Example: TO_LEFT
            // at width 1080 starts at 1079 and first draws at 1025.
            advance();
            
            boolean scrollComplete = false;

            if(frame == 0) {
                offset = startOffset;
                offsetY = startOffset;
                startTime = System.currentTimeMillis();
                lastTime = System.currentTimeMillis();
            }

            switch(direction) {
                case TO_LEFT:
                    offset -= stepDelta;
                    break;
                case TO_RIGHT:
                    offset += stepDelta;
                    break;
                case TO_TOP:
                    offsetY -= stepDelta;
                    break;
                case TO_BOTTOM:
                    offsetY += stepDelta;
                    break;
                default:
            }

            int actionType = 2;
            
            // The first call is sent as a down, then moves follow, and an up is sent once offset
            // leaves [0, totalExtent). With 54-pixel steps, TO_RIGHT reaches 1080 and TO_LEFT
            // reaches -1 on the twentieth call.
            if(frame == 0) {
                actionType = 0;
            } else if (offset < 0 || offset >= totalExtent) {
                actionType = 1;
            }
            
            handleTouch(actionType, offset, offsetY);
            scrollComplete = (actionType == 1);

            if (scrollComplete) {
                if(onDone != null) {
                    onDone.run();
                }
            } else {
                ++frame;
                postNextFrame(onDone);
            }
        } catch(Exception e) {
            // Moves frame far from 0 so no later call repeats the frame-0 setup. onDone still
            // runs, so the caller is told the transition ended.
            frame += 1000;
            release();

            if(onDone != null) {
                onDone.run();
            }
        }
    }

    protected void initForCanvas(Canvas canvas) {
        // Radius of the clamp circle around cornerH; it is only set here, on the first ready draw.
        radius = getWidth();

        resetPoints();
        // 更新折叠点
        updateCurve();
    }

    protected void postNextFrame(Runnable onDone) {
        try {
            // Schedules the next step for the next animation frame. If posting throws, nothing is
            // scheduled and onDone is not run from here.
            getView().postOnAnimation(() -> animateStep(onDone));
        } catch(Exception e) {

        }
    }

    /**
     * Codes follow MotionEvent: 0 down, 1 up, 2 move. The method always returns true.
     */
    public boolean handleTouch(int action, float x, float y) {
        touchPoint.x = x;
        touchPoint.y = y;

        int pageWidth = this.getWidth();

        switch(action) {
            case 0/* MotionEvent.ACTION_DOWN*/:
                prevTouchPoint.x = touchPoint.x;
                prevTouchPoint.y = touchPoint.y;

                // 按下位置在右半边时向前翻，否则向后翻
                if (touchPoint.x > (pageWidth >> 1)) {
                    dragPoint.x = 1;
                    dragPoint.y = 1;

                    movingForward = true;
                } else {
                    movingForward = false;
                    resetState();

                    dragPoint.x = isFlipMode() ? pageWidth * 2 : pageWidth;
                    dragPoint.y = 1;
                }
                break;
            case 1/*MotionEvent.ACTION_UP*/:
                touching = false;
                animating = true;
                stepAnimation();
                break;
            case 2/*MotionEvent.ACTION_MOVE*/:
                touching = true;
                // The drag point moves opposite to the finger, which is why a leftward swipe
                // counts as forward below.
                dragPoint.x -= (touchPoint.x - prevTouchPoint.x);
                dragPoint.y -= (touchPoint.y - prevTouchPoint.y);

                // The point is kept within radius of cornerH, and its y never drops below 1.
                dragPoint = clampPoint(dragPoint, true);

                if (dragPoint.y <= 1) {
                    dragPoint.y = 1;
                }

                // 记录上一步移动位置
                this.movingForward = touchPoint.x < prevTouchPoint.x;
                prevTouchPoint.x = touchPoint.x;
                prevTouchPoint.y = touchPoint.y;

                updateCurve();
                refresh();
                break;
        }

        return true;
    }

    public void refresh() {
        try {
            if (isFinished()) {
                stopAnimation();
                finishAnimation();
                return;
            }

            advance();

            getView().invalidate();
        } catch(Exception e) {

        }
    }

    /**
     * This only acts after an up event sets animating. Each call moves the drag point one stepSize
     * along the circle's top arc and recomputes the fold.
     */
    @Override
    public void stepAnimation() {
        if (!animating) {
            return;
        }

        int pageWidth = this.getWidth();
        flipping = true;

        if (movingForward) {
            dragPoint.x += stepSize;
        } else {
            dragPoint.x -= stepSize;
        }

        dragPoint = clampPoint(dragPoint, false);

        updateCurve();

        if (TextUtils2.digitsOnly(String.valueOf(cornerA.x)).isEmpty()) {
            return;
        }

        // a点到达左右边缘时停止动画，执行动画完成处理
        if (cornerA.x < 1 || cornerA.x > pageWidth - 1) {
            animating = false;

            if (movingForward) {
                resetCorners();
            }

            resetPoints();

            updateCurve();
            finishing = true;
        } else {
            FrameTimer.delay(1L);
        }

        refresh();
    }

    @Override
    public void initBitmaps(Activity activity, Bitmap frontBmp, Bitmap backBmp, boolean hasBack) {
        super.initBitmaps(activity, frontBmp, backBmp, hasBack);
        flipMode = 1;
    }

    @Override
    public boolean drawFrame(Canvas canvas) {
        if(!isReady()) {
            return false;
        }
        
        try {
            // Geometry needs a measured size, so setup waits for the first draw where isReady
            // holds.
            if(!started) {
                started = true;
                initForCanvas(canvas);
            }
            
            clipBounds.left = 0;
            clipBounds.top = 0;
            clipBounds.bottom = getHeight();
            clipBounds.right = getWidth();
            canvas.drawColor(Color.TRANSPARENT);

            // The back page is drawn first; the two clips do not overlap, so the order only
            // matters at the shared edge.
            drawBackPage(canvas, clipBounds, paint);
            drawFrontPage(canvas, clipBounds, paint);
            
            if(finishing) {
                flipping = false;
                finishing = false;
            }
        } catch(Exception e) {

        }

        return true;
    }
    
    @Override
    public void startTransition(boolean startFromLeft, boolean reverse, Runnable onStart) {
        try {
            super.startTransition(startFromLeft, reverse, onStart);

            touching = false;
            animating = false;

            // This is replaced by the down event that animateStep sends on frame 0.
            movingForward = reverse;

            touchPoint.x = 1;
            touchPoint.y = 1;
            prevTouchPoint.x = 1;
            prevTouchPoint.y = 1;

            dragPoint.x = 1;
            dragPoint.y = 1;
            
            offset = 0;
            offsetY = 0;

            resetPoints();
            
            direction = Direction.TO_LEFT;

            // startFromLeft selects TO_LEFT; otherwise TO_RIGHT.
            if (!startFromLeft) {
                direction = Direction.TO_RIGHT;
            }

            frame = 0;

            switch(direction) {
                case TO_LEFT:
                    startOffset = getWidth() - 1;
                    endOffset = 0;
                    // Integer division, so a width of 1079 gives 53 and the last step overshoots
                    // the edge.
                    stepDelta = getWidth() / segmentCount;
                    totalExtent = getWidth();
                    break;
                case TO_RIGHT:
                    startOffset = 0;
                    endOffset = getWidth() - 1;
                    stepDelta = getWidth() / segmentCount;
                    totalExtent = getWidth();
                    break;
                case TO_TOP:
                    startOffset = getHeight() - 1;
                    endOffset = 0;
                    stepDelta = getHeight() / segmentCount;
                    totalExtent = getHeight();
                    break;
                case TO_BOTTOM:
                    startOffset = 0;
                    endOffset = getHeight() - 1;
                    stepDelta = getHeight() / segmentCount;
                    totalExtent = getHeight();
                    break;
                default:
            }

            postNextFrame(onStart);
        } catch(Exception e) {

        }
    }

    @Override
    public void finishAnimation() {
        super.finishAnimation();

        animating = false;

        // The bitmaps are recycled even when isReady fails and onFinish is skipped.
        recycleBitmaps();

        if(isReady()) {
            onFinish();
            release();
        }
    }

    public boolean isFlipMode() {
        return flipMode == 1;
    }

    public void resetPoints() {
        dragPoint.x = 1;
        dragPoint.y = 1;
        prevTouchPoint.x = 0;
        prevTouchPoint.y = 0;

        // Set before the size check, so a zero width gives a stepSize of 0.
        stepSize = getWidth()/segmentCount;

        int w = getWidth();
        int h = getHeight();

        // With no size yet, the corner objects from before are kept unchanged.
        if(w == 0 || h == 0)
            return;

        // 0.真实坐标
        cornerA = new Vector2(1, 0);
        cornerB = new Vector2(w, h);
        cornerC = new Vector2(w, 0);
        cornerD = new Vector2(0, 0);
        cornerE = new Vector2(0, 0);
        cornerF = new Vector2(0, 0);
        cornerG = new Vector2(0, 0);
        // Top-right corner, used as the centre of the circle in clampPoint.
        cornerH = new Vector2(w, 0);
    }

}
