/*
 * Lays out a view's text as one or more wrapped lines and highlights any entry of a list of
 * lowercased match strings. layout first shortens long paths by replacing inner "/" segments with
 * "..", then splits the text into trimmed pieces and wraps each piece with Paint.breakText. It
 * cuts the result to maxLine and, on multi-line views, rewrites the last line to end in ".." plus
 * the text's extension. onDraw draws the stored lines below each other, or a single line centered
 * when isSingleCentered holds, and drawWithAccel colors the spans that matchesAccel finds. The
 * measure, size and text callbacks all go through layout, and when wordwrapEng is set TextView's
 * own layout and drawing are used instead.
 */
package com.alvario.ezlib.text;

import app.text.TextBuffer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import app.text2.TextDecoder;

import textutil.TextUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import download.ThreadUtil;

import app.config.AppUtils;

public class EzSimpleTextView extends AppCompatTextView {
	
	public EzSimpleTextView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private final List lines = new ArrayList();
	
	private String accelString = "";
	private final List accelStrings = new ArrayList();
	private int accelColor = -256;
	private boolean accelBold = false;
	private boolean multiLine = true;
	private boolean ignoreCase = true;
	private boolean fileType = false;
	private boolean wordwrapEng = false;
	private boolean allowBlank = false;
	private int maxLine = 0; //0은 무제한
	private int realHeight = 0;
	
	private String matchedText = "";
	
	/**
	 * Walks the trimmed text and advances x by each piece's width. It skips a "_$_" marker
	 * together with the two characters after it, draws matchedText highlighted when a match string
	 * starts here and highlighting is enabled, and otherwise draws plain text up to
	 * TextDecoder.findCharBoundary. An exception ends drawing of the line.
	 */
	private void drawWithAccel (Canvas canvas, float x, float y, String match, Paint paint) {
		try {
			match = match.trim();
			TextBuffer text = new TextBuffer(match);
			
			int pos = 0;
			while (pos < text.size()) {
				
				if (pos + 5 < text.size() && text.compareStringAt(pos, "_$_", 3, ignoreCase) == 0) {
					pos += 5;
					continue;
				}
				
				int matchPos;
				if (accelEnabled && matchesAccel(text, pos)) {
					
					// The advance uses matchedText, which matchesAccel has just set, so the two
					// calls must stay in this order.
					matchPos = matchedText.toCharArray().length;
					int curcolor = paint.getColor();
					paint.setColor(accelColor);
					if (isAccelBold()) paint.setFakeBoldText(true);
					
					canvas.drawText(matchedText, x, y, paint);
					x += paint.measureText(matchedText);
					
					if (isAccelBold()) paint.setFakeBoldText(false);
					paint.setColor(curcolor);
					
				} else {
					
					matchPos = TextDecoder.findCharBoundary(text, pos, true);
					String s = text.substring(pos, matchPos); //highlight 아닌 경우 일반 글자
					
					canvas.drawText(s, x, y, paint);
					x += paint.measureText(s);
				}
				pos += matchPos;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Tries the entries in list order and the first match wins, so with "ab" listed before "abc"
	 * only "ab" is highlighted. On a hit, the span is copied from the text into matchedText so
	 * that drawWithAccel can draw it.
	 */
	private boolean matchesAccel(TextBuffer text, int pos) {
		if (accelStrings.isEmpty()) return false;
		for (int i=0; i<accelStrings.size(); i++) {
			if (text.compareStringAt(pos, (String) accelStrings.get(i), -1, ignoreCase) == 0) {
				matchedText = text.substring(pos, ((String) accelStrings.get(i)).length());
				return true;
			}
		}
		return false;
	}
	
	private Paint paint;
	
	/**
	 * Returns the text when breakText reports that all of it fits in maxWidth. Texts with fewer
	 * than three "/" parts are never shortened, and the first and last parts are always kept.
	 * Inner parts are replaced by ".." one at a time from the left, and size tracks the resulting
	 * length, e.g. "a/bbbb/cc/d.txt" of 15 characters becomes [a, .., cc, d.txt] with size 13.
	 * Each check measures the unmodified text against that running size. When the loop ends, every
	 * inner part has become "..".
	 */
	private String shortenPath(String text, int maxWidth) {
		paint = getPaint();
		paint.setColor(getTextColors().getDefaultColor());
		paint.setTextSize(getTextSize());
		
		int size = text.length();
		if (paint.breakText(text, true, maxWidth, null) >= size) return text; //fitToWidth
		
		String[] items = text.split("/"); //자르기
		if (items.length < 3) return text;
		
		int kept = 1;
		for (int i=1; i < items.length - 1; i++) { //짧게 만들기
			size -= items[kept].length(); //짧아진 만큼
			items[kept++] = "..";
			size += 2;
			
			if (paint.breakText(text, true, maxWidth, null) >= size) return AppUtils.joinPathParts(items); //fitToWidth
		}
		
		return AppUtils.joinPathParts(items);
	}
	
	/**
	 * Rebuilds lines for the given width and returns the full height they need, padding included;
	 * a width of 0 leaves lines as they were and only recomputes the height.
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
			
			// With multi-line set, the budget is several lines' worth of width, e.g. 300 px of
			// content and maxLine 0 give 3000; on a single line the budget is 300.
			workText = shortenPath(workText.trim(), width * (isMultiLine() ? (maxLine <= 0 ? 10 : maxLine) : maxChar));
			lines.clear();
			List split = new ArrayList();
			
			// Each piece is trimmed, and blank pieces are kept only when allowBlank is set.
			for (String ezv : (List<String>) AppUtils.splitToListLimited(workText, 10, 100)) {
				String ezv2 = ezv.trim(); //공백제거
				if (isAllowBlank()) {
					split.add(ezv2);
				} else {
					if (!ezv2.isEmpty()) split.add(ezv2);
				}
			}
			
			int errorCount = 0;
			for (int j=0; j<split.size(); j++) {
				String piece = split.get(j).toString().trim();
				if (!isAllowBlank() && piece.isEmpty()) continue;
				
				int chars = piece.length();
				// A blank piece is kept as an empty row only when both multi-line and allowBlank
				// are set.
				if (isMultiLine() && isAllowBlank() && chars <= 0) {
					lines.add(piece);
				} else {
					// Peels off the longest prefix that fits the width. A single-line view keeps
					// only the first prefix. chars falls by one each pass, so the loop ends at the
					// latest after the piece's original length, or as soon as nothing fits. For
					// example, a 25-character piece on a 10-character width gives rows of 10, 10
					// and 5.
					for (int line_char_count, ch; ; ) {
						line_char_count = paint.breakText(piece, true, width, null);
						
						if (line_char_count > 0) {
							try {
								lines.add(TextUtils2.substringSafe(piece, 0, line_char_count));
								
								if (!isMultiLine()) { //하나만
									break;
								} else {
									piece = TextUtils2.substringFrom(piece, line_char_count);
								}
							} catch (Exception e) {
								// errorCount is shared across all pieces, so more than 100
								// failures in total end wrapping of the current piece.
								if (++errorCount > 100) {
									break;
								}
							}
						}
						
						ch = --chars;
						if (ch <= 0 || line_char_count <= 0) break;
					}
				}
				
				// Once the row limit is passed, extra rows are dropped and no further pieces are
				// processed.
				if (maxLine > 0 && lines.size() > maxLine) { //한계 초과
					if (lines.size() > maxLine) {
						while (lines.size() > maxLine) {
							if (lines.size() > 1) lines.remove(lines.size() - 1);
						}
						
						if (isMultiLine() && !lines.isEmpty()) {
							try {
								String extension = AppUtils.getExtension(workText);
								String lineString = lines.get(lines.size() - 1).toString();
								// Cuts the last row so that ".." and the extension from
								// AppUtils.getExtension of the whole text fit, e.g. a 14-character
								// row with a 3-character extension keeps 10 characters, giving 15.
								lineString = TextUtils2.substringSafe(lineString, 0, lineString.length() - extension.length() - 1) + ".." + extension;
								lines.set(lines.size() - 1, lineString);
							} catch (Exception e) {
							}
						}
						break;
					}
				}
			}
		}
		
		computeHeight();
		return realHeight;
	}
	
	/**
	 * From Android Q on, the request is ignored while TextView reports single-line mode. No
	 * relayout happens here; setMultiLine handles that.
	 */
	public void applyMultiLine (boolean multiline) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (isSingleLine()) return;
		}
		
		multiLine = multiline;
	}
	
	/**
	 * Caches and returns lines times getCharHeight plus vertical padding plus 2, with at least one
	 * row counted, e.g. 3 rows of 40 px and 8 px top and bottom padding give 138.
	 */
	public int computeHeight() {
		int clientRow = lines.size();
		if (clientRow == 0) clientRow = 1;
		int clientHeight = clientRow * getCharHeight();
		realHeight = clientHeight + (getPaddingTop() + getPaddingBottom()) + 2;
		return realHeight;
	}
	
	public int getAccelColor () {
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
	
	public boolean isAccelBold() {
		return accelBold;
	}
	
	public boolean isAllowBlank() {
		return allowBlank;
	}
	
	@Override
	public void invalidate() {
		// Redraw requests are dropped unless ThreadUtil.checkMainThread(false) returns true.
		if (ThreadUtil.checkMainThread(false)) super.invalidate();
	}
	
	/**
	 * Requires single-line mode, fileType unset and exactly one laid-out row, in addition to
	 * centered gravity.
	 */
	public boolean isSingleCentered() {
		if (isMultiLine() || isFileType()) return false;
		if (lines.size() != 1) return false;
		
		// Vertical centering alone also counts here.
		if ((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) { //가운데
			return true;
		} else if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) { //가운데
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isFileType() {
		return fileType;
	}
	
	public boolean isMultiLine() {
		return multiLine;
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
			// Baseline of the first row: one character height below the top padding, lifted by the
			// descent and shifted down by a 1 px margin.
			float y = getPaddingTop() + getCharHeight() - paint.descent() + margin;
			
			int realLine = getCharHeight();
			
			if (isSingleCentered()) { //한줄 중심
				String workStr = lines.get(0).toString();
				float textWidth = paint.measureText(workStr);
				// Centers on the full view width, e.g. width 400 and text 300 give x = 50.
				float startX = (getWidth() - textWidth) / 2f;
				drawWithAccel(canvas, startX, y, workStr, paint); //중심에 가로 위치
			} else {
				float startX = getPaddingLeft();
				
				String workStr;
				// The for-update moves y down one character height after each row is drawn.
				for (Iterator iterator = lines.iterator(); iterator.hasNext(); y += realLine) {
					Object ezv = iterator.next();
					workStr = ((String) ezv);
					
					drawWithAccel(canvas, startX, y, workStr, paint); //1줄
				}
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec); //평소대로
			
			if (isWordwrapEng()) return;
			
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			int h = layout(getText().toString(), width, height);
			
			if (h <= 0) h = computeHeight();
			// The width is taken from the spec regardless of its mode, and the height is forced to
			// the one that layout computed.
			setMeasuredDimension(width, h); //고정
		} catch (Exception e) {
		}
	}
	
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight){
		//레이아웃이 변경될 때 호출
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// Only a width change re-wraps, since the wrapping depends on width alone.
		if(width != oldWidth) {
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
	
	/** Whether the matched words are highlighted at all. */
	private boolean accelEnabled = true;

	public void setAccelEnabled(boolean enabled) {
		this.accelEnabled = enabled;
		invalidate();
	}

	public void setAccelBold(boolean accelBold) {
		this.accelBold = accelBold;
	}
	
	public void setAccelColor(int color) {
		this.accelColor = color;
	}
	
	/**
	 * The highlight list becomes a single lowercased entry, while accelString keeps the trimmed
	 * original casing.
	 */
	public void setAccelString(String s) {
		accelString = s.trim();
		String ezv = s.trim().toLowerCase(); //소문자
		accelStrings.clear();
		accelStrings.add(ezv);
		
		invalidate();
	}
	
	public void setAccelStringList (String text) {
		setAccelStringList(AppUtils.splitToList(text, 32));
	}
	
	/**
	 * Edits the caller's list in place, trimming and lowercasing entries and removing blank ones,
	 * so the caller must pass a mutable list. It walks backwards so that removals do not shift
	 * entries not yet visited. For example, [" Foo", "", "bar "] becomes ["foo", "bar"], and
	 * accelString becomes "foo".
	 */
	public void setAccelStringList (List<String> list) {
		accelString = "";
		if (!list.isEmpty()) {
			for (int i = list.size() - 1; i >= 0; --i) {
				String ezv = list.get(i).toLowerCase().trim(); //소문자, 공백제거
				if (ezv.isEmpty()) {
					list.remove(i);
				} else {
					list.set(i, ezv);
				}
			}
		}
		
		if (!list.isEmpty()) accelString = list.get(0);
		
		accelStrings.clear();
		accelStrings.addAll(list);
		invalidate();
	}
	
	public void setAllowBlank(boolean allowBlank) {
		this.allowBlank = allowBlank;
	}
	
	public void setFileType(boolean f) {
		fileType = f;
	}
	
	public void setIgnoreCase(boolean igonreCase) {
		ignoreCase = igonreCase;
	}
	
	public void setMaxLine(int max) {
		maxLine = max;
	}
	
	/**
	 * Layout runs at once with the last measured size, which is 0 before the first measure; in
	 * that case lines keep their old content.
	 */
	public void setMultiLine(boolean multiline) {
		applyMultiLine(multiline);
		
		String str = getText().toString();
		layout(str, getMeasuredWidth(), getMeasuredHeight());
	}
	
	public void setWordwrap_Eng(boolean wordwrap_eng) {
		this.wordwrapEng = wordwrap_eng;
	}
	
}
