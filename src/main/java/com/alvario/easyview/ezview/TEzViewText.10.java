package com.alvario.easyview.ezview;

import tts.text.TextSplitMode;
import tts.text.LineInfo;
import tts.text.TextSettings;
import app.text.TextBuffer;
import app.html.CharUtil;
import app.html.TextAlign;
import chars.CharMeta;
import app.image.BitmapUtils;
import app.reader.settings.MessageCode;
import support.ViewSupport;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import com.alvario.easyview.MyApp;
import java.util.List;

public class TEzViewText extends BaseEzView {

	private final List lineList;
	private final TextSettings textSettings;
	private final Rect textBounds;
	public TextBuffer textBuffer;
	public int currentRow;
	public int scrollOffset;
	public boolean drawEnabled;
	public boolean vertical;
	public Paint textPaint;
	private float scaleValue;
	private int lastIndex;
	private boolean measured;
	private int lastLength;
	private float wordSpacing;
	private float charSpacing2;
	private String lastText;
	private boolean pendingLayout;
	private int savedRow;
	private String lastKey;
	private boolean ready;
	private boolean dirty;
	private ViewSupport viewSupport;

	/**
	 * Lays out one row as a TextSplitMode. Returns null for a bad index, a missing buffer or list,
	 * an empty row or any exception. b1 enables width measurement, b2 skips leading tags and
	 * blanks, and b3 trims trailing line breaks and blanks.
	 */
	public TextSplitMode layoutRow(int index, boolean b1, boolean b2, boolean b3) {
		int oldOffset = getOption().offsetX;
		try {
			if(b1) {
				wordSpacing = 0f;
				charSpacing2 = 0f;
			}
			if(lineList==null || textBuffer==null) {
				return null;
			}
			if(index<0 || index>=getCount() || getCount()<=0) {
				return null;
			}
			boolean flagA = isTagEnabled();
			int start = getPageOffset(index);
			int end = textBuffer.size();
			if(index<getCount()-1) {
				end = getPageOffset(index+1);
			}
			// walk back over trailing tags (40 chars each) and, if b3, trailing line breaks and blanks
			int i = end-1;
			int end2 = end;
			int minIdx = 0;
			// Tags are fixed 40-character blocks; the walk stays at or above start-40 and never
			// drops below index 40, and an IMG tag stops it.
			while(i>=0 && i>=start-40 && i>=40) {
				if(flagA && CharUtil.isTagEnd(textBuffer.chars, i)) {
					CharUtil type = CharUtil.tagTypeEndingAt(textBuffer.chars, i);
					if(type==CharUtil.LINE) {
						minIdx = 1;
					}
					else if(type==CharUtil.IMG) {
						break;
					}
					i -= 40;
					end2 -= 40;
					continue;
				}
				if(!b3) {
					break;
				}
				char ch = textBuffer.chars[i];
				if(ch!='\n' && ch!='\r' && !CharMeta.isWhitespace(ch)) {
					break;
				}
				i--;
				end2--;
			}
			// include tags that close the previous row
			int startMed;
			if(flagA && index>0) {
				int prevStart = getPageOffset(index-1);
				int back = start-1;
				startMed = start;
				while(back>=0 && back>=prevStart-40 && back>=40) {
					if(!CharUtil.isTagEnd(textBuffer.chars, back)) {
						break;
					}
					if(CharUtil.tagTypeEndingAt(textBuffer.chars, back)==CharUtil.LINE) {
						minIdx = 1;
					}
					back -= 40;
					startMed -= 40;
				}
			}
			else {
				startMed = start;
			}
			int tail = end2-1;
			// A negative result falls back to the tag-adjusted start; the result is never allowed
			// past the trimmed end.
			int len = textBuffer.findContentStart(start, tail, flagA);
			if(len<0) {
				len = startMed;
			}
			if(len>end2) {
				len = end2;
			}
			// Without b2 only leading CR and LF characters are skipped, not other blanks or tags.
			if(!b2) {
				int k = len;
				for(; len<end2; len++) {
					char ch = textBuffer.chars[len];
					if(ch!='\r' && ch!='\n') {
						break;
					}
					k++;
				}
				len = k;
			}
			boolean flagA2 = false;
			if(index>0) {
				try {
					// Reads the hyphenate flag of the following row; past the end of the list the
					// exception leaves it false, and it is forced off again when drawing is
					// disabled.
					flagA2 = ((LineInfo) lineList.get(index+1)).hyphenate;
				}
				catch(Exception ex) {
					flagA2 = false;
				}
			}
			if(!drawEnabled) {
				flagA2 = false;
			}
			boolean flagB = isPageInList(index);
			float indent;
			if(getIndent() && flagB) {
				indent = getFirstLineIndent();
			}
			else {
				indent = 0.0f;
			}
			if(flagB) {
				((LineInfo) lineList.get(index)).paragraphStart = flagB;
			}
			int length = end2-len;
			int limit;
			if(b3) {
				limit = end2;
				while(tail>=0 && tail>=len) {
					if(!flagA || !CharUtil.isTagStart(textBuffer.chars, tail, textBuffer.size())) {
						if(!isBlankChar(textBuffer.chars[tail], true)) {
							break;
						}
						tail--;
						length--;
						limit--;
					}
				}
			}
			else {
				limit = end2;
			}
			if(b2) {
				// skip leading tags and blanks
				CharUtil type = CharUtil.NONE;
				int pos = len;
				while(pos<end2) {
					try {
						if(flagA && CharUtil.isTagStart(textBuffer.chars, pos, textBuffer.size())) {
							type = CharUtil.tagTypeAt(textBuffer.chars, pos);
							if(type==CharUtil.LINE) {
								minIdx = 1;
							}
							else if(type==CharUtil.IMG) {
								break;
							}
							pos += 40;
							length -= 40;
							len += 40;
							continue;
						}
						if(isBlankChar(textBuffer.chars[pos], true)) {
							pos++;
							len++;
							length--;
							continue;
						}
					}
					catch(Exception ex) {
						break;
					}
					break;
				}
			}
			// An empty row is still laid out when a LINE tag was seen, so a row holding only a
			// line tag is not dropped.
			if(minIdx==0 && length<=0) {
				return null;
			}
			if(len+length>end2) {
				return null;
			}
			int modelIdx = index+1;
			boolean shifted;
			boolean hasPad;
			try {
				// A missing next row, or any failure reading it, counts as a paragraph end (hasPad
				// true), and that turns justification off for this row.
				LineInfo modelInfo = getPageAt(modelIdx);
				if(modelInfo==null) {
					hasPad = true;
					shifted = false;
				}
				else {
					shifted = modelInfo.shifted;
					hasPad = modelInfo.paragraphStart;
				}
			}
			catch(Exception ex1) {
				shifted = false;
				hasPad = true;
			}
			if(shifted) {
				getOption().offsetX -= 5;
			}
			TextSplitMode modelCarrier = getLineForPosition(len);
			if(modelCarrier==null) {
				modelCarrier = new TextSplitMode();
			}
			TextSplitMode finalCarrier = new TextSplitMode(modelCarrier);
			int alignStart;
			int alignLength;
			// Any alignment other than LEFT forces trailing-blank trimming for the measurement
			// below.
			if(modelCarrier.align!=TextAlign.LEFT) {
				alignStart = textBuffer.findAlignStart(startMed, end2, false, flagA);
				alignLength = textBuffer.countAlignLength(alignStart, end2, false, flagA);
				if(alignStart>=0 && alignLength>=0 && len<alignStart) {
					b3 = true;
				}
				else {
					alignStart = len;
					alignLength = length;
					b3 = true;
				}
			}
			else {
				alignStart = len;
				alignLength = length;
			}
			int firstlineindent;
			float lineWidth;
			int minIdx2;
			if(!b1) {
				firstlineindent = 0;
				lineWidth = 0.0f;
				minIdx2 = 0;
			}
			else {
				float paddingLeft = getPaddingLeft2(modelCarrier);
				float paddingRight = getPaddingRight2(modelCarrier);
				if(!flagB) {
					firstlineindent = 0;
				}
				else {
					firstlineindent = modelCarrier.firstIndent;
				}
				if(paddingLeft<0.0f) {
					paddingLeft = 0.0f;
				}
				// Justification only runs when trailing blanks are trimmed, the row does not end a
				// paragraph and it is not the last row.
				if(b3 && !hasPad && index<getCount()-1) {
					// measure the row and spread the free space over words and characters
					wordSpacing = 0.0f;
					charSpacing2 = 0.0f;
					int t = alignStart;
					minIdx2 = 0;
					int total = 0;
					int total2 = 0;
					float width3 = indent+0.0f;
					float width2 = width3;
					int steps = 0;
					while(t<end2) {
						if(flagA && CharUtil.isTagStart(textBuffer.chars, t, textBuffer.size())) {
							TextSplitMode lineInfo = getLineForPosition(t);
							if(lineInfo!=null) {
								modelCarrier.merge(lineInfo);
								if(paddingLeft==0.0f) {
									float lineInfoWidth = getPaddingLeft2(modelCarrier);
									if(lineInfoWidth>0.0f) {
										paddingLeft = lineInfoWidth;
									}
								}
								if(paddingRight==0.0f) {
									float paddingRightAdjust = getPaddingRight2(modelCarrier);
									if(paddingRightAdjust>0.0f) {
										paddingRight = paddingRightAdjust;
									}
								}
							}
							t += 40;
							continue;
						}
						steps++;
						int spanCount = measureTextRange(textBuffer, t, textBuffer.size());
						if(t<=limit) {
							float textWidth = charsWidth(textBuffer.chars, t, spanCount, modelCarrier.font, modelCarrier.bold, modelCarrier.italic, modelCarrier.condensed);
							minIdx2++;
							if(textWidth>0.0f) {
								width2 += textWidth;
								width3 += textWidth;
								int charUnits = charUnitCount(textBuffer.chars[t]);
								total2 += charUnits;
								total++;
								// A character worth more than one unit adds its width once per
								// extra unit, so width 10 with 2 units adds 20 in all.
								if(charUnits>1) {
									int extra = charUnits-1;
									float extraWidth = textWidth*extra;
									width2 += extraWidth;
									minIdx2 += extra;
									width3 += extraWidth;
								}
							}
						}
						t += spanCount;
						if(steps>=alignLength) {
							break;
						}
					}
					float padding = paddingLeft+paddingRight;
					float fullWidth = width2+padding;
					lineWidth = width3+padding;
					// Adds one hyphen width when paging is on, the row does not end a paragraph
					// and the row is hyphenated.
					if(isPagingEnabled() && !hasPad && flagA2) {
						int index2 = limit-1;
						if(index2>0 && index2<textBuffer.size()-2) {
							TextSplitMode hyphenCarrier = getLineForPosition(index2);
							if(hyphenCarrier!=null) {
								modelCarrier.merge(hyphenCarrier);
							}
							float hyphenW = charWidth('-', modelCarrier.font, modelCarrier.bold, modelCarrier.italic, modelCarrier.condensed);
							minIdx2++;
							fullWidth += hyphenW;
							lineWidth += hyphenW;
						}
					}
					charSpacing2 = 0.0f;
					wordSpacing = 0.0f;
					if(total2>0 && !hasPad) {
						// Spreads the leftover width over the counted units; for example, with
						// viewMaxWidth 300, fullWidth 260 and total2 20, wordSpacing is 2. It goes
						// negative when the row is wider than the view.
						wordSpacing = (viewMaxWidth-fullWidth)/total2;
					}
					if(!vertical && total>0 && !hasPad) {
						float spacedWidth = fullWidth+total2*wordSpacing;
						charSpacing2 = (viewMaxWidth-spacedWidth)/total;
					}
				}
				else {
					lineWidth = 0.0f;
					minIdx2 = 0;
				}
				// Runs when justification was skipped or counted nothing; here minIdx2 counts
				// every character of each span, not one per span.
				if(b1 && minIdx2==0) {
					if(index<getCount()-1) {
						// plain measurement without justification
						float width3 = 0.0f;
						int steps = 0;
						minIdx2 = 0;
						while(alignStart<end2) {
							if(flagA && CharUtil.isTagStart(textBuffer.chars, alignStart, textBuffer.size())) {
								TextSplitMode lineInfo = getLineForPosition(alignStart);
								if(lineInfo!=null) {
									modelCarrier.merge(lineInfo);
									if(paddingLeft==0.0f) {
										float lineInfoWidth = getPaddingLeft2(modelCarrier);
										if(lineInfoWidth>0.0f) {
											paddingLeft = lineInfoWidth;
										}
									}
									if(paddingRight==0.0f) {
										float paddingRightAdjust = getPaddingRight2(modelCarrier);
										if(paddingRightAdjust>0.0f) {
											paddingRight = paddingRightAdjust;
										}
									}
								}
								alignStart += 40;
								continue;
							}
							steps++;
							int spanCount = measureTextRange(textBuffer, alignStart, textBuffer.size());
							if(alignStart<=limit) {
								float textWidth = charsWidth(textBuffer.chars, alignStart, spanCount, modelCarrier.font, modelCarrier.bold, modelCarrier.italic, modelCarrier.condensed);
								minIdx2 += spanCount;
								if(textWidth>0.0f) {
									width3 += textWidth;
									int charUnits = charUnitCount(textBuffer.chars[alignStart]);
									if(charUnits>1) {
										int extra = charUnits-1;
										minIdx2 += extra;
										width3 += textWidth*extra;
									}
								}
							}
							alignStart += spanCount;
							if(steps>=alignLength) {
								break;
							}
						}
						lineWidth = width3+(paddingLeft+paddingRight);
						if(isPagingEnabled() && !hasPad && flagA2) {
							int index2 = limit-1;
							if(index2>0 && (index2<textBuffer.size()-2
									&& (CharMeta.isHyphenatable(textBuffer.chars[index2]) && CharMeta.isHyphenatable(textBuffer.chars[limit])))) {
								TextSplitMode hyphenInfo = getLineForPosition(index2);
								if(hyphenInfo!=null) {
									modelCarrier.merge(hyphenInfo);
								}
								float hyphenW = charWidth('-', modelCarrier.font, modelCarrier.bold, modelCarrier.italic, modelCarrier.condensed);
								minIdx2++;
								lineWidth += hyphenW;
							}
						}
					}
				}
			}
			// The trimmed end goes to end, while nextStart keeps the untrimmed boundary where the
			// next row begins.
			int endClamp = end>end2 ? end2 : end;
			float width = lineWidth<0.0f ? 0.0f : lineWidth;
			TextSplitMode carrier = new TextSplitMode(finalCarrier);
			carrier.paragraphEnd = hasPad;
			carrier.nextShifted = shifted;
			carrier.charCount = minIdx2;
			carrier.width = width;
			carrier.indentWidth = indent;
			carrier.hyphenate = flagA2;
			carrier.firstIndent = firstlineindent;
			carrier.tagStart = startMed;
			carrier.start = start;
			carrier.end = endClamp;
			carrier.nextStart = end;
			// Keeps start within 0 to size-1 and end within start to size; with an empty buffer
			// both end up at 0.
			if(start>=textBuffer.size()) {
				carrier.start = textBuffer.size()-1;
			}
			if(carrier.start<0) {
				carrier.start = 0;
			}
			if(carrier.end<carrier.start) {
				carrier.end = carrier.start;
			}
			if(carrier.end>textBuffer.size()) {
				carrier.end = textBuffer.size();
			}
			if(carrier.end<0) {
				carrier.end = 0;
			}
			return carrier;
		}
		catch(Exception ex) {
			return null;
		}
		finally {
			// Runs on every exit, including the early nulls and caught exceptions, so the 5-pixel
			// shift applied for a shifted next row never leaks past this call.
			getOption().offsetX = oldOffset;
		}
	}

	public void closeCursors() {
		try {
			getCursorStart().clear();
			getCursorEnd().clear();
		} catch (Exception e) {
			//do nothing
		}
	}
	
	/**
	 * Falls back to a lazily created paint kept in textPaint when there is no text view or the
	 * lookup fails, so callers always get a non-null paint.
	 */
	public Paint obtainPaint() {
		try {
			
			if(getTextView()==null) {
				if(textPaint==null) {
					textPaint = new Paint();
				}
				return textPaint;
			}
			return getTextView().getPaint();
		}
		catch(Exception wx) {
			//do nothing
		}
		if(textPaint==null) {
			textPaint = new Paint();
		}
		return textPaint;
	}
	
	public void setPaintTextScaleX(Paint paint, float scaleX) {
		if(paint==null) {
			return;
		}
		try {
			paint.setTextScaleX(scaleX);
			// Sets the value a second time when the read-back differs; a null paint is ignored.
			if(paint.getTextScaleX()!=scaleX) {
				paint.setTextScaleX(scaleX);
			}
		}
		catch(Exception e7) {
			//do nothing
		}
	}
	
	/**
	 * A negative scrollOffset is recomputed from the current row only when scrolling is not
	 * locked.
	 */
	public void advanceRow() {
		updateFlag++;
		if(scrollOffset < 0) {
			if(isScrollLocked()) {
				//do nothing
			}
			else {
				scrollOffset = rowToTop(getRow());
			}
		}
	}
	
	protected boolean changeLineSpace(float delta) {
		try {
			// Line space stays fixed while an EPUB with images is shown.
			if(isEpubWithImages()) {
				return false;
			}
			
			int direction = -1;
			// Any delta of 1 or more widens the line space by 10, anything smaller narrows it by
			// 10.
			if(delta >= 1.0f) {
				direction = 1;
			}
			int oldLineSpace = -1;
			oldLineSpace = getLineSpace();
			setLineSpace(getLineSpace() + direction * 10);
			
			// The setting is saved and announced only when the value actually changed.
			if(getLineSpace() != oldLineSpace) {
				MyApp.config.setLineSpace(getLineSpace());
				MyApp.config.save(getContext());
				sendMessage(MessageCode.WM_VIEW_CHANGE_LINE_SPACE);
				return true;
			}
		}
		catch(Exception v4) {
			//do nothing
		}

		return false;
	}
	
	public String readAloud(int startPos) {
		String pos = "";
		// A negative start means the top of the current row.
		if(startPos<0) {
			startPos = rowToTop(currentRow);
		}
		
		updateTtsCursor(false);
		pos = getTTS().readFrom(getContext(), textBuffer, startPos);
		
		// Returns an empty string when the TTS reports an error.
		if(getTTS_error()) {
			return "";
		}
		
		getTTS().getStart();
		getTTS().getEnd();
		
		return pos;
	}
	
	public ColorStateList buildTextColors() {
		
		// The text view's own colors win; otherwise the configured font and back colors are
		// parsed, and a malformed color string throws.
		if(getTextView()!=null) {
			return getTextView().getTextColors();
		}
		
		final int[][] E = new int[][]{{Color.parseColor(getFontColor()), Color.parseColor(getBackColor())}};
		final int[] colors = {Color.parseColor(getFontColor()),Color.parseColor(getBackColor())};
		
		return new ColorStateList(E, colors);
	}
	
	public void setFakeBold(Paint p1, boolean b2) {
		if(p1==null) {
			return;
		}
		try { p1.setFakeBoldText(b2);
		} catch(Exception e) {
			//do nothing
		}
	}
	
	protected void setFitBitmap(Bitmap bitmap) {
		if(isEpubWithImages()&&isAppFlagOn()) {
			try {
				// Scales to the client area minus padding; when resizing returns null the original
				// bitmap is shown.
				float imgWidth = clientWidth - getPaddingLeft() - getPaddingRight();
				float imgHeight = clientHeight - getPaddingTop() - getPaddingBottom();
				
				Bitmap newBitmap = BitmapUtils.resize(this.getContext(), bitmap, (int)imgWidth, (int)imgHeight);
				if(newBitmap!=null) {
					bitmap = newBitmap;
				}
				
				this.setScaleType(ImageView.ScaleType.FIT_XY);
				this.setImageBitmap(bitmap);
				
				
			}
			catch(Exception e) {
				//do nothing
			}
		}
		else {
			this.setScaleType(ImageView.ScaleType.FIT_CENTER);
			this.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Like advanceRow, but also leaves scrollOffset alone for a zero-length buffer; textBuffer
	 * must not be null.
	 */
	public void advanceRowSafely() {
		updateFlag++;
		if(!textBuffer.isZeroLength() && scrollOffset < 0 && !isScrollLocked()) {
			scrollOffset = rowToTop(getRow());
		}
	}
	
	public String readRowBefore(int startPos) {
		String pos = "";
		if(startPos<0) {
			startPos = rowToTop(currentRow);
		}
		// Steps back one position so reading starts before the given point.
		startPos--;
		
		updateTtsCursor(false);
		pos = getTTS().readPrevious(getContext(), textBuffer, startPos);
		
		if(getTTS_error()) {
			return "";
		}
		
		getTTS().getStart();
		getTTS().getEnd();
		
		return pos;
	}
}
