package com.alvario.easyview.ezview;

import app.cache.FavorFilter;
import app.config.ColorUtils;
import app.doc.Book;
import app.html.StyleFlag;
import app.html.TextAlign;
import app.reader.settings.SvgDecoder;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.viewer.option.ArrangeMode;
import app.viewer.option.BackgroundLayout;
import app.viewer.option.CursorSide;
import app.viewer.option.PageDirection;
import app.viewer.option.SearchMode;
import app.viewer.option.SelectionUnit;
import app.viewer.option.SpacingMode;
import app.viewer.option.SplitMode;
import app.viewer.option.TextParseMode;
import app.viewer.option.Visibility;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.TextView;
import com.alvario.easyview.MyApp;
import app.viewer.FileBrowser;
import java.util.List;
import layout.LayoutMode;
import textutil.TextUtils2;
import tts.text.CharCounter;
import tts.text.HighlightType;
import tts.text.SpeechChunker;
import tts.text.TextSplitMode;

public class TEzViewText extends BaseEzView {
	private static final HighlightType defaultSelectMode = HighlightType.SELECT;
	private boolean autoScrolling = false;
	private boolean autoScroll;
	private final List lineList;
	private final List bookmarks;
	private final List pageItems;
	private final PageAdapter pageCache;
	private final CursorHandle leftCursor;
	private final CursorHandle cursor;
	private final CharCounter bottomMargin;
	private final Rect clipRect;
	private final AttributeMap layoutHelper;
	public TextBuffer textBuffer;
	public int charPosition;
	public int currentRow;
	public int currentPage;
	public int scrollOffset;
	public int cursorRow;
	public boolean pageFlagged;
	public boolean drawEnabled;
	public boolean vertical;
	public Paint textPaint;
	private int columnCount;
	private boolean autoSize;
	private volatile boolean animating;
	private TextView textView;
	private String lastText;
	private int cursorIndex;
	private long pageElapsed;
	private long lastPageTime;
	private long prevPageTime;
	private float animTo;
	private boolean genFuriEnabled;
	private boolean genFuriApplied;
	private boolean dirty;
	private String pageHeadText;
	private String pageTailText;
	private boolean modified;
	private boolean fitToWidth;
	private boolean layoutReady;
	private SpeechChunker pageListener;

	public void setBackImageRes(int reso) {
		getOption().rotation = reso;
		clearBackImage();
		// A positive value clears the font name and switches the background to stretch.
		if (getOption().rotation > 0) {
			getOption().fontName = "";
			getOption().imageFit = BackgroundLayout.STRETCH;
		}
	}
	public void setBlockInfo_TTS(boolean aloud) {
		try {
			setSelection(getTTS().getStart(), getTTS().getEnd(), HighlightType.TTS, aloud);
		} catch (Exception ignored) {
		}
	}
	public void setChangeHanja(boolean use) {
		if (getOption().italic == use)
			return;
		// Display-only setters use the advanceRow and releaseRefreshLock pair instead.
		advanceRow();
		getOption().italic = use;
		releaseRefreshLock();
	}
	public void setChangeJapan(boolean use) {
		if (getOption().underline == use)
			return;
		advanceRow();
		getOption().underline = use;
		releaseRefreshLock();
	}
	public void setCharSpace(int value) {
		if (value > 10)
			value = 10;
		if (value < -10)
			value = -10;
		if (getOption().offsetX == value) {
			return;
		}
		// Layout-affecting setters bracket the option change with advanceRowSafely and
		// releaseRelayoutLock. The finally keeps the pair balanced if either step throws.
		try {
			advanceRowSafely();
			getOption().offsetX = value;
		} finally {
			releaseRelayoutLock();
		}
	}
	public void setCursorEnd(int position) {
		cursor.bind(CursorSide.RIGHT, position);
	}
	public void setCursorStart(int position) {
		leftCursor.bind(CursorSide.LEFT, position);
	}
	public void setEpubFontColor(boolean color) {
		if (getOption().enableSwipe == color)
			return;
		advanceRow();
		getOption().enableSwipe = color;
		releaseRefreshLock();
	}
	public void setEpubFontStyle(boolean style) {
		if (getOption().enableTap == style)
			return;
		advanceRowSafely();
		getOption().enableTap = style;
		releaseRelayoutLock();
	}
	public void setEpubImagePageCut(boolean cut) {
		if (getOption().nightMode == cut)
			return;
		try {
			advanceRowSafely();
			getOption().nightMode = cut;
		} finally {
			releaseRelayoutLock();
		}
	}
	public void setEpubImageSize(SvgDecoder size) {
		if (getOption().textSizeLevel == size) {
			return;
		}
		try {
			advanceRowSafely();
			getOption().textSizeLevel = size;
		} finally {
			releaseRelayoutLock();
		}
	}
	public void setEpubTextAlign(boolean align) {
		if (getOption().enableZoom == align)
			return;
		advanceRow();
		getOption().enableZoom = align;
		releaseRefreshLock();
	}
	public void setFontBold(boolean fontBold) {
		getOption().invertColors = fontBold;
		updateFontStyle();
	}
	/**
	 * Empty strings are ignored. Any other value must be in a format Color.parseColor accepts,
	 * since nothing here catches its exception.
	 */
	public void setFontColor(String color) {
		if(color.isEmpty()){
			return;
		}
		getOption().backgroundColor = color;
		getOption().indent = Color.parseColor(getOption().backgroundColor);
		setTextColor(getOption().indent);
		if (textPaint != null)
			textPaint.setColor(getOption().indent);
		updateFontStyle();
	}
	public void setFontItalic(boolean fontItalic) {
		getOption().clipText = fontItalic;
		updateFontStyle();
	}
	public void setFontScale(int scale) {
		// Kept within 50..200 percent, applied as scaleX 0.5..2.0. Example: 150 gives 1.5.
		if (scale < 50)
			scale = 50;
		if (scale > 200)
			scale = 200;
		if (getOption().widthPercent == scale)
			return;
		advanceRowSafely();
		getOption().widthPercent = scale;
		setTextScaleX(getOption().widthPercent / 100f);
		updateMetrics();
		releaseRelayoutLock();
	}
	public void setFontShadow(boolean shadow) {
		if (getOption().shadow == shadow)
			return;
		getOption().shadow = shadow;
		updateFontStyle();
	}
	public void setGenFuri(boolean status) {
		genFuriEnabled = status;
		// Clearing genFuriApplied lets applyGenFuri run again. refreshGenFuri relies on this to
		// reapply the current setting.
		genFuriApplied = false;
		if (isGenFuriEnabled()) {
			applyGenFuri();
		}
	}
	public void setImageShowType(Visibility type) {
		if (getOption().statusBarMode == type)
			return;
		getOption().statusBarMode = type;
		redrawPage();
	}
	public void setIndentSize(int size) {
		if (size < 0)
			size = 0;
		if (size > 8)
			size = 8;
		if (getOption().columns == size)
			return;
		getOption().columns = size;
		advanceRowSafely();
		releaseRelayoutLock();
	}
	public void setLineSpace(int size) {
		// The lower limit depends on the wide line space preference: -50 when it is on, -20
		// otherwise.
		int min = (MyApp.Prefs.isWideLineSpace(getContext())) ? -50 : -20;
		if (size > 200)
			size = 200;
		if (size < min)
			size = min;
		if (getOption().textSize == size)
			return;
		getOption().textSize = size;
		resetTextView();
		clearCache();
		refreshAll();
		resetLayout2();
		updateMetrics();
		// When no images are loaded, the image count from the page source's attribute map decides.
		// Any images force the relayout path. Otherwise a refresh is enough.
		int imgcount = getImageCount();
		if ((imgcount == 0) && hasImageSource()) {
			AttributeMap toc = getPageSource().getAttributeMap();
			if (toc != null)
				imgcount = toc.getImageCount();
		}
		if (imgcount > 0) {
			try {
				advanceRowSafely();
				getTextInfo();
				cursorRow = getRowToPosition();
			} finally {
				releaseRelayoutLock();
			}
		} else {
			try {
				advanceRow();
				getTextInfo();
				cursorRow = getRowToPosition();
			} finally {
				releaseRefreshLock();
			}
		}
	}
	public void setMarginBottom(int marginBottom) {
		if (marginBottom < 0)
			marginBottom = 0;
		if (marginBottom > 500)
			marginBottom = 500;
		if (getOption().paddingBottom == marginBottom)
			return;
		getOption().paddingBottom = marginBottom;
		// Bottom and top margins need a relayout only in vertical mode. setSpaceSize does the
		// reverse.
		if (vertical) {
			advanceRowSafely();
			releaseRelayoutLock();
		} else {
			advanceRow();
			releaseRefreshLock();
		}
	}
	public void setMarginLeft(int marginLeft) {
		if (marginLeft < 0)
			marginLeft = 0;
		if (marginLeft > 500)
			marginLeft = 500;
		if (getOption().paddingLeft == marginLeft)
			return;
		getOption().paddingLeft = marginLeft;
		advanceRowSafely();
		releaseRelayoutLock();
	}
	public void setMarginRight(int marginRight) {
		if (marginRight < 0)
			marginRight = 0;
		if (marginRight > 500)
			marginRight = 500;
		if (getOption().paddingTop == marginRight)
			return;
		getOption().paddingTop = marginRight;
		advanceRowSafely();
		releaseRelayoutLock();
	}
	public void setMarginRightSame(boolean use) {
		if (getOption().wrapText == use)
			return;
		getOption().wrapText = use;
		advanceRowSafely();
		releaseRelayoutLock();
	}
	public void setMarginSplit(int size) {
		if (size < 0)
			size = 0;
		if (size > 300)
			size = 300;
		if (getOption().paddingCenter == size)
			return;
		getOption().paddingCenter = size;
		// Without autoSize the value is only stored and nothing is re-laid out.
		if (autoSize) {
			advanceRowSafely();
			releaseRelayoutLock();
		}
	}
	public void setMarginTop(int marginTop) {
		if (marginTop < 0)
			marginTop = 0;
		if (marginTop > 500)
			marginTop = 500;
		if (getOption().paddingRight == marginTop)
			return;
		getOption().paddingRight = marginTop;
		if (vertical) {
			advanceRowSafely();
			releaseRelayoutLock();
		} else {
			advanceRow();
			releaseRefreshLock();
		}
	}
	public void setModified(boolean aloud) {
		modified = aloud;
	}
	public void setPage(int offset) {
		jumpToRow(offset, true, false);
	}
	public void setPageLastCheck(boolean last) {
		autoScrolling = last;
	}
	public void setPagePrevLine(boolean prev) {
		if (getOption().justify == prev)
			return;
		advanceRow();
		getOption().justify = prev;
		releaseRefreshLock();
	}
	public void setPageSkipBlankLine(boolean blank) {
		if (getOption().showShadow == blank)
			return;
		getOption().showShadow = blank;
	}
	public void setPageUpDown(boolean updown) {
		try {
			scrollToPosition(this.currentRow, updown);
		} catch (Exception ignored) {
		}
	}
	public void setPos(int newPos) {
		setRow(getStartOffset(newPos));
	}
	public void setReaderMode(boolean mode) {
		fitToWidth = mode;
	}
	public void setRow(int row) {
		moveToPosition(row, true, true, false);
	}
	public void setRubyTextColor(String rubytextcolor) {
		getOption().textColorToken = rubytextcolor;
		updateTextColor();
	}
	public void setRubyType(TextParseMode type) {
		if (getOption().alignMode == type)
			return;
		getOption().alignMode = type;
	}
	public void setRubyUse(boolean use) {
		if (getOption().wordWrap == use)
			return;
		getOption().wordWrap = use;
		advanceRow();
		resetTextView();
		updateMetrics();
		releaseRefreshLock();
	}
	public void setSpaceSize(int space) {
		if (space < 0)
			space = 0;
		if (space > 150)
			space = 150;
		if (getOption().heightPercent == space)
			return;
		getOption().heightPercent = space;
		if (vertical) {
			advanceRow();
			releaseRefreshLock();
		} else {
			advanceRowSafely();
			releaseRelayoutLock();
		}
	}
	public void setSplitLine(boolean split) {
		if (getOption().antiAlias == split)
			return;
		getOption().antiAlias = split;
		relayout(false, false, true);
	}
	public void setSplitMode(SplitMode mode) {
		if (getOption().decoration == mode)
			return;
		advanceRowSafely();
		autoSize = false;
		getOption().decoration = mode;
		releaseRelayoutLock();
	}
	public void setStretch(boolean stretch) {
		advanceRowSafely();
		getOption().readAloud = stretch;
		releaseRelayoutLock();
	}
	@Override
	public void setTTS_TextColor(String color) {
		if (color.isEmpty()) {
			return;
		}
		getOption().highlightColor = color;
		updateTtsColor();
	}
	public void setTagEnabled(boolean tag) {
		dirty = tag;
	}
	public void setTextAlign(TextAlign align) {
		if (getOption().highlightStyle == align)
			return;
		try {
			clearCache();
			getOption().highlightStyle = align;
		} finally {
			redrawPage();
		}
	}
	public void setTextArrange_ForceLineType(SpacingMode type) {
		if (getOption().forceLineType == type)
			return;
		getOption().forceLineType = type;
	}
	public void setTextArrange_Gal_Use(boolean use) {
		if (getOption().hideStatus == use)
			return;
		getOption().hideStatus = use;
	}
	public void setTextArrange_HtmlTag_Del(boolean use) {
		if (getOption().dimBackground == use)
			return;
		getOption().dimBackground = use;
	}
	public void setTextArrange_LangDelete(String lang) {
		if (getOption().customFont.equals(lang))
			return;
		getOption().customFont = lang;
	}
	public void setTextArrange_LineType(ArrangeMode type) {
		if (getOption().frameStyle == type)
			return;
		advanceRowSafely();
		getOption().frameStyle = type;
		releaseRelayoutLock();
	}
	public void setTextArrange_Space_Del(boolean use) {
		if (getOption().useSystemFont == use)
			return;
		getOption().useSystemFont = use;
	}
	public void setTextArrange_TextReplace_Use(boolean use) {
		if (getOption().keepOn == use) {
			return;
		}
		getOption().keepOn = use;
	}
	@Override
	public void setTextColor(int argb) {
		try {
			super.setTextColor(argb);
			if (getTextView() != null) {
				getTextView().setTextColor(argb);
			}
		} catch (Exception ignored) {
		}
	}
	public void setTextData_Buffer(TextBuffer buf) {
		try {
			// Layout attributes and the filter state are reset before the new buffer is loaded.
			// Any failure is swallowed and leaves them cleared.
			layoutHelper.clear();
			FavorFilter.reset();
			loadTextBuffer(buf);
		} catch (Exception ignored) {
		}
	}
	public void setTextProcessingType(SearchMode type) {
		if (getOption().matchMode == type)
			return;
		advanceRowSafely();
		getOption().matchMode = type;
		releaseRelayoutLock();
	}
	@Override
	public void setTextScaleX(float scaleX) {
		try {
			super.setTextScaleX(scaleX);
			if (getTextView() != null) {
				// The attached TextView is updated only when its scale differs.
				if (getTextView().getTextScaleX() != scaleX) {
					getTextView().setTextScaleX(scaleX);
				}
			}
		}
		catch (Exception ignored) {
		}
	}
	public void setTextStyle_Bold(Paint paint) {
		setFakeBold(paint, true);
	}
	public void setTextStyle_Italic(Paint paint) {
		if (paint == null)
			return;
		setItalicScaled(paint, paint.getTextScaleX());
	}
	public void setTextStyle_Normal(Paint paint) {
		setFakeBold(paint, false);
	}
	public void setTextStyle_Strike(Paint paint) {
		if (paint == null) {
			return;
		}
		try {
			paint.setStrikeThruText(true);
		} catch (Exception ignored) {
		}
	}
	public void setTextStyle_Underline(Paint paint) {
		if (paint == null) {
			return;
		}
		try {
			paint.setUnderlineText(true);
		} catch (Exception ignored) {
		}
	}
	public void setTextView(TextView view) {
		textView = view;
	}
	public void setTrimLeft(boolean trim) {
		if (getOption().showNumbers == trim)
			return;
		getOption().showNumbers = trim;
		advanceRowSafely();
		releaseRelayoutLock();
	}
	public void setTrimRight(boolean trim) {
		if (getOption().showBorder == trim) {
			return;
		}
		getOption().showBorder = trim;
		redrawPage();
	}
	public void setVerticalMode(LayoutMode mode) {
		if (getOption().layoutMode == mode)
			return;
		// Caches and layout are reset before the row is advanced and the mode is switched.
		refreshAll();
		resetLayout2();
		advanceRowSafely();
		getOption().layoutMode = mode;
		releaseRelayoutLock();
	}
	public void setViewDirect(PageDirection dir) {
		if (getOption().pageTurn == dir)
			return;
		advanceRowSafely();
		getOption().pageTurn = dir;
		releaseRelayoutLock();
	}
	public void setWordWrapNatural(boolean natural) {
		if (getOption().enableSelect == natural) {
			return;
		}
		advanceRowSafely();
		getOption().enableSelect = natural;
		releaseRelayoutLock();
	}
	public void setWordWrapType(SelectionUnit type) {
		// The preference is read on every call. The early return needs both the break unit and
		// drawEnabled to be unchanged.
		boolean b = MyApp.Prefs.isWordWrapEnabled();
		if (getOption().breakUnit == type)
			if(drawEnabled == b) return;
		advanceRowSafely();
		drawEnabled = b;
		getOption().breakUnit = type;
		releaseRelayoutLock();
	}
	public void resetLayout2() {
	}
	/**
	 * Returns the first and last row of a page starting at row. y is kept at or above x and then
	 * clamped to the row range. Example: row 5, 10 lines per page, 12 rows gives (5, 11). With no
	 * rows, y ends at 0.
	 */
	public Point pointOfRow(int row) {
		Point point = new Point();
		point.x = row;
		point.y = row + getPageLine() - 1;
		if (point.y < point.x)
			point.y = point.x;
		if (point.x < 0)
			point.x = 0;
		if (point.y >= getCount())
			point.y = getCount() - 1;
		if (point.y < 0)
			point.y = 0;
		return point;
	}
	public float charWidth(char ch, StyleFlag style, boolean antiAlias, boolean italic, boolean strike) {
		return measureChar(ch, true, true, style, antiAlias, italic, strike);
	}
	public boolean isRubyUse() {
		return getOption().wordWrap;
	}
	public void clearCaches() {
		pageItems.clear();
		bookmarks.clear();
	}
	/**
	 * Measures at most the first 1024 characters. It also refills bottomMargin with counts of
	 * those characters, which are reset on every call.
	 */
	public float textWidth(String text, StyleFlag style, boolean antiAlias, boolean italic, boolean strike) {
		try {
			float out = 0;
			bottomMargin.reset();
			char[] t1;
			if (text == null)
				return 0;
			if (text.isEmpty())
				return 0;
			int count = text.length(); // length of string
			if (count <= 0)
				return 0;
			if (count > 1024)
				count = 1024;
			char t;
			t1 = new char[count];
			text.getChars(0, count, t1, 0);
            for (char c : t1) {
                t = c;
                // 글자 종류별 개수 집계
                bottomMargin.scanned++;
                // CR, LF and tab count as scanned but fall in no class and are not added to total.
                // They are still measured.
                if ((t != '\r') && (t != '\n') && (t != '\t'))
                    if (TextUtils2.isSpaceChar(t) || t == '\u00A0') {
                        bottomMargin.space++;
                        bottomMargin.total++;
                    } else if (t < 0x0100 && !TextUtils2.isWideChar(t)) {
                        bottomMargin.narrow++;
                        bottomMargin.total++;
                    } else {
                        bottomMargin.wide++;
                        bottomMargin.total++;
                    }
                out += charWidth(c, style, antiAlias, italic, strike);
            }
			return out;
		} catch (Exception ignored) {
			// On any failure the result is the width of '\0', not 0.
			return charWidth('\0', style, antiAlias, italic, strike);
		}
	}
	public boolean isHyphenate() {
		return getOption().hyphenate;
	}
	public void updateFontStyle() {
		if (getOption().shadow) {
			// The shadow size steps with font size: floor(size / 16), at least 1. The outer value
			// is twice that plus 2. Example: size 40 gives 2 and 6, size 10 gives 1 and 4.
			float scrollMode = (int) (getFontSize() / 16f);
			if (scrollMode <= 0) {
				scrollMode = 1f;
			}
			float clipText = scrollMode * 2;
			clipText = (int) clipText + 2;
            // The shadow colour depends on whether marks exist and whether the stored background
            // colour string is light.
            boolean ct = ColorUtils.isLightColor(getOption().backgroundColor);
            onZoom(clipText, scrollMode, scrollMode,
				hasMarks() ?
				(ct ? ColorUtils.blend(-16777216, getOption().indent, 0.9f)
				: ColorUtils.blend(-1, getOption().indent, 0.8f))
				: (ct ? ColorUtils.blend(-16777216, ColorUtils.blend(ColorUtils.blend(-16777216, backColorInt, 0.5f), getOption().indent, 0.5f), 0.5f) :
				ColorUtils.blend(-12303292,
					ColorUtils.blend(-1, ColorUtils.blend(ColorUtils.blend(-1, backColorInt, 0.5f), getOption().indent, 0.5f), 0.5f)
					, 0.5f))
			);
		} else {
			// With shadow off, all sizes are 0 and the colour is fully transparent.
			onZoom(0, 0, 0, Color.parseColor("#00000000"));
		}
		updateMetrics();
	}
	public void resetPageCaches() {
		refreshPages();
		pageItems.clear();
		releaseLinks();
		bookmarks.clear();
	}
	public float charsWidth(char[] chars, int index, int count, StyleFlag style, boolean antiAlias, boolean italic, boolean strike) {
		return measureCharWidth(chars, index, count, true, true, style, antiAlias, italic, strike);
	}
	/**
	 * Clamps to -2..48. Returns true only when the size actually changed. An equal size is
	 * reapplied and reports false.
	 */
	public boolean changeFontSize(float size) {
		if (size < -2)
			size = -2;
		if (size > 48)
			size = 48;
		try {
			if (getOption().fontSize.value == size) {
				applyFontSize();
				return false;
			}
			setFontSize(size);
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}
	@Override
	public void onPageChanged(int position, boolean drawnow, boolean redraw, boolean dontAnimate) {
		try {
			pageFlagged = false;
			pageHeadText = "";
			pageTailText = "";
			this.animating = MyApp.Prefs.isPageAnimation();
			// The direction is taken from the requested page before it is clamped. It compares
			// that page against the current page.
			boolean direction = position <= getInfo_Page();
			if (isImageMode()) {
				if (getImageCount() <= 1) {
					loadTextFromFile(position, redraw);
					return;
				}
			}
			if (lineList == null)
				return;
			if (position >= getPageMax())
				position = getPageMax() - 1;
			if (position < 0)
				position = 0;
			// pageElapsed is the time since the previous page change, not since this call.
			// lastPageTime is stamped afterwards.
			prevPageTime = lastPageTime;
			pageElapsed = System.currentTimeMillis() - prevPageTime;
			lastPageTime = System.currentTimeMillis();
			// The page number becomes a row, page times lines per page, before adjustLine applies
			// the direction.
			position = adjustLine(position * getPageLine(), direction);
			updatePageState(false);
			onRowSet(position, true, redraw, dontAnimate);
		} catch (Exception ignored) {
		}
	}
	public void releaseBlocks() {
		for(PageItem buf : (List<PageItem>) pageItems) {
			if (buf.getBlock() != null) {
				// The image reference is dropped after release so a later pass does not release it
				// again.
				releaseImage(buf.getBlock().image);
				buf.getBlock().image = null;
			}
		}
	}
	public void refreshGenFuri() {
		setGenFuri(isGenFuriEnabled());
	}
	@Override
	public boolean reload() {
		return reloadPage(true);
	}
	public void clearCache() {
		pageCache.clear();
		clearLayoutCache();
	}
	public boolean isAppFlagOn() {
		return MyApp.Prefs.isAppFlag();
	}
	public void setMarginLeftRight(int left, int right) {
		// When the right margin follows the left, the right value is replaced before clamping.
		// Nothing happens only if both sides are unchanged.
		if (getMarginRightSame())
			right = left;
		if (left < 0)
			left = 0;
		if (left > 500)
			left = 500;
		if (right < 0)
			right = 0;
		if (right > 500)
			right = 500;
		if (getOption().paddingLeft == left) {
			if (getOption().paddingTop == right) {
				return;
			}
		}
		getOption().paddingLeft = left;
		getOption().paddingTop = right;
		advanceRowSafely();
		releaseRelayoutLock();
	}
	@Override
	public boolean onRowSet(int row, boolean up, boolean force, boolean dirty) {
		try {
			if (lineList == null)
				return false;
			// With at most one image, the row indexes the sibling books under the current book's
			// parent. It is clamped to that list and the chosen book is opened instead of moving
			// within the text.
			if (isImageMode()) {
				if (getImageCount() <= 1) {
					Book item = FileBrowser.getProgressDialog().getCurrentBook();
					if (item != null) {
						Book toc = item.getParent();
						if (toc != null) {
							if (row >= toc.getChildren().size())
								row = toc.getChildren().size() - 1;
							if (row < 0)
								row = 0;
							if ((row >= 0) && (row < toc.getChildren().size())) {
								String path = Book.getPath(getContext(), (Book) toc.getChildren().get(row));
								return openDocument(path, 0);
							}
						}
					}
				}
			}
			if (row >= getCount())
				row = getCount() - 1;
			if (row < 0)
				row = 0;
			// 페이지 단위로 맞추거나 마지막 페이지 시작 행을 넘지 않게 제한
			if (isPageMode()) {
				int count1 = lineList.size();
				count1 += getPageLine() - 1;
				int count = count1 / getPageLine();
				if (count < 1)
					count = 1;
				if (getPageMax() > 1)
					count = getPageMax();
				int index = row / getPageLine();
				if (index >= count)
					index = count - 1;
				if (index < 0)
					index = 0;
				row = index * getPageLine();
			}
			else if (isContinuousMode()) {
				int count1 = lineList.size();
				count1 -= getPageLine();
				if (count1 < 0)
					count1 = 0;
				if (row > count1)
					row = count1;
			}
			// currentPage is updated even when the row is unchanged. In that case the method
			// returns false, and no refresh or cursor update happens.
			currentPage = rowToTop(row);
			if (this.currentRow == row) {
				return false;
			}
			this.currentRow = row;
			this.cursorRow = rowToCursor(row);
			if (isImageMode()) {
				// Image mode keeps a scroll offset of 40 per row, so row 3 gives 120.
				this.scrollOffset = this.currentRow * 40;
				clearCache();
				resetPageCaches();
				if (force)
					refreshLayout(true, dirty);
				return true;
			}
			if ((force) && (up))
				refreshLayout(force, dirty);
			return true;
		} catch (Exception reason) {
			return false;
		}
	}
	@Override
	public boolean isAutoScrollAllowed(int dur) {
		// Accepts values from 2000 to 3600000. The new value is stored even when auto scrolling is
		// off. True is returned only when scrolling was active and restarted.
		if (dur < 2000) {
			return false;
		}
		if (dur > 3600000) {
			return false;
		}
		if (autoScrollTime == dur) {
			return false;
		}
		autoScrollTime = dur;
		if (isAutoScrolling()) {
			beginAutoScroll(true);
			return true;
		}
		return false;
	}
	public void removeBlockInfo(boolean update) {
		try {
			TextSplitMode mode = getBlockInfo();
			if (mode == null) {
				return;
			}
			pageCache.clearRange(mode.start, mode.end, false);
			if (update) {
				updateTtsCursor(false);
				clearCache();
				redrawPage();
			}
		} catch (Exception ignored) {
		}
	}
	public String getWordAt(boolean selectWord) {
		try {
			int index = cursorIndex;
			if (index < 0) {
				return "";
			}
			// 커서 위치에서 앞뒤로 단어 경계를 찾음
			int start = index;
			for (int i = index - 1; i >= 0
					&& !TextUtils2.isWordSeparator(textBuffer.chars[i])
					&& !canBreakAfter(textBuffer.chars[i]); i--)
				start = i;
			int end;
			// The do-while always takes the cursor character itself, even when it is a separator.
			// end is inclusive.
			do {
				end = index;
				index++;
			} while (index < textBuffer.size() && index >= 0
					&& !TextUtils2.isWordSeparator(textBuffer.chars[index])
					&& !canBreakAfter(textBuffer.chars[index]));
			// setSelection gets an exclusive end, end + 1. extractClean gets a length, end - start
			// + 1.
			if (selectWord)
				setSelection(start, end + 1, defaultSelectMode, true);
			return TextBuffer.extractClean(textBuffer, start, end - start + 1);
		} catch (Exception ignored) {
		}
		return "";
	}
	public boolean isTagEnabled() {
		return dirty;
	}
}
