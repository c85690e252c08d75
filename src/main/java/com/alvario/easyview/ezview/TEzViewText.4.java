package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import app.html.CharUtil;
import com.alvario.easyview.MyApp;
import java.util.List;
import java.util.Timer;
import layout.LayoutMode;
import app.viewer.option.PageDirection;
import app.viewer.option.PageTurnMethod;
import app.viewer.option.ReadingDirection;
import app.viewer.option.ScrollMode;
import app.viewer.option.TapGestureDetector;
import tts.text.HighlightType;
import render.PageEntry;
import render.SelectionState;
import tts.text.TextSplitMode;
import app.text.TextBuffer;
import app.config.AppUtils;
import app.config.GestureConfig;

public class TEzViewText extends BaseEzView {

	public Paint textPaint;
	private final List loadedMarks;
	private final List bookmarks;
	private int columnCount;
	public boolean vertical;
	public LayoutMode writingMode;
	public TextBuffer textBuffer;
	private final char[] charBuffer;

	private boolean autoSize;
	private boolean autoScroll;
	private boolean autoScrollPending;
	public  boolean isCursorVisible;
	private long animStartTime;
	private Bitmap pageBitmap;
	private TapGestureDetector cursorOverlay;
	private GestureListener gestureListener;
	private Timer autoScrollTimer;
	private BlockListener pendingTask;
	private long lastTouchTime;
	public  boolean directDraw;
	private boolean drawing;
	private boolean autoScrolling;
	private int pendingPage;
	private TextSplitMode currentPage;

	private static class Bookmark extends PageEntry {
		public Bookmark(String name, String path, String chars) {
			super(name, path, chars);
		}
	}

	private boolean handleSwipe(MotionEvent event) {
		boolean bothEnabled = false;
		try {
			if (event.getPointerCount() >= 2)
				return false;
			long time = event.getEventTime() - event.getDownTime();
			if (time > 400)
				return false;
			double angle = AppUtils.absoluteAngleDegrees(lastDownPoint.x - event.getX(), lastDownPoint.y - event.getY());
			float deltaY = lastDownPoint.y - event.getY();
			boolean horizontalEnabled = MyApp.config.getReadingDirection() != ReadingDirection.NONE;
			boolean verticalEnabled = getAppSettings(true) != ScrollMode.NONE;
			if (!(horizontalEnabled || verticalEnabled))
				return false;
			if (horizontalEnabled && verticalEnabled)
				bothEnabled = true;
			PageTurnMethod turnMethod = PageTurnMethod.NONE;
			turnMethod = angle <= 45.0 ? PageTurnMethod.DRAG_HORZ : PageTurnMethod.DRAG_VERT;
			if (!bothEnabled) {
				turnMethod = !horizontalEnabled && turnMethod == PageTurnMethod.DRAG_HORZ ? PageTurnMethod.NONE : turnMethod;
				turnMethod = !verticalEnabled && turnMethod == PageTurnMethod.DRAG_VERT ? PageTurnMethod.NONE : turnMethod;
			}
			turnMethod = !horizontalEnabled && turnMethod == PageTurnMethod.DRAG_HORZ ? PageTurnMethod.NONE : turnMethod;
			turnMethod = !verticalEnabled && turnMethod == PageTurnMethod.DRAG_VERT ? PageTurnMethod.NONE : turnMethod;
			if (turnMethod == PageTurnMethod.NONE)
				return false;
			float deltaX = lastDownPoint.x - event.getX();
			float swipeDist = Math.abs(deltaY) >= Math.abs(deltaX) ? deltaY : deltaX;
			if (Math.abs(swipeDist) <= GestureConfig.swipeThreshold)
				return false;
			boolean forward = !(swipeDist < 0.0f);
			if (turnMethod == PageTurnMethod.DRAG_HORZ) {
				ReadingDirection readingDir = MyApp.config.getReadingDirection();
				if (readingDir == ReadingDirection.NONE)
					return false;
				if (readingDir == ReadingDirection.VIEW_DIRECTION)
					forward ^= vertical && writingMode == LayoutMode.VERT_RTL || MyApp.config.getPageDirection() == PageDirection.RIGHT_LEFT
							? true : false;
				else if (readingDir == ReadingDirection.RIGHT_LEFT)
					forward ^= true;
			}
			navigateFile(forward);
			return true;
		} catch (Exception ignored) {
		}
		return false;
	}

	private int indexOfName(String name) {
		for (int i = 0; i < this.bookmarks.size(); i++) {
			String bookmarkName = ((Bookmark) this.bookmarks.get(i)).getName();
			if (bookmarkName.equals(name))
				return i;
		}
		return -1;
	}

	static boolean isAutoScroll(TEzViewText ezViewText) {
		return ezViewText.autoScroll;
	}

	private float drawChars(Canvas canvas, Paint paint, char[] buffer, int offset, int length,
			int charIndex, float screenX, float screenY, float lastCharWidth, HighlightType highlightType,
			TextSplitMode page, TextSplitMode line) {
		if (canvas == null)
			return lastCharWidth;
		try {
			applyLinkColor(paint, line.isLink);
			// a lone object marker is not drawn
			if (length == 1 && buffer[offset] == '\u0006')
				return 0.0f;
			drawCharRun(canvas, buffer, offset, length, screenX, screenY, lastCharWidth, highlightType,
					paint, false, line);
			// hyphen after a word broken at the end of the line
			if (isPagingEnabled() && charIndex == page.endIndex - 1
					&& charIndex > 0 && charIndex < this.textBuffer.size() - 2 && page.hyphenate) {
				float hyphenWidth = charWidth('-', line.charStyle, line.bold, line.italic, line.halfWidth);
				charBuffer[0] = '-';
				drawCharRun(canvas, charBuffer, 0, 1, screenX + lastCharWidth, screenY, hyphenWidth, highlightType,
						paint, false, line);
				lastCharWidth += hyphenWidth;
			}
		} catch (Exception e) {
			// drawing errors are ignored
		} finally {
			applyHighlightColor(paint, line.isLink);
		}
		return lastCharWidth;
	}

	private boolean onDoubleTapEvent2(MotionEvent event) {
		return false;
	}

	private float getPaddingLeft2(TextSplitMode page) {
		return scaledOffset(page.paddingLeft);
	}

	private int binarySearchLine(List list, int key) {
		int low = 0;
		if (list == null || list.isEmpty())
			return -1;
		int high = list.size() - 1;
		while (low <= high) {
			int mid = (low + high) / 2;
			int midValue = ((PageItem) list.get(mid)).getPageIndex();
			int diff = key - midValue;
			if (diff == 0) {
				return mid;
			}
			if (diff < 0) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}
		}
		return -1;
	}

	static BlockListener getScrollTask(TEzViewText ezViewText) {
		return ezViewText.pendingTask;
	}

	private float drawCharsHighlighted(Canvas canvas, Paint paint, char[] buffer, int offset, int length,
			int charIndex, float screenX, float screenY, float lastCharWidth,
			HighlightType highlighttype, TextSplitMode page, TextSplitMode line) {
		try {
			applyLinkColor(paint, line.isLink);
			// a lone object marker is not drawn
			if (length == 1 && buffer[offset] == '\u0006') {
				return 0.0f;
			}
			drawCharRun(canvas, buffer, offset, length, screenX, screenY, lastCharWidth, highlighttype, paint,
					canBreakAfter(this.textBuffer.chars[charIndex]), line);
			// hyphen after a word broken at the end of the line
			if (isPagingEnabled() && charIndex == page.endIndex - 1
					&& charIndex > 0 && charIndex < this.textBuffer.size() - 2 && page.hyphenate) {
				float hyphenWidth = charWidth('-', line.charStyle, line.bold, line.italic, line.halfWidth);
				drawChar(canvas, '-', screenX, screenY + lastCharWidth, hyphenWidth, highlighttype, paint,
						canBreakAfter('-'), line);
				lastCharWidth += hyphenWidth;
			}
		} catch (final Exception e) {
			// drawing errors are ignored
		} finally {
			applyHighlightColor(paint, line.isLink);
		}
		return lastCharWidth;
	}

	private boolean drawLine(SelectionState selectionState, Canvas canvas, boolean isFirstLine, int lineY,
			Paint paint, boolean sepLine) {
		return drawLineAt(selectionState, canvas, isFirstLine, lineY, paint, sepLine, null);
	}

	private float getPaddingRight2(TextSplitMode page) {
		return scaledOffset(page.paddingRight);
	}

	private int findText(String keyword) {
		try {
			int i = 0;
			while (i < textBuffer.size()) {
				CharUtil charUtil = getCharInfo(textBuffer, i);
				if (charUtil != CharUtil.NONE) {
					int found = textBuffer.indexOf(i + 3, keyword, false);
					if (found >= 0) {
						return found;
					}
					i += 40;
				} else {
					i++;
				}

			}
		} catch (final Exception e) {
		}

		return -1;
	}

	static TapGestureDetector getLayout(TEzViewText ezViewText) {
		return ezViewText.cursorOverlay;
	}

	static GestureListener getGestureListener(TEzViewText ezViewText) {
		return ezViewText.gestureListener;
	}

	private void postRunnable(Runnable runnable, boolean atFront) {
		try {
			if (thumbEnabled || directDraw) {
				runnable.run();
			} else {
				synchronized (loadedMarks) {
					if (atFront)
						loadedMarks.add(0, runnable);
					else
						loadedMarks.add(runnable);
				}
				startTimer();
			}
		} catch (final Exception e) {
		}

	}

}
