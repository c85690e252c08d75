package app.pageflip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alvario.easyview.ezview.BaseEzView;

/**
 * Base of a page-turn animation drawn over a viewer: the page turned from (front) and the page
 * turned to (back), the touch and fold points a turn moves, and the run state. A turn that runs
 * longer than MAX_DURATION counts as finished, so a lost frame can't hold the view.
 */
public abstract class BaseCurlView {
    public static final long MAX_DURATION = 3000L;

    /** Colour behind the pages while they move (the viewer's background). */
    protected static int backColor = Color.WHITE;

    private final Activity activity;
    private final BaseEzView view;

    protected Bitmap frontBitmap;
    protected Bitmap backBitmap;
    protected boolean hasBack;
    protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    protected boolean touching;
    protected boolean animating;
    protected Vector2 touchPoint = new Vector2(0, 0);
    protected Vector2 prevTouchPoint = new Vector2(0, 0);
    protected Vector2 dragPoint = new Vector2(0, 0);
    protected Vector2 cornerA = new Vector2(0, 0);
    protected Vector2 cornerB = new Vector2(0, 0);
    protected Vector2 cornerC = new Vector2(0, 0);
    protected Vector2 cornerD = new Vector2(0, 0);
    protected Vector2 cornerE = new Vector2(0, 0);
    protected Vector2 cornerF = new Vector2(0, 0);
    protected Vector2 cornerG = new Vector2(0, 0);
    protected Vector2 cornerH = new Vector2(0, 0);

    private boolean ready;
    private boolean finishRequested;
    private long startTime;
    private long lastFrameTime;

    public BaseCurlView(Activity activity, BaseEzView view) {
        this.activity = activity;
        this.view = view;
    }

    /** Takes the background colour as "#rrggbb" (or any form Color.parseColor reads). */
    public static void setDefaultBackColor(String color) {
        try {
            backColor = Color.parseColor(color);
        } catch (Exception e) {
        }
    }

    public BaseEzView getView() {
        return view;
    }

    public Activity getActivity() {
        return activity;
    }

    public int getWidth() {
        return view == null ? 0 : view.getWidth();
    }

    public int getHeight() {
        return view == null ? 0 : view.getHeight();
    }

    public void initBitmaps(Activity activity, Bitmap frontBmp, Bitmap backBmp, boolean hasBack) {
        this.frontBitmap = frontBmp;
        this.backBitmap = backBmp;
        this.hasBack = hasBack;
        this.ready = frontBmp != null && !frontBmp.isRecycled() && backBmp != null && !backBmp.isRecycled();
    }

    /** Both pages are there and the turn has not been released. */
    public boolean isReady() {
        return ready;
    }

    /** A stop was asked for, or the turn ran past MAX_DURATION. */
    public boolean isFinished() {
        return finishRequested || (startTime > 0 && lastFrameTime - startTime > MAX_DURATION);
    }

    /** Marks one more frame of the turn. */
    public void advance() {
        lastFrameTime = System.currentTimeMillis();
    }

    public void startTransition(boolean startFromLeft, boolean reverse, Runnable onStart) {
        finishRequested = false;
        startTime = lastFrameTime = System.currentTimeMillis();
    }

    public void stopAnimation() {
        animating = false;
        touching = false;
        finishRequested = true;
    }

    public void finishAnimation() {
        finishRequested = true;
    }

    public void recycleBitmaps() {
        if (frontBitmap != null && !frontBitmap.isRecycled()) frontBitmap.recycle();
        if (backBitmap != null && backBitmap != frontBitmap && !backBitmap.isRecycled()) backBitmap.recycle();
        frontBitmap = null;
        backBitmap = null;
    }

    /** The turn is over: the viewer draws its own page again. */
    public void onFinish() {
        if (view != null) view.postInvalidate();
    }

    public void release() {
        ready = false;
        frontBitmap = null;
        backBitmap = null;
    }

    /** Draws the current frame; false when there is nothing to draw. */
    public abstract boolean drawFrame(Canvas canvas);

    /** Moves the turn one step after the finger let go. */
    public abstract void stepAnimation();
}
