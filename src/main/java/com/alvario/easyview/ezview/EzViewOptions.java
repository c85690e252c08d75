package com.alvario.easyview.ezview;

import app.image.AutoCrop;
import app.viewer.option.ColorOption;
import app.viewer.option.PageDirection;
import app.viewer.option.ViewLayout;

import android.graphics.Rect;

/**
 * EzView 뷰어의 설정 값들을 담는 Options 클래스입니다.
 */
public class EzViewOptions {

    /**
     * Everything from here down is a public mutable field with no validation, so callers must keep
     * the values in range themselves.
     */
    public AutoCrop autoCrop = AutoCrop.NONE;
    public SizeUnit pageGapUnit = SizeUnit.PERCENT;

    public ColorOption pageColor = ColorOption.BLACK;
    public int pageGap = 0;
    public PageDirection direction = PageDirection.LEFT_RIGHT;
    public final PageAnimation effects = new PageAnimation();
    /** 여백 설정 */
    public final PageMargins margins = new PageMargins();

    /** 요청된 분할 모드 */
    public ViewLayout requestedSplitMode;
    /** 적용된 분할 모드 */
    public ViewLayout splitMode = requestedSplitMode = ViewLayout.AUTO;

    public boolean fitToWidth = false;
    public boolean stretch = false;

    public int rotateAngle = 0;
    public boolean smoothScroll = false;

    public int thumbSize = 20;

    public boolean animate = true;
    public int scrollSpeed = 30;
    public int zoomStep = 30;

    public int topPadding = 20;

    /** Pages shown last to first. */
    public boolean reverseOrder = false;
    /** Whether the gap between the halves of a split page is cut away. */
    public boolean cutSpace = false;
    /** The part of a split page shown (0 first). */
    public int splitIndex = 0;
    public int bottomPadding = 20;

    /**
     * 크기 단위 열거형
     */
    public enum SizeUnit {
        PIXEL,
        PERCENT;

        /**
         * int 코드로부터 해당 SizeUnit 반환
         */
        public static SizeUnit fromCode(int code) {
            // Unknown codes, including negative ones, fall back to PERCENT rather than failing.
            for (SizeUnit data : values()) {
                if (code == data.toCode())
                    return data;
            }
            return PERCENT;
        }

        public int toCode() {
            // The code is the declaration position, so PIXEL is 0 and PERCENT is 1. Reordering or
            // inserting constants changes what stored codes mean.
            return this.ordinal();
        }
    }

    /**
     * 페이지 여백 설정 모음
     */
    public static class PageMargins {
        public int defaultRatio = 50;
        /** 좌측 여백 */
        public int left = 0;
        /** 우측 여백 */
        public int right = 0;
        /** 상단 여백 */
        public int top = 0;
        /** 하단 여백 */
        public int bottom = 0;

        /**
         * Rect 객체로 변환
         *
         * @return 좌/우/상/하 여백이 담긴 Rect
         */
        public Rect toRect() {
            // Each margin is copied into a new Rect, so later edits to these fields do not change
            // a Rect already returned.
            Rect it = new Rect();
            it.left = left;
            it.right = right;
            it.top = top;
            it.bottom = bottom;
            return it;
        }

        /**
         * 여백 설정을 기본값으로 초기화
         */
        public void reset() {
            // Restores the same values as the field initializers, so a reset object matches a
            // fresh one.
            defaultRatio = 50;
            left = 0;
            right = 0;
            top = 0;
            bottom = 0;
        }
    }
}
