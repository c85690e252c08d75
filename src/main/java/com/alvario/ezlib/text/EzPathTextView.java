/*
 * Renders a view's text as a path on one line, shortened to fit the width, with each occurrence of
 * accelString drawn in accelColor and optionally fake-bold. onMeasure, onSizeChanged,
 * onTextChanged and setMultiLine all go through layout, which sets up the shared paint, fits the
 * text with fitText, stores it as the only entry of lines and updates realHeight through
 * computeHeight. onDraw then reads lines and paint and hands each line to drawWithAccel. When
 * wordwrapEng is set, layout returns early and measuring and drawing fall back to TextView.
 */
package com.alvario.ezlib.text;

import app.text.TextBuffer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.text2.TextDecoder;

import textutil.TextUtils2;

import java.util.ArrayList;
import java.util.List;

import download.ThreadUtil;

import app.config.AppUtils;

public class EzPathTextView extends AppCompatTextView {
	
	public EzPathTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private final List lines = new ArrayList();
	
	private String accelString = "";
	private int accelColor = -256;
	private boolean accelBold = false;
	private boolean measured = false;
	private boolean ignoreCase = true;
	private boolean fileType = false;
	private boolean wordwrapEng = false;
	private boolean allowBlank = false;
	private int maxLine = 0;
	private int realHeight = 0;
	
	private boolean center = false;
	
	/**
	 * Walks the trimmed text from the left and advances x by each piece's measured width. At each
	 * position it skips a "_$_" marker together with the two characters after it, or draws
	 * accelString highlighted if it matches there in full, or draws plain text up to
	 * TextDecoder.findCharBoundary. The highlight draws accelString itself rather than the matched
	 * text, so with ignoreCase it appears in accelString's casing. Any exception silently ends
	 * drawing of the rest of the line.
	 */
	private void drawWithAccel(Canvas canvas, float x, float y, String match, Paint paint) {
		try {
			match = match.trim();
			TextBuffer text = new TextBuffer(match);
			TextBuffer accel = new TextBuffer(accelString);
			
			int pos = 0;
			while (pos < text.size()) {
				
				if (pos + 5 < text.size() && text.compareStringAt(pos, "_$_", 3, ignoreCase) == 0) {
					pos += 5;
					continue;
				}
				
				int matchPos;
				if (accel.size() > 0 && accel.size() + pos <= text.size() && text.compareCharsAt(pos, accel.chars, accel.size(), ignoreCase) == 0) {
					matchPos = accel.size();
					String accelText = accelString;
					
					// The paint is shared with onDraw, so its color and bold flag must be restored
					// before the next plain run is drawn.
					int curcolor = paint.getColor();
					paint.setColor(accelColor);
					if (isAccelBold()) {
						paint.setFakeBoldText(true);
					}
					
					canvas.drawText(accelText, x, y, paint);
					x += paint.measureText(accelText);
					
					if (isAccelBold()) {
						paint.setFakeBoldText(false);
					}
					paint.setColor(curcolor);
					
				} else {
					
					matchPos = TextDecoder.findCharBoundary(text, pos, true);
					String s = text.substring(pos, matchPos);
					
					canvas.drawText(s, x, y, paint);
					x += paint.measureText(s);
				}
				pos += matchPos;
			}
		} catch (Exception e) {
		}
	}
	
	private Paint paint;
	
	/**
	 * Returns the text unchanged when it already fits. Otherwise it narrows the budget by a
	 * dimension resource and feeds each result back into AppUtils.shortenPathWith, first with 1 to
	 * 4 and 2, then with 2 to 3 and 1, stopping at the first result that fits. If none fits, the
	 * last attempt is returned even though it is still too wide.
	 */
	private String fitText(String text, int maxWidth) {
		paint = getPaint();
		if (paint.measureText(text) <= maxWidth) return text;
		
		maxWidth -= AppUtils.getDimensionPixel(getContext(), 2131166171); //dimen 리소스 여백
		
		for (int i=1; i<5; i++) {
			text = AppUtils.shortenPathWith(text, i, 2, false);
			if (paint.measureText(text) <= maxWidth) return text;
		}
		
		for (int i=2; i<4; i++) {
			text = AppUtils.shortenPathWith(text, i, 1, true);
			if (paint.measureText(text) <= maxWidth) return text;
		}
		
		return text;
	}
	
	/**
	 * Returns the full view height, including padding, that the current lines need. A width of 0,
	 * as when onTextChanged runs before the first measure, leaves lines as they were and only
	 * recomputes the height.
	 */
	private int layout(String workText, int width, int height) {
		paint = getPaint();
		paint.setColor(getTextColors().getDefaultColor());
		paint.setTextSize(getTextSize());
		
		if (isWordwrapEng()) return 0;
		
		int maxChar = 1;
		
		workText = TextUtils2.normalizeNullTerm(workText, true);
		
		if (width > 0) {
			width = width - getPaddingLeft() - getPaddingRight();
			
			// The width budget is multiplied by a line count, e.g. 300 px of content gives 300
			// when not measured and 3000 when measured with maxLine 0.
			workText = fitText(workText.trim(), width * (isMeasured() ? (maxLine <= 0 ? 10 : maxLine) : maxChar));
			lines.clear();
			lines.add(workText);
		}
		
		computeHeight();
		return realHeight;
	}
	
	public void resetMeasured(boolean multiline) {
		measured = false;
	}
	
	/**
	 * Caches and returns lines times getCharHeight plus vertical padding plus 2, counting at least
	 * one row, e.g. one line of 40 px with 8 px padding on top and bottom gives 58.
	 */
	public int computeHeight() {
		int clientRow = lines.size();
		if (clientRow == 0) clientRow = 1;
		int clientHeight = clientRow * getCharHeight();
		realHeight = clientHeight + (getPaddingTop() + getPaddingBottom()) + 2;
		return realHeight;
	}
	
	public boolean isAccelBold() {
		return accelBold;
	}
	
	public int getAccelColor ()  {
		return accelColor;
	}
	
	public String getAccelString() {
		return accelString;
	}
	
	public int getCharHeight() {
		return (int)(getLineHeight() + getLineSpacingExtra());
	}
	
	public int getHeight_Real() {
		return realHeight;
	}
	
	public int getMaxLine() {
		return maxLine;
	}
	
	public boolean isCenter() {
		return center;
	}
	
	public boolean isMeasured() {
		return measured;
	}
	
	@Override
	public void invalidate() {
		// Redraw requests are dropped unless ThreadUtil.checkMainThread(false) returns true.
		if (ThreadUtil.checkMainThread(false)) super.invalidate();
	}
	
	public boolean isWordwrapEng() {
		return wordwrapEng;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			if (isWordwrapEng()) { //super 호출
				super.onDraw(canvas);
				return;
			}
			
			float margin = 1;
			// Baseline of the first row: the bottom of one character height, lifted by the paint's
			// descent and shifted down by a 1 px margin.
			float y = getPaddingTop() + getCharHeight() - paint.descent() + margin;
			
			int realLine = getCharHeight();
			
			if (isCenter()) {
				String workStr = lines.get(0).toString();
				// Centers on the whole view width and ignores padding, e.g. a view 400 px wide
				// with 300 px of text starts at 50.
				float x = (getWidth() - paint.measureText(workStr)) / 2f;
				drawWithAccel(canvas, x, y, workStr, paint);
			} else {
				int size = getWidth() - getPaddingLeft() - getPaddingRight();
				
				for (int i=0; i<lines.size(); i++) {
					String workStr = lines.get(i).toString();
					float w = paint.measureText(workStr);
					float x = getPaddingLeft();
					
					// Keeps the end of an overlong line visible, e.g. width 400, right padding 10
					// and a 450 px line give x = -60, so the start is clipped.
					if (w > size) x = getWidth() - getPaddingRight() - w; //오른쪽 정렬
					
					drawWithAccel(canvas, x, y, workStr, paint); //1줄
					y += realLine;
				}
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			// super runs first so TextView's own state is set; if layout then throws, super's
			// measured size stays.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec); //평소대로
			if (isWordwrapEng()) return;
			
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int h = layout(getText().toString(), width, height);
			
			if (h <= 0) h = computeHeight();
			// The width is taken from the spec whatever its mode, and the height is forced to the
			// computed one.
			setMeasuredDimension(width, h); //고정
		} catch (Exception e) {
		}
	}
	
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// Re-runs layout when either dimension changes, so the text is fitted again to the new
		// width.
		if (width != oldWidth || height != oldHeight) {
			try {
				String str = getText().toString();
				layout(str, width, height);
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		//텍스트 변경
		try {
			String str = text.toString();
			layout(str, getMeasuredWidth(), getMeasuredHeight());
		} catch (Exception e) {
		}
		
	}
	
	public void setAccelBold (boolean accelBold) {
		this.accelBold = accelBold;
	}
	
	public void setAccelColor (int color) {
		this.accelColor = color;
	}
	
	/**
	 * The trimmed string is what drawWithAccel matches, so surrounding spaces never need to appear
	 * in the text.
	 */
	public void setAccelString (String s) {
		accelString = s.trim();
		invalidate();
	}
	
	public void setAllowBlank(boolean allowBlank) {
		this.allowBlank = allowBlank;
	}
	
	/**
	 * Like the other plain setters, this only takes effect on the next draw or layout.
	 */
	public void setCenter(boolean c) {
		center = c;
	}
	
	public void setFileType(boolean f) {
		fileType = f;
	}
	
	public void setIgnoreCase(boolean i) {
		ignoreCase = i;
	}
	
	public void setMaxLine(int max) {
		maxLine = max;
	}
	
	/**
	 * Layout runs at once with the last measured size, which stays 0 until the view has been
	 * measured.
	 */
	public void setMultiLine(boolean multiline) {
		resetMeasured(multiline);
		String str = getText().toString();
		layout(str, getMeasuredWidth(), getMeasuredHeight());
	}
	
	public void setWordwrap_Eng(boolean wordwrap_eng) {
		this.wordwrapEng = wordwrap_eng;
	}
}
