package com.alvario.easyview.ezview;

import app.config.AppUtils;
import config.EntryMode;
import app.config.GestureConfig;
import app.config.StorageHelper;
import app.files.FileRecord;
import app.image.BitmapConfigs;
import app.image.BitmapUtils;
import app.reader.settings.MessageCode;
import viewer.PageRepository;
import app.viewer.option.ActionCommand;
import app.viewer.option.ColorOption;
import app.viewer.option.GestureEvent;
import option.SplitMode;
import app.viewer.option.TouchAction;
import app.viewer.option.TouchGesture;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.imageview.TouchImageView;

import download.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

public class TEzViewImage extends BaseEzView {

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Every tap callback cancels the timer first so a running long-press repeat stops on
            // the next touch.
            cancelTimer();
            if (pdfThreadOpen)
                return false;
            activeControl = GestureEvent.DOUBLE_TAP;
            dragLocked = false;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            cancelTimer();
            activeControl = GestureEvent.SINGLE_TAP_CONFIRMED;
            if (isLoading() || isWorking())
                return false;
            if (pdfThreadOpen)
                return false;
            setFingerCount(e);
            if (getFingerCount() != 1)
                return false;
            // Single taps reach handleTouchEvent from both onSingleTapConfirmed (last argument
            // false) and onSingleTapUp (last argument true).
            if (onListener != null && handleTouchEvent(e, getMouse().button, getMouse().action, TouchGesture.SINGLE_TAP, false)) {
                return true;
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            cancelTimer();
            if (pdfThreadOpen)
                return false;
            activeControl = GestureEvent.DOUBLE_TAP_EVENT;
            dragLocked = false;
            // While loading or working, the double-tap event is still reported as consumed, unlike
            // the single-tap handlers, which return false.
            if (isLoading() || isWorking())
                return true;
            setFingerCount(e);
            if (getFingerCount() != 1)
                return false;
            if (onListener != null) {
                ActionCommand control = resolveTouch(TouchGesture.DOUBLE_TAP, e);
                return onListener.onCommandGesture(e, control);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            cancelTimer();
            activeControl = GestureEvent.SINGLE_TAP_UP;
            if (isLoading() || isWorking())
                return false;
            if (pdfThreadOpen)
                return false;
            setFingerCount(e);
            if (getFingerCount() != 1)
                return false;
            tapTracker.update(eventLast, lastDownPoint);
            // A tap-up that ends a drag of at least GestureConfig.dragThreshold from the down
            // point only ends the drag. It is never treated as a tap.
            if (getState() == TouchImageView.TouchState.DRAG && supportsImageMode()
                    && tapTracker.distance() >= GestureConfig.dragThreshold) {
                dragLocked = false;
                stopScroll();
                touchConsumed = true;
                return true;
            }
            if (onListener != null && handleTouchEvent(e, getMouse().button, getMouse().action, TouchGesture.SINGLE_TAP, true)) {
                return true;
            }
            // Finger-touch forwarding is skipped while a page animation runs.
            if (!isPageAnimating() && forwardFingerTouch(TEzViewImage.this, e)) {
                dragLocked = false;
                stopScroll();
                touchConsumed = true;
                return true;
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            activeControl = GestureEvent.DOWN;
            resetScrollState();
            stopFling();
            touchConsumed = false;
            // All three points are set to the same position before the pdfThreadOpen check. The
            // tracker therefore starts each gesture with equal points, even when the gesture is
            // refused.
            lastDownPoint.set(e.getX(), e.getY());
            eventDown.set(e.getX(), e.getY());
            eventLast.set(e.getX(), e.getY());
            tapTracker.update(eventLast, lastDownPoint);
            if (pdfThreadOpen)
                return false;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (pdfThreadOpen)
                return false;
            activeControl = GestureEvent.SCROLL;
            setFingerCount(e2);
            TouchAction mode = getTouchSwipeMode();
            if (mode != TouchAction.NONE) {
                int top_size = getBrightControlSize();
                // Only a one-finger swipe whose starting x lies within getBrightControlSize() of
                // the left edge goes to the control strip. A size of 0 turns the strip off. The
                // image scroll is stopped first so it does not pan as well.
                if (top_size > 0 && e2.getPointerCount() == 1 && e1.getX() <= top_size) {
                    stopScroll();
                    lastControl = GestureEvent.BRIGHT_CONTROL;
                    int ret = handleBrightSwipe(mode, e2, distanceX, distanceY);
                    if (ret != 0) {
                        // A result of -99999 from handleBrightSwipe ends the gesture as handled,
                        // skipping the TTS and auto-scroll follow-ups.
                        if (ret == -99999)
                            return true;
                        if (mode == TouchAction.TTS && handleTtsSwipe(ret)) {
                            activeControl = GestureEvent.BRIGHT_CONTROL;
                            return true;
                        }
                        if (mode == TouchAction.AUTO_SCROLL && changeAutoScrollSpeed(ret)) {
                            activeControl = GestureEvent.BRIGHT_CONTROL;
                        }
                        return true;
                    }
                }
            }
            // Gestures with two or more pointers are not handled as scrolls here.
            if (e2.getPointerCount() >= 2)
                return false;
            if (isPageAnimating())
                return true;
            // Scroll events are refused while the last control is a fling.
            if (lastControl == GestureEvent.FLING) {
                return false;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Any exception ends the long press silently instead of leaving the gesture callback.
            try {
                cancelTimer();
                activeControl = GestureEvent.LONG_PRESS;
                if (isLoading() || isWorking())
                    return;
                if (pdfThreadOpen)
                    return;
                setFingerCount(e);
                if (getFingerCount() != 1)
                    return;
                if (edgeState != TouchImageView.EdgeState.NONE)
                    return;
                if (onListener != null && handleTouchEvent(e, getMouse().button, getMouse().action, TouchGesture.LONG_PRESS, false)) {
                    return;
                }
                // The long-press command runs only when the current zoom equals the base zoom.
                // Otherwise the press falls through to the default handler.
                if (getCurrentZoom() == getCurZoom()) {
                    if (onListener != null) {
                        ActionCommand control = resolveTouch(TouchGesture.LONG_PRESS, e);
                        dragLocked = false;
                        // Only PAGE_NEXT and PAGE_PREV record a start time and action, which lets
                        // the long-press timer repeat the page turn. Every other command clears
                        // both so no timer starts.
                        if (control != ActionCommand.PAGE_NEXT && control != ActionCommand.PAGE_PREV) {
                            longPressStart = 0;
                            tapAction = ActionCommand.NONE;
                        } else {
                            longPressStart = System.currentTimeMillis();
                            tapAction = control;
                        }
                        // If the listener does not consume the long press, the start time is
                        // cleared, so the repeat timer below never starts.
                        if (onListener.onCommandLongPress(e, control)) {
                            touchConsumed = true;
                        } else {
                            longPressStart = 0;
                        }
                        if (longPressStart > 0) {
                            startLongPressTimer();
                        }
                        return;
                    }
                }
                super.onLongPress(e);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onShowPress(MotionEvent e) {
            activeControl = GestureEvent.SHOW_PRESS;
            setFingerCount(e);
            if (getFingerCount() != 1)
                return;
            super.onShowPress(e);
        }
    }

    static class PendingRequest {
        FileData state;
        boolean consumed;
    }

    private boolean busy;
    private final FileData currentSource = new FileData();
    private volatile int fileIndex;
    private int fileSide;
    private boolean zipReverse;
    private volatile int cachedPage;
    private volatile int cachedPageMax;
    public String rightPath;
    private float savedZoom;
    public boolean loading2;
    private final List loadQueue;
    private final List entries;
    private volatile int currentPage;

    public void setViewEffect_TextArtLow_Color(boolean bColor) {
        beginUpdate();
        getOption().layout.textArtLowColor = bColor;
        endBatch();
    }

    public void setViewEffect_TextArtMore(boolean b) {
        beginUpdate();
        getOption().layout.textArtMore = b;
        endBatch();
    }

    public void setViewEffect_TextArtMore_Color(boolean bColor) {
        beginUpdate();
        getOption().layout.textArtMoreColor = bColor;
        endBatch();
    }

    public void setViewEffect_TextArtNormal(boolean b) {
        beginUpdate();
        getOption().layout.textArtNormal = b;
        endBatch();
    }

    public void setViewEffect_TextArtNormal_Color(boolean bColor) {
        beginUpdate();
        getOption().layout.textArtNormalColor = bColor;
        endBatch();
    }

    public void setViewEffect_TextArtUltra(boolean b) {
        beginUpdate();
        getOption().layout.textArtUltra = b;
        endBatch();
    }

    public void setViewEffect_TextArtUltra_Color(boolean bColor) {
        beginUpdate();
        getOption().layout.textArtUltraColor = bColor;
        endBatch();
    }

    public void setViewEffect_Toon(boolean b) {
        beginUpdate();
        getOption().layout.toon = b;
        endBatch();
    }

    public void setViewRotateAngle(int a) {
        // The angle is kept modulo 360 using Java's remainder, which keeps the sign: 450 becomes
        // 90 and -90 stays -90. With no file open, the value is stored but no reload flags are
        // set.
        getOption().scrollOffset = a % 360;
        if (getFileName() == null || getFileName().isEmpty())
            return;
        // The flag changes sit inside beginUpdate/endBatch so auto-scroll is restarted once after
        // them.
        beginUpdate();
        {
            loading2 = false;
            busy = true;
        }
        endBatch();
    }

    public void setZipReverse(boolean b) {
        beginUpdate();
        zipReverse = b;
        endBatch();
    }

    @Override
    public Bitmap captureBitmap(boolean bReset) {
        // With bReset, the view capture is cropped to the view size and null is returned when the
        // height is below 1. Otherwise a blank bitmap is made with both sides raised to at least
        // 1, since Bitmap.createBitmap rejects sizes of 0.
        int w = getWidth();
        int h = getHeight();
        if (bReset) {
            Bitmap bmp = BitmapUtils.captureView(TEzViewImage.this, Color.parseColor(getBackColor()));
            if (h < 1)
                return null;
            return Bitmap.createBitmap(bmp, 0, 0, w, h);
        }
        if (w < 1)
            w = 1;
        if (h < 1)
            h = 1;
        return Bitmap.createBitmap(w, h, BitmapConfigs.getConfig());
    }

    public void resetZoom() {
        // Resets the scale to 1 and clears both cached page values.
        if (currentSource != null)
            currentSource.scale = 1;
        cachedPage = 0;
        cachedPageMax = 0;
    }

    public void clearCache() {
    }

    public boolean scrollPage(boolean direction) {
        return super.scrollByDirection(direction, getViewDirect());
    }

    @Override
    public void onPageChanged(int page, boolean m_ViewTwoPage, boolean oldPageUpdate, boolean m_bChangeTocPage) {
        try {
            showMenu();
            if (!m_ViewTwoPage)
                m_ViewTwoPage = MyApp.core.isViewTwoPage();
            if (page < 0) page = 0;
            SplitMode splitMode = getOption().splitMode;
            splitMode = SplitMode.NONE;
            // The page is mirrored and clamped below fileIndex. Returns early when it equals the
            // current page.
            if ((!isDoublePageSpread() || fileIndex != 1) && getPageInfo_Image() == null) {
                if ((page = getMirroredPage(page)) >= fileIndex)
                    page = fileIndex - 1;
                if (page < 0) page = 0;
                if (currentPage == page)
                    return;
            }
            FileRecord pathInfo = FileRecord.parse(getFileName());
            if (null == pathInfo)
                return;
            final String path = StorageHelper.trimPath(getContext(), pathInfo.getFirstSegment());
            final String parent = AppUtils.getParentPath(path);
            // Same folder-alias handling as onTocPage, with the page indexing the files of the
            // parent folder.
            if (StorageHelper.isRelativeAlias(getContext(), path)) {
                try {
                    if (isSupportedFile(path)) {
                        List children = MyApp.core.listFolder(getRootActivity(), parent, false);
                        if (children != null && !children.isEmpty()) {
                            List names = new ArrayList(children);
                            PageRepository.listDefault(names, PageRepository.EntryType.FILE);
                            if (page >= 0 && page < names.size()) {
                                FileRecord record = new FileRecord((FileRecord) names.get(page));
                                String spec = record.toString();
                                if (BaseEzView.isImageOrArchive(spec)) {
                                    record.setMinPage(page);
                                    sendMessage(MessageCode.CODE_FILE_OPEN_REQ_AUTO, new String[]{record.toString()});
                                } else {
                                    MyApp.core.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{record.toString()});
                                }
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
            final String fileName = getPageFileName(page);
            if (!fileName.isEmpty()) {
                FileRecord pathNewInfo = FileRecord.parse(fileName);
                if (null != pathNewInfo) {
                    if (BaseEzView.isImageOrArchive(pathNewInfo.toString())) {
                        pathNewInfo.setMinPage(page);
                        // The new file keeps the current side value as its rotation.
                        pathNewInfo.setRotation(fileSide);
                        setFileName(pathNewInfo.toString());
                        openPath(pathNewInfo.toString(), page, -999);
                    } else {
                        MyApp.core.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{fileName});
                    }
                    return;
                }
            }
            final int openPageIndex = page;
            final boolean viewTwoPage = m_ViewTwoPage;
            Runnable openPage = () -> openFileAt(openPageIndex, viewTwoPage);
            openPage.run();
        } catch (Exception ex) {
        }
    }

    public void refreshView() {
        try {
            if (onListener != null) {
                onListener.onPauseView();
            } else {
                sendMessage(MessageCode.WM_VIEW_CHANGE);
            }
        } catch (Exception ee) {
        }
    }

    @Override
    protected void onTocPage(int page, boolean m_ViewTwoPage) {
        try {
            isMultiPage();
            showMenu();
            if (!m_ViewTwoPage)
                m_ViewTwoPage = MyApp.core.isViewTwoPage();
            {
                SplitMode splitMode = getOption().splitMode;
                if (splitMode == SplitMode.TWO_PAGE) {
                    if (!isLastPageOdd()) {
                        // In TWO_PAGE mode the page is aligned to a spread. With an even last
                        // page, 5 becomes 4. With an odd last page, 4 becomes 5, 3 stays 3, and 0
                        // stays 0.
                        page = (page / 2 * 2);
                    } else {
                        if (page > 0)
                            page = (page / 2 * 2) + 1;
                    }
                }
            }
            int pageMax = getPageMax_Real();
            // The page is mirrored and clamped to 0..pageMax-1. Asking for the page already shown
            // does nothing.
            if ((!isDoublePageSpread() || pageMax != 1) && getPageInfo_Image() == null) {
                if ((page = getMirroredPage(page)) >= pageMax)
                    page = pageMax - 1;
                if (page < 0) page = 0;
                if (getPage_Real() == page)
                    return;
            }
            currentPage = page;
            FileRecord pathInfo = FileRecord.parse(getFileName());
            if (null == pathInfo)
                return;
            final String path = StorageHelper.trimPath(getContext(), pathInfo.getFirstSegment());
            final String parent = AppUtils.getParentPath(path);
            // For a relative alias to a supported file, the page indexes the files of the parent
            // folder. Images and archives go to the auto-open request and anything else to the
            // app-level open request.
            if (StorageHelper.isRelativeAlias(getContext(), path)) {
                try {
                    if (isSupportedFile(path)) {
                        List children = MyApp.core.listFolder(getRootActivity(), parent, false);
                        if (children != null && !children.isEmpty()) {
                            List names = new ArrayList(children);
                            PageRepository.listDefault(names, PageRepository.EntryType.FILE);
                            if (currentPage >= 0 && currentPage < names.size()) {
                                FileRecord record = new FileRecord((FileRecord) names.get(currentPage));
                                String spec = record.toString();
                                if (BaseEzView.isImageOrArchive(spec)) {
                                    record.setMinPage(currentPage);
                                    sendMessage(MessageCode.CODE_FILE_OPEN_REQ_AUTO, new String[]{record.toString()});
                                } else {
                                    MyApp.core.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{record.toString()});
                                }
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
            final String fileName = getPageFileName(currentPage);
            if (!fileName.isEmpty()) {
                FileRecord pathNewInfo = FileRecord.parse(fileName);
                if (null != pathNewInfo) {
                    // A file named by the page opens at its page 0.
                    currentPage = 0;
                    int newPage = currentPage;
                    if (BaseEzView.isImageOrArchive(pathNewInfo.toString())) {
                        pathNewInfo.setMinPage(currentPage);
                        pathNewInfo.setRotation(fileSide);
                        setFileName(pathNewInfo.toString());
                        openPath(pathNewInfo.toString(), newPage, -999);
                    } else {
                        MyApp.core.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{pathNewInfo.toString()});
                    }
                    return;
                }
            }
            // Fallback: the progress dialog resolves the page to a file. Nothing happens if it
            // refuses the change or the file is unchanged.
            if (!PageRepository.getProgressDialog().changePage(getContext(), currentPage, m_ViewTwoPage))
                return;
            pathInfo = PageRepository.getProgressDialog().getCurrentFile(getContext());
            if (pathInfo == null || pathInfo.isUnchanged())
                return;
            int newPage = currentPage;
            if (BaseEzView.isImageOrArchive(pathInfo.toString())) {
                pathInfo.setMinPage(currentPage);
                setFileName(pathInfo.toString());
                openPath(pathInfo.toString(), newPage, -1);
            } else {
                MyApp.core.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{pathInfo.toString()});
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the parsed path at its stored minimum page and rotation. Returns false if the path
     * cannot be parsed.
     */
    public boolean hasPrevFile(String path) {
        FileRecord pathInfo = FileRecord.parse(path);
        if (null == pathInfo)
            return false;
        return openDirect(pathInfo.toString(), pathInfo.getMinPage(), pathInfo.getRotation());
    }

    @Override
    public boolean isAutoScrollAllowed(int minSec) {
        if (minSec < 100)
            return false;
        if (minSec > 600000)
            return false;
        if (autoScrollTime == minSec)
            return false;
        autoScrollTime = minSec;
        resetAutoPlay(false);
        return true;
    }

    /**
     * Resets the attempt counter. With defaultEnabled on the main thread it opens synchronously,
     * otherwise through openPath. Any exception yields false.
     */
    public boolean openDirect(final String fileName, int page, int select) {
        try {
            openAttempts = 0;
            if (defaultEnabled) {
                if (ThreadUtil.checkMainThread(false)) {
                    return openFileInternal(fileName, page, select);
                }
            }
            return openPath(fileName, page, select);
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Each call decrements updateFlag and only the call that brings it to exactly 0 stops and
     * restarts auto-scroll, so nested beginUpdate/endBatch pairs restart it once. A surplus call
     * that drives the counter below 0 resets it to 0 and does nothing else.
     */
    public void endBatch() {
        try {
            if (--updateFlag > 0)
                return;
            if (updateFlag < 0) {
                updateFlag = 0;
                return;
            }
            stopAutoScrollAndNotify(false);
            onAutoScrollStart();
        } catch (Exception ee) {
        }
    }

    /**
     * Refused while working or loading. A path that is neither an image nor an archive is passed
     * to the app-level open request and reported as opened.
     */
    public boolean openPath(String path, int page, int select) {
        if (isWorking())
            return false;
        if (isLoading())
            return false;
        if (!BaseEzView.isImageOrArchive(path)) {
            MyApp.core.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{path});
            return true;
        }
        openAttempts = 0;
        if (pdfThreadOpen) {
            return openFile(path);
        } else {
            try {
                if (!isLoading()) {
                    boolean result;
                    try {
                        // openPageAt runs only after a successful load. finishOpen runs even if
                        // loading throws, and that exception is then caught below and reported
                        // with MSG_SHOW.
                        result = loadFile(path, page, select);
                        if (result)
                            openPageAt(path, page, select);
                    } finally {
                        finishOpen();
                    }
                    return result;
                }
            } catch (Exception ex) {
                sendMessage(MessageCode.MSG_SHOW);
            }
        }
        return false;
    }

    public void setBackColorMode(int mode) {
        setBackColorMode(ColorOption.fromIndex(mode));
    }

    public void setAniGif(boolean b) {
    }

    private static class OpenRequest {
        public int page = 0;
        public int option = 0;
        public int flags = 0;
        public final String path;

        public OpenRequest(String path) {
            this.path = path;
        }

        public void set(int page, int option) {
            this.page = page;
            this.option = option;
        }

        public OpenRequest(String path, int page, int option) {
            this(path);
            set(page, option);
        }
    }

    /**
     * Per-file view state. An empty or null name counts as no name.
     */
    public static class FileData {
        public PointF point;
        public EntryMode mode = EntryMode.NONE;
        public float scale = 1.0F;
        public int index = 0;
        private String name = "";

        public boolean hasName() {
            String current = name;
            return current != null && !current.isEmpty();
        }

        public void clearName() {
            name = "";
        }

        public EntryMode getMode() {
            return mode;
        }

        public String getName() {
            return name;
        }

        public void setMode(EntryMode mode) {
            this.mode = mode;
        }

        // Setting a new name also resets the mode.
        public void setName(String name) {
            this.name = name;
            setMode(EntryMode.NONE);
        }
    }
}
