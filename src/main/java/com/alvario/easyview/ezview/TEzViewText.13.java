package com.alvario.easyview.ezview;

import app.config.ColorUtils;
import app.files.FileRecord;
import app.html.StyleFlag;
import app.image.BitmapConfigs;
import app.reader.settings.MessageCode;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.viewer.option.Command;
import app.viewer.option.ReadDirection;
import app.viewer.option.ReadingDirection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.alvario.easyview.MyApp;
import download.SerialTaskQueue;
import java.util.ArrayList;
import java.util.List;
import layout.LayoutMode;
import loader.SourceLoader;
import com.alvario.easyview.ezview.PageItem;
import com.alvario.easyview.ezview.PageTurnTask;
import tts.text.SvgDecoder;

public class TEzViewText extends BaseEzView {

	public boolean bitmapCacheOff = false;
	private final char[] charBuffer;
	private final Rect bounds;
	private final PageTurnTask drawInfo;
	private final CursorHandle cursor;
	public TextBuffer textBuffer;
	public int charPosition;
	public Paint textPaint;
	public int currentRow;
	public int currentPage;
	public boolean vertical;
	public LayoutMode writingMode;
	private int lineHeight;
	private final PageAdapter pageCache;
	private Bitmap backBuffer;
	private SerialTaskQueue animator;
	private final SvgDecoder lineTracker;
	private final SvgDecoder bottomMargin;
	private BlockListener pendingTask;
	private boolean autoScroll;
	private boolean cursorVisible;
	private final List lineList;
	private final Rect bitmapSrc;
	private SourceLoader.Source bitmapSource;
	private boolean fitToWidth;
	private boolean autoScroll2;
	private boolean autoSize;
	private Bitmap pageBitmap;
	private float animTo;
	private int animSteps;
	private int columnCount2;
	private int scrollOffset;

	public boolean reloadTheme(boolean doScroll) {
		try {
			if(textBuffer.size() <= 0)
				return false;
			// guards against re-entry while the colors are being rebuilt
			if(cursorVisible)
				return false;
			try {
				cursorVisible = true;
				getOption().spacingBefore = Color.parseColor(ColorUtils.blendHex("#F9A825", backColor, 0.9F));
				getOption().spacingBefore = ColorUtils.blend(getOption().spacingBefore, getOption().indent, 0.9F);
				updateTextColor();
				updateBackColor();
				getOption().shift = Color.parseColor(ColorUtils.blendHex(getOption().backgroundColor, backColor, 0.3F));
				getOption().tabWidth = Color.parseColor(ColorUtils.blendHex(getOption().backgroundColor, backColor, 0.5F));
				getOption().tabWidth = ColorUtils.blend(Color.parseColor("#00FF00"), getOption().tabWidth, 0.2F);
				if(ColorUtils.isDark(backColor)) {
					getOption().baseline = Color.parseColor(ColorUtils.blendHex("#0000FF", backColor, 0.7F));
					getOption().baseline = ColorUtils.blend(getOption().baseline, getOption().indent, 0.7F);
				} else {
					getOption().baseline = Color.parseColor(ColorUtils.blendHex("#0000FF", "#FFFFFF", 0.8F));
					getOption().baseline = ColorUtils.blend(getOption().baseline, backColorInt, 0.8F);
					getOption().baseline = ColorUtils.blend(getOption().baseline, getOption().indent, 0.7F);
				}
				getTextInfo();
				if(doScroll && charPosition > 0 && getCount() > 0) {
					currentRow = rowForOffset(charPosition, true, false);
					int tmp = getRowLast();
					if(currentRow > tmp)
						currentRow = tmp;
					if(currentRow < 0)
						currentRow = 0;
					currentPage = rowToTop(currentRow);
				}
				if(thumbEnabled)
					return false;
				refreshView();
			} finally {
				cursorVisible = false;
			}
			return true;
		} catch(Exception ignored) {
			return true;
		}
	}

	public int adjustLine(int targetRow, boolean alignToTop) {
		try {
			if(isSelectOptionEnabled() && targetRow >= 0 && targetRow < getCount() - 1) {
				targetRow = snapToBreak(targetRow, alignToTop);
			}
		} catch(Exception ignored) {

		}
		return targetRow;
	}

	public boolean ensureBitmapDefault() {
		return ensureBitmap((int) clientWidth, (int) clientHeight);
	}

	public boolean openPath(String filePath, int pageNum) {
		try {
			if(defaultEnabled) {
				return openFileAt(filePath, pageNum);
			} else {
				return openDocument(filePath, pageNum);
			}
		} catch(Exception ignored) {
			return false;
		}
	}

	public void releaseCursorEnd() {
		if(!autoScroll)
			return;
		try {
			if(getCursorEnd() != null)
				getCursorEnd().showHandle();
		} catch(Exception ignored) {

		}
	}

	@Override
	public boolean isLoading3() {
		try {
			return pendingTask != null && pendingTask.flinging;
		} catch(Exception ignored) {
			return false;
		}
	}

	public void refreshView() {
		try {
			lineTracker.clear();
			if(thumbEnabled)
				return;
			Point p = getDrawCache_Line();
			int i = p.x;
			int j = p.y;
			if(isBlindLineActive()) {
				int k = getPageLine();
				int m = autoSize ? getPageLine() * 2 : k;
				j += m;
			}
			if(i < 0)
				i = 0;
			if(j >= getCount())
				j = getCount() - 1;
			if(j < 0)
				j = 0;
			drawPages(i, j);
		} catch(Exception ignored) {

		}
	}

	public boolean applyDirection(boolean base) {
		ReadingDirection mode = MyApp.instance.getReadingDirection();
		if(mode == ReadingDirection.VIEW_DIRECTION) {
			if(vertical && writingMode == LayoutMode.VERT_RTL) {
				return !base;
			} else if(MyApp.instance.getReadDirection() == ReadDirection.RIGHT_LEFT) {
				return !base;
			}
		} else if(mode == ReadingDirection.RIGHT_LEFT) {
			return !base;
		}
		return base;
	}

	protected boolean ensureBitmap(int w, int h) {
		boolean created = false;
		if(!bitmapCacheOff && !isCompact()) {
			pageBitmap = null;
			drawCanvas = null;
		} else {
			if(w <= 0 || h <= 0) {
				w = (int) clientWidth;
				h = (int) clientHeight;
			}
			if(w <= 0 || h <= 0) {
				w = getWidth();
				h = getHeight();
			}
			if(w > 0 && h > 0) {
				if(pageBitmap == null || pageBitmap.getWidth() != w || pageBitmap.getHeight() != h) {
					pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					drawCanvas = new Canvas(pageBitmap);
					drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					created = true;
				} else if(drawCanvas == null && pageBitmap != null) {
					drawCanvas = new Canvas(pageBitmap);
					drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					created = true;
				}
			}
		}
		return created;
	}

	public boolean openSpec(String uri) {
		FileRecord info = FileRecord.parse(uri);
		if(null == info)
			return false;
		return openDocument(info.toString(), info.getMinPage());
	}

	public void releaseCursorStart() {
		if(!autoScroll)
			return;
		try {
			if(getCursorStart() != null)
				getCursorStart().showHandle();
		} catch(Exception ignored) {

		}
	}

	@Override
	public boolean isEpubWithImages() {
		boolean result = super.isEpubWithImages();
		if(result)
			columnCount2 = 1;
		return result;
	}

	public void drawPages(int currentRow, int targetRow) {
		if(isDrawInfo())
			return;
		try {
			lineTracker.clear();
			if(currentRow < 0)
				currentRow = 0;
			if(targetRow >= getCount()) {
				targetRow = getCount() - 1;
			}
			if(targetRow < 0)
				targetRow = 0;
			int pageSize = getPageLine() * 3;
			if(autoSize && !vertical) {
				pageSize += getPageLine();
			}
			if(pageSize < 50)
				pageSize = 50;
			// keep cached pages within a margin around the visible rows
			this.pageCache.setStart(currentRow - pageSize);
			this.pageCache.setEnd(pageSize + targetRow);
			int renderIndex = 0;
			for(int j = currentRow; j <= targetRow; j++) {
				int cacheIndex = j;
				if(!thumbEnabled && isBlindLineActive() && renderIndex <= this.animSteps) {
					int offset = getPageLine();
					if(autoSize) {
						offset = getPageLine() * 2;
					}
					cacheIndex = offset + currentRow + renderIndex;
				}
				renderIndex++;
				PageItem pageItem = this.pageCache.getItem(cacheIndex);

				if(pageItem != null) {
					lineTracker.add(pageItem.getHeight2());
					if(!pageItem.release()) {
						pageItem.setReady(true);
						Canvas canvas = new Canvas(pageItem.getPainter());
						canvas.drawPaint(this.textPaint);
						canvas.drawColor(0, PorterDuff.Mode.CLEAR);
						boolean drawn;
						drawn = drawLine(pageItem, canvas, false, cacheIndex, textPaint, false);

						if(drawn && autoSize && !vertical) {
							drawLine(pageItem, canvas, true, cacheIndex + getPageLine(), textPaint, false);
						}
					}
				}
			}
		} catch(Exception ignored) {

		}
	}

	public int rowToTop(int idx) {
		try {
			if(lineList == null)
				return 0;
			if(textBuffer.isZeroLength())
				return 0;
			if(getCount() <= 0)
				return 0;
			if(idx < 0)
				idx = currentRow;
			if(idx >= getCount())
				idx = getCount() - 1;
			if(idx < 0 || idx >= getCount() || getCount() <= 0 || idx > lineList.size() - 1)
				idx = 0;
			return getPageOffset(idx);
		} catch(Exception ignored) {
			return 0;
		}
	}

	public void reloadTypeface() {
		bitmapSource = SourceLoader.load(getContext(), bitmapSource);
	}

	public boolean openDocument(String filePath, int pageNum) {
		if(isLoading())
			return false;
		if(!BaseEzView.isTextFile(filePath)) {
			MyApp.instance.postMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), new String[]{filePath});
			return true;
		}
		boolean ok;
		try {
			TextBuffer textBuffer = new TextBuffer();
			List lineList = new ArrayList();
			AttributeMap attrMap = new AttributeMap();
			try {
				ok = loadFile(textBuffer, lineList, attrMap, filePath, pageNum);
				if(ok) {
					openText(textBuffer, lineList, attrMap, filePath, pageNum);
				}
			} finally {
				finishOpen();
			}
		} catch(Exception e) {
			ok = false;
			sendMessage(MessageCode.MSG_SHOW);
			postCommandNow(Command.CMD_REDRAW_OPEN);
		}
		return ok;
	}

	protected boolean drawFrame(int baseRow) {
		if(!isEpubWithImages()) {
			recycleNextBitmap();
			return false;
		}
		boolean changeDirection = false;
		try {
			recycleCachedBitmap();
			if(backBuffer == null) {
				backBuffer = Bitmap.createBitmap(getWidth(), getHeight(), BitmapConfigs.getConfig());
			}
			Canvas canvas = new Canvas(backBuffer);
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			if(autoSize) {
				if(getViewDirect() == ReadDirection.RIGHT_LEFT) {
					changeDirection = true;
				}
				drawPageAt(baseRow + getPageLine(), !changeDirection);
			}
			drawPageAt(baseRow, changeDirection);
		} catch(Exception e) {

		}
		return true;
	}

	public float measureChar(char ch, boolean flag1, boolean flag2, StyleFlag flags, boolean flag3, boolean flag4, boolean flag5) {
		if(ch == '\r')
			return 0.0f;
		else if(ch == '\n')
			return 0.0f;
		else if(ch == '\u0006')
			return 0.0f;
		charBuffer[0] = ch;
		return measureCharWidth(charBuffer, 0, 1, flag1, flag2, flags, flag3, flag4, flag5);
	}

	public int getColorInt() {
		return Color.parseColor(getDisplayBackColor());
	}

	public void drawCursorLine(Canvas canvas, boolean flag, Paint paint) {
		if(canvas == null)
			return;
		try {
			int savedColor = paint.getColor();
			Paint.Style style = paint.getStyle();
			float savedStrokeWidth = paint.getStrokeWidth();
			try {
				paint.setColor(getOption().indent);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				textPaint.setPathEffect(null);
				float top = (lineHeight - 2) / 2.0f;
				float left = getMarginLeft();
				float right = clientWidth - getMarginRight();
				float thickness = 2;
				if(vertical) {
					top = getMarginTop();
					left = (lineHeight - 2) / 2.0f;
					getMarginBottom();
				} else if(autoSize) {
					float halfWidth = (clientWidth - getMarginLeft() - getMarginRight()) / 2.0f - getMarginSplit();
					if(flag) {
						left = clientWidth - getMarginRight() - halfWidth;
					}
					right = left + halfWidth;
				}
				if(top >= 0.0f) {
					textPaint.setColor(getOption().shift);
					textPaint.setStyle(Paint.Style.FILL);
					canvas.drawRect(left, top, right, top + thickness, textPaint);
				}
			} finally {
				paint.setColor(savedColor);
				paint.setStyle(style);
				paint.setStrokeWidth(savedStrokeWidth);
			}
		} catch(Exception ignored) {

		}
	}

	public int findLineStart(int idx) {
		try {
			if(lineList == null)
				return 0;
			if(textBuffer.isZeroLength())
				return 0;
			if(getCount() <= 0)
				return 0;
			if(idx < 0)
				idx = rowToTop(getRow());
			if(idx < 0 || idx >= textBuffer.size()) {
				;
			} else {
				// look back at most 50 characters for a line or sentence break
				int k = 0;
				for(int i = idx; i >= 0; i--) {
					if(k >= 50)
						break;
					char ch = textBuffer.chars[i];
					if(ch == '\n' || ch == ',' || ch == '.') {
						idx = i + 1;
						break;
					}
					k++;
				}
			}
			return idx;
		} catch(Exception ignored) {

		}
		return 0;
	}

}
