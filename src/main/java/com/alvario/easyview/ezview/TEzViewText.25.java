package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.view.ScaleGestureDetector;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.imageview.ImageViewBase.ViewState;
import app.config.GestureConfig;
import download.SerialTaskQueue;
import java.util.ArrayList;
import java.util.List;
import app.viewer.option.SelectionUnit;
import app.viewer.option.SpacingMode;
import pager.CharType;
import tts.text.LineInfo;
import pager.PageBase;
import pager.PageSource;
import pager.PagerBase;
import app.text.AttributeMap;
import app.text.TextBuffer;
import textutil.TextUtils2;

public class TEzViewText extends BaseEzView {
    public int cursorRow;
    public boolean autoScrolling2;
    public boolean drawEnabled;
    private int columnWidth;
    private TEzViewText.BlockListener pendingTask;

    public class LayoutBuilder { // 텍스트를 화면에 맞춰서 출력정보 만들기
        private final List lines = new ArrayList<>();
        TextBuffer source = null;
        List layouts = null;
        AttributeMap cache = null;

        private SelectionUnit wordWrapType;
        private boolean breakOnSpaces;
        private int lineCount;
        private boolean rebuilt = false;
        private boolean pending = false;

        /**
         * Defaults come from the view's current settings. The with methods override them
         * afterwards.
         */
        public LayoutBuilder() {
            this.lineCount = 0;
            this.wordWrapType = getWordWrapType();
            this.breakOnSpaces = isTagEnabled();
        }

        public final void addLine(int lineInfo) {
            this.addLineWithFlags(lineInfo, false, false);
        }

        public final void addLineWithFlag(int lineInfo, boolean spaced) {
            this.addLineWithFlags(lineInfo, spaced, false);
        }

        public final void addLineWithFlags(int start, boolean end, boolean space) {
            this.addEntry(start, end, space, false);
        }

        /**
         * layouts must be set through setSources before any add call.
         */
        public final void addEntry(int start, boolean end, boolean spaced, boolean u2) {
            LineInfo il = new LineInfo(start, end, spaced, u2);
            this.layouts.add(il);
        }

        /**
         * Order matters: whitespace is tested first, then letters, then digits. '.', ',', '-' and
         * '+' count as NUMBER so they group with digits. Other characters below 128 are SPEC, 128
         * to 255 are ASCII, and anything above is DBCS.
         */
        public CharType classifyChar(char c, boolean b) {
            if (this.isSplitChar(c)) {
                return CharType.SPLIT;
            } else if (TextUtils2.isAsciiOrFullwidthLetter(c, b)) {
                return CharType.ALPHA;
            } else if (TextUtils2.isDigitChar(c, b)) {
                return CharType.NUMBER;
            } else if (c != '.' && c != ',' && c != '-' && c != '+') {
                if (c < 128) {
                    return CharType.SPEC;
                } else {
                    return c <= 255 ? CharType.ASCII : CharType.DBCS;
                }
            } else {
                return CharType.NUMBER;
            }
        }

        /**
         * CR and LF count as word characters here, unlike isSplitChar.
         */
        boolean isWordChar(char c3) {
            return
                    c3 >= 'a' && c3 <= 'z' ? true
                    : c3 >= 'A' && c3 <= 'Z' ? true
                    : c3 == '\r' ? true
                    : c3 == '\n';
        }

        boolean isSplitChar(char c3) {
            return c3 == '\t' ? true : TextUtils2.isNewlineOrSpace(c3);
        }

        /**
         * Each guard below returns without touching state. Line offsets are cleared only once
         * every precondition passes.
         */
        public void layoutText() {
            if (this.source == null) {
            } else if (this.layouts == null) {
            } else if (this.cache == null) {
            } else if (isLoading()) {
            } else if (isTocReady()) {
            } else if (TEzViewText.this.getFileName().isEmpty()) {
            } else if (this.source.size() <= 0) {
            } else {
                this.pending = isLayoutPending();
                drawEnabled = MyApp.settings.isSinglePage();
                cursorRow = -1;
                autoScrolling2 = false;
                // Offsets are cleared before the client-size check, so a zero-sized view leaves
                // them empty rather than stale.
                TEzViewText.getLineOffsets(TEzViewText.this).clear();
                refreshAll();
                if (TEzViewText.this.clientWidth <= 0.0F) {
                } else if (TEzViewText.this.clientHeight <= 0.0F) {
                } else {
                    getTextInfo();
                    // These are cleared in place. The lists are the caller's objects from
                    // setSources, so the caller sees the reset.
                    this.layouts.clear(); // 레이아웃 정보만 제거
                    this.cache.clear();
                    clearTokens();
                    this.lineCount = 0;
                    // The buffer is checked only when a forced spacing mode is set.
                    if (TEzViewText.this.getTextArrange_ForceLineType() != SpacingMode.NONE) {
                        TEzViewText.this.checkBuffer(this.source);
                    }
                    layoutLines();
                    // Offsets are cleared again because refreshAll and layoutLines run in between,
                    // before being replaced with this builder's lines.
                    TEzViewText.getLineOffsets(TEzViewText.this).clear();
                    TEzViewText.getLineOffsets(TEzViewText.this).addAll(this.lines);
                }
            }
        }

        public void prepareAndLayout(TextBuffer src, List dst, AttributeMap cache) {
            this.setSources(src, dst, cache);
            System.currentTimeMillis();
            this.layoutText();
            System.currentTimeMillis();
        }

        public void setSources(TextBuffer s, List l, AttributeMap a) {
            this.source = s;
            this.layouts = l;
            this.cache = a;
        }

        public LayoutBuilder withMultiline(boolean v) {
            this.breakOnSpaces = v;
            return this;
        }

        public LayoutBuilder withWordWrapType(SelectionUnit v) {
            this.wordWrapType = v;
            return this;
        }
    }

    private class PageItem {
        protected Bookmark pageRef = null;
        protected int pageIndex = -1;
        protected boolean ready = false;
        public int flags = 0;

        public Bitmap getBitmap() {
            return this.pageRef == null ? null : this.pageRef.getBitmap();
        }

        public Bitmap loadBitmap() {
            return null;
        }

        public void onBitmapLoaded(Bitmap b) { }

        public Bookmark getPageRef() {
            return this.pageRef;
        }

        public int getPageIndex() {
            return this.pageIndex;
        }

        public SerialTaskQueue getPainter() {
            return TEzViewText.getPagerHandler(TEzViewText.this);
        }

        public int getHeight2() {
            // With no page reference the size is 1 rather than 0. A loaded bitmap's size takes
            // priority over the reference's stored height, and the same holds for width.
            return this.pageRef == null ? 1 : this.getBitmap() != null ? this.getBitmap().getHeight() : this.pageRef.height;
        }

        public boolean isReady() {
            return this.ready;
        }

        public void release() {
            this.reset();
            this.pageRef = null;
        }

        /**
         * reset keeps pageRef. Only release drops it as well.
         */
        public void reset() {
            this.pageIndex = -1;
            this.ready = false;
        }

        public void setReady(boolean b) {
            this.ready = b;
        }

        public void setPageRef(Bookmark bmk) {
            this.pageRef = bmk;
        }

        public void setPageIndex(int index) {
            this.pageIndex = index;
        }

        public int getWidth2() {
            return this.pageRef == null ? 1 : this.getBitmap() != null ? this.getBitmap().getWidth() : this.pageRef.width;
        }
    }

    private class PageAdapter extends PagerBase {
        @Override
        protected int getCount2() {
            return TEzViewText.this.getCount();
        }

        @Override
        protected PageBase createPage() {
            return new PageBitmap();
        }

        @Override
        protected int getPageOffset(int index) {
            return TEzViewText.this.getStartOffset(index);
        }

        @Override
        protected void onPageChanged() {
            TEzViewText.this.refreshPages();
        }
    }

    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float lastScale = 1.0F;

        private boolean isZoomAllowed() {
            return MyApp.settings.isHorizontalZoom() || MyApp.settings.isVerticalZoom();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (getState() != ViewState.ZOOM) {
                return false;
            } else if (!isZoomAllowed()) {
                setState(ViewState.NONE);
                return false;
            } else {
                GestureConfig.GestureAxis gestureAxis = GestureConfig.detectAxis(detector);
                // lastScale is set only in onScaleBegin within this listener, so e is the step's
                // scale factor minus 1. A factor of 1.2 gives e = 0.2, which becomes 2000 after
                // the 10000 multiplier below.
                float e = detector.getScaleFactor() - lastScale;
                if (e == 0.0F) {
                    return false;
                } else if (Math.abs(e) < 0.15F) {
                    return false;
                } else if (gestureAxis == GestureConfig.GestureAxis.NONE) {
                    return false;
                } else if (gestureAxis == GestureConfig.GestureAxis.VERT) {
                    // Vertical pinches change line spacing. The layout is invalidated and
                    // zoomChanged is set only when changeLineSpace reports a change.
                    if (MyApp.settings.isVerticalZoom() && changeLineSpace(e * 10000.0F)) {
                        invalidateLayout();
                        zoomChanged = true;
                        return true;
                    } else {
                        return false;
                    }
                } else if (gestureAxis == GestureConfig.GestureAxis.HORZ) {
                    // Horizontal pinches change font size, with the same invalidate-on-change rule
                    // as the vertical branch.
                    if (MyApp.settings.isHorizontalZoom() && adjustFontSize(e * 10000.0F)) {
                        invalidateLayout();
                        zoomChanged = true;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastScale = 1.0F;
            // Returning false here makes the detector skip the rest of this gesture. The state is
            // reset so the view does not stay in ZOOM.
            if (!isZoomAllowed()) {
                setState(ViewState.NONE);
                return false;
            } else {
                setState(ViewState.ZOOM);
                return true;
            }
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            if (!isZoomAllowed()) {
                setState(ViewState.NONE);
            } else {
                // ZOOM_END is kept apart from NONE, so code reading the state can tell that a
                // pinch just finished.
                setState(ViewState.ZOOM_END);
            }
        }
    }

    private static class Bookmark extends PageSource {
        public Bookmark(String url, String title, String downloadPath) {
            super(url, title, downloadPath);
        }
    }
}
