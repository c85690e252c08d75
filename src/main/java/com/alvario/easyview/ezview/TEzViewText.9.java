package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;
import android.widget.TextView;

import archive.ArchiveExtractor;
import com.alvario.easyview.MyApp;
import app.config.AppUtils;
import app.config.ContextUtils;
import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.doc.Book;
import app.doc.ReaderSession;
import app.files.FileRecord;
import app.html.BookFormat;
import app.html.CharUtil;
import app.html.HtmlParser;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import layout.LayoutMode;
import app.pageflip.BaseCurlView;
import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;
import app.reader.settings.PageTurnEffect;
import app.text.AttributeMap;
import app.text.DataBuffer;
import app.text.TextBuffer;
import textengine.BookmarkBase;
import tts.text.DictionaryData;
import textengine.DrawInfo;
import textengine.LayoutState;
import tts.text.LineInfo;
import textengine.TextHighlight;
import textengine.TextPage;
import tts.text.TextReader;
import tts.text.TextSettings;
import tts.text.TextSplitMode;
import textutil.TextTools;
import app.viewer.option.PageDirection;
import app.viewer.option.SelectionUnit;

public class TEzViewText extends BaseEzView {

	private static class Bookmark extends BookmarkBase {
		public Bookmark(String bookmark, String str, String str2) {
			super(bookmark, str, str2);
		}
	}

	private class PageBitmap extends TextPage {
		int w = 1;
		int h = 1;

		@Override
		public Bitmap getBitmap() {
			// An existing bitmap is reused as is. The size is recomputed only when a new one has
			// to be created.
			if (bitmap != null) {
				return bitmap;
			}
			updateSize();
			return super.createBitmap(w, h);
		}

		/**
		 * Width is the client width truncated to int, plus one when there was a fraction, so the
		 * bitmap covers the whole area. For example, 719.5 gives 720. Height is the text height,
		 * or half of it when not fullSize.
		 */
		public void updateSize() {
			w = (int) clientWidth;
			h = 1;
			if (fullSize) {
				h = getTextHeight();
			} else {
				h = getTextHeight() / 2;
			}

			if (clientWidth > w) {
				w++;
			}

			// In vertical layout the axes swap. Width comes from the text width (halved when not
			// fullSize), and height is the client height rounded up the same way.
			if (vertical) {
				if (fullSize) {
					w = getTextWidth();
				} else {
					w = getTextWidth() / 2;
				}
				h = (int) clientHeight;
				if (clientHeight > h) {
					h++;
				}
			}
		}
	}

	private final TextBuffer defaultPosition;
	private final RectF textBounds;
	private final Paint cachePaint;
	private final List lineList;
	private final DrawInfo drawInfo;
	private final List lineInfoList;
	private final ViewOptions option;
	private final AttributeMap parseState;
	private final ViewState viewState;
	private final TextSettings settings;
	private final LayoutState lineTracker;
	private final LayoutState layoutState;
	private final Rect dirtyRect;
	private final Rect clipRect;
	public TextBuffer textBuffer;
	public float textScale;
	public String currentFile;
	public boolean fastMode;
	public String encodeName;
	public boolean bold;
	public int cursorStart;
	public int charPosition;
	public int currentRow;
	public int currentPage;
	public int scrollOffset;
	public int cursorRow;
	public boolean autoScrolling;
	public boolean vertical;
	public LayoutMode writingMode;
	protected int charSpacing;
	private Bitmap pageBitmap;
	private TextSplitMode currentSplit;
	public Paint textPaint;
	private int bookmarkOffset;
	private int gridGap;
	private int columnWidth;
	private int cellSize;
	private int lineHeight;
	private int colWidth;
	private float ascentPx;
	private float descentPx;
	private float indentWidth;
	private float bottomPx;
	private float halfLinePx;
	private float baselinePx;
	private int columnCount;
	private int rowCount;
	private int charIndex;
	private boolean autoSize;
	private int pendingPage;
	private int pendingLine;
	private int cursorOffset;
	private LayoutMode autoVerticalMode;
	private float wordSpacing;
	private float letterSpacing;
	private boolean blinking;
	private boolean cursorVisible;
	private volatile boolean rendering;
	private volatile boolean renderCancelled;
	private TextView textView;
	private boolean drawnAny;
	private boolean hitFound;
	private String lastFileName;
	private String alignment;
	private boolean boldTitle;
	private String fontColorHex;
	private String bookmark;
	private String highlightText;
	private String anchor;
	private int arrangeMode;
	private boolean isDrawing;
	private int animationStep;
	private Timer autoScrollTimer;
	private boolean autoTurning;
	private Timer repeatTimer;
	private int cursorIndex;
	private AutoScrollTask autoScrollTask;
	private boolean scrollPaused;
	private long lastTouchTime;
	private long lastDrawTime;
	private long animStartTime;
	private float animFrom;
	private float animTo;
	private int animSteps;
	private float charHeight;
	private float dragY;
	private boolean dirty;
	public boolean directDraw;
	private boolean pendingRedraw;
	private TextHighlight highlight;

	/**
	 * Copies state field by field. The whole body sits in one try, so an exception part way leaves
	 * a partial copy and this is still returned. The lists are cleared and refilled, so they share
	 * the other view's elements.
	 */
	public TEzViewText copyFrom(TEzViewText other) {
		try {
			this.pageLocked = other.pageLocked;
			this.pdfThreadOpen = other.pdfThreadOpen;
			this.dirty = other.dirty;
			this.setDisplayMode(other.getDisplayMode());
			this.working = other.working;
			this.autoScrollState = other.autoScrollState;
			this.pageAnimator = other.pageAnimator;
			this.updateFlag = other.updateFlag;
			this.dragStartX = other.dragStartX;
			this.dragStartY = other.dragStartY;
			this.turnRatio = other.turnRatio;
			this.viewMode = other.viewMode;
			this.fileType = other.fileType;
			this.clientWidth = other.clientWidth;
			this.clientHeight = other.clientHeight;
			this.viewMaxWidth = other.viewMaxWidth;
			this.viewMaxHeight = other.viewMaxHeight;
			this.backColor = other.backColor;
			this.backColorInt = other.backColorInt;
			this.autoScrollType = other.autoScrollType;
			this.autoScrollTime = other.autoScrollTime;
			this.scrollStopRequested = other.scrollStopRequested;
			this.pendingCommand = other.pendingCommand;
			this.pendingArg = other.pendingArg;
			this.touchStamp = other.touchStamp;
			this.pageCache = other.pageCache;
			this.turboScroll = other.turboScroll;
			this.dragLocked = other.dragLocked;
			this.touchDownTime = other.touchDownTime;
			this.activeControl = other.activeControl;
			this.lastControl = other.lastControl;
			this.imageOnly = other.imageOnly;
			this.imageCount = other.imageCount;
			this.fileName = other.fileName;
			this.fileNameOld = other.fileNameOld;
			this.loading = other.loading;
			this.loadStamp = other.loadStamp;
			this.tocReady = other.tocReady;
			this.appFile = other.appFile;

			// Layout params and the text view are copied in their own try blocks, so a failure
			// there does not stop the remaining fields from being copied.
			try {
				this.setLayoutParams(other.getLayoutParams());
			} catch (Exception ignored) {
			}
			try {
				this.setTextView(other.getTextView());
			} catch (Exception ignored) {
			}
			this.textBuffer = other.defaultPosition;
			this.textBounds.set(other.textBounds);
			this.cachePaint.set(other.cachePaint);
			this.drawInfo.copyFrom(other.drawInfo);
			this.lineList.clear();
			this.lineList.addAll(other.lineList);
			this.section.clear();
			this.section.addAll(other.section);
			this.lineInfoList.clear();
			this.lineInfoList.addAll(other.lineInfoList);
			this.option.textAlign = other.option.textAlign;
			this.option.lineSpace = other.option.lineSpace;
			this.option.paraSpace = other.option.paraSpace;
			this.option.letterSpace = other.option.letterSpace;
			this.option.marginLeft = other.option.marginLeft;
			this.option.marginRight = other.option.marginRight;
			this.option.marginTop = other.option.marginTop;
			this.option.marginBottom = other.option.marginBottom;
			this.option.indentSize = other.option.indentSize;
			this.option.boldText = other.option.boldText;
			this.option.italicText = other.option.italicText;
			this.option.shadowText = other.option.shadowText;
			this.option.outlineText = other.option.outlineText;
			this.option.textColor = other.option.textColor;
			this.option.fixedLayout = other.option.fixedLayout;
			this.option.backColor = other.option.backColor;
			this.option.backImage = other.option.backImage;
			this.option.headerStyle.first = other.option.headerStyle.first;
			this.option.headerStyle.second = other.option.headerStyle.second;
			this.option.headerStyle.third = other.option.headerStyle.third;
			this.option.bodyStyle.first = other.option.bodyStyle.first;
			this.option.bodyStyle.second = other.option.bodyStyle.second;
			this.option.bodyStyle.third = other.option.bodyStyle.third;
			this.option.justify = other.option.justify;
			this.option.hyphenate = other.option.hyphenate;
			this.option.verticalText = other.option.verticalText;
			this.option.rubyText = other.option.rubyText;
			this.option.columnCount = other.option.columnCount;
			this.option.columnGap = other.option.columnGap;
			this.option.showPageNumber = other.option.showPageNumber;
			this.option.showClock = other.option.showClock;
			this.option.showBattery = other.option.showBattery;
			this.option.showTitle = other.option.showTitle;
			this.option.footerStyle.first = other.option.footerStyle.first;
			this.option.footerStyle.second = other.option.footerStyle.second;
			this.option.footerStyle.third = other.option.footerStyle.third;
			this.option.titleStyle.first = other.option.titleStyle.first;
			this.option.titleStyle.second = other.option.titleStyle.second;
			this.option.titleStyle.third = other.option.titleStyle.third;
			this.option.showStatusBar = other.option.showStatusBar;
			this.option.headerSize = other.option.headerSize;
			this.option.footerSize = other.option.footerSize;
			this.option.headerColor = other.option.headerColor;
			this.option.footerColor = other.option.footerColor;
			this.option.linkColor = other.option.linkColor;
			this.option.selectColor = other.option.selectColor;
			this.option.highlightColor = other.option.highlightColor;
			this.option.searchColor = other.option.searchColor;
			this.option.imageScale = other.option.imageScale;
			this.option.imageAlign = other.option.imageAlign;
			this.option.showImages = other.option.showImages;
			this.option.showTables = other.option.showTables;
			this.option.useCss = other.option.useCss;
			this.option.useReplace = other.option.useReplace;
			this.option.replaceName = other.option.replaceName;
			this.option.removeEmptyLines = other.option.removeEmptyLines;
			this.option.maxEmptyLines = other.option.maxEmptyLines;
			this.option.collapseSpaces = other.option.collapseSpaces;
			this.option.quoteStyle = other.option.quoteStyle;
			this.option.hangPunctuation = other.option.hangPunctuation;
			this.option.wordBreak = other.option.wordBreak;
			this.textScale = other.textScale;
			this.currentFile = other.currentFile;
			this.fastMode = other.fastMode;
			this.encodeName = other.encodeName;
			this.bold = other.bold;
			this.cursorStart = other.cursorStart;
			this.charPosition = other.charPosition;
			this.currentRow = other.currentRow;
			this.currentPage = other.currentPage;
			this.scrollOffset = other.scrollOffset;
			this.cursorRow = other.cursorRow;
			this.autoScrolling = other.autoScrolling;
			this.charSpacing = other.charSpacing;
			this.vertical = other.vertical;
			this.currentSplit = other.currentSplit;
			if (this.textPaint == null) {
				this.textPaint = new Paint();
			}

			if (other.textPaint != null) {
				this.textPaint.set(other.textPaint);
				this.textPaint.setColor(other.textPaint.getColor());
			}

			this.bookmarkOffset = other.bookmarkOffset;
			this.gridGap = other.gridGap;
			this.columnWidth = other.columnWidth;
			this.cellSize = other.cellSize;
			this.lineHeight = other.lineHeight;
			this.colWidth = other.colWidth;
			this.ascentPx = other.ascentPx;
			this.descentPx = other.descentPx;
			this.indentWidth = other.indentWidth;
			this.bottomPx = other.bottomPx;
			this.halfLinePx = other.halfLinePx;
			this.baselinePx = other.baselinePx;
			this.columnCount = other.columnCount;
			this.rowCount = other.rowCount;
			this.charIndex = other.charIndex;
			this.autoSize = other.autoSize;
			this.pendingPage = other.pendingPage;
			this.pendingLine = other.pendingLine;
			this.cursorOffset = other.cursorOffset;
			this.autoVerticalMode = other.autoVerticalMode;
			this.writingMode = other.writingMode;
			this.wordSpacing = other.wordSpacing;
			this.letterSpacing = other.letterSpacing;
			this.blinking = other.blinking;
			this.cursorVisible = other.cursorVisible;
			this.rendering = other.rendering;
			this.textView = other.textView;
			this.drawnAny = other.drawnAny;
			this.hitFound = other.hitFound;
			this.lastFileName = other.lastFileName;
			this.alignment = other.alignment;
			this.boldTitle = other.boldTitle;
			this.fontColorHex = other.fontColorHex;
			this.bookmark = other.bookmark;
			this.highlightText = other.highlightText;
			this.anchor = other.anchor;
			this.arrangeMode = other.arrangeMode;
			this.isDrawing = other.isDrawing;
			this.animationStep = other.animationStep;
			this.autoScrollTimer = other.autoScrollTimer;
			this.autoTurning = other.autoTurning;
			this.cursorIndex = other.cursorIndex;
			this.autoScrollTask = other.autoScrollTask;
			this.scrollPaused = other.scrollPaused;
			this.settings.copyFrom(other.settings);
			this.charHeight = other.charHeight;
			this.dragY = other.dragY;
			this.lineTracker.copyFrom(other.lineTracker);
			this.layoutState.copyFrom(other.layoutState);
			this.lastTouchTime = other.lastTouchTime;
			this.lastDrawTime = other.lastDrawTime;
			this.animStartTime = other.animStartTime;
			this.animFrom = other.animFrom;
			this.animTo = other.animTo;
			this.animSteps = other.animSteps;
			// The cached bitmap, handler and listener are cleared so the copy does not reuse the
			// other view's bitmap or callbacks. copyStateFrom restores the handler and listener.
			this.lastBitmap = null;
			this.selfHandler = null;
			this.onListener = null;
		} catch (Exception ignored) {
		}

		return this;
	}

	protected void animatePage(final boolean nextDir, final int rowOffset, final boolean pRlr) {
		try {
			PageTurnEffect pe = PageTurnEffect.NONE;
			// No turn effect is used while an animation is already running or the view is compact,
			// so the page changes directly.
			if (!animating && !isCompact()) {
				pe = MyApp.settings.getPageTurnEffect();
			}

			final int turboScroll = getTurboScroll();
			int turboPageNo = 0;
			if (pe == PageTurnEffect.NONE) {
				// Jump size for the no-effect path: negative when going back, and doubled when
				// autoSize is set. For example, turbo 3 going back with autoSize gives -6.
				turboPageNo = nextDir ? turboScroll : -turboScroll;
				if (autoSize) {
					turboPageNo *= 2;
				}
			}

			// A negative result means there is no row to move to, so the single-step branches
			// below leave the position unchanged.
			final int shouldSetPos = nextPageRow(currentRow, nextDir);
			final int finalSetPos = rowOffset + turboPageNo;
			initOptions();
			onBeforeRedraw(false);
			if (pe == PageTurnEffect.NONE) {
				directDraw = false;
				if (turboScroll == 0) {
					if (shouldSetPos >= 0) {
						onRowSet(shouldSetPos, true, true, pRlr);
					}
				} else {
					onPageChanged(finalSetPos, false, true, pRlr);
				}

			} else {
				directDraw = true;
				try {
					if (pageAnimator != null) {
						// directDraw is held false while the running animator is stopped and
						// released. It is set back to true before the capture below.
						directDraw = false;
						boolean run = pageAnimator.isRunning();
						pageAnimator.stop();
						pageAnimator.release();
						pageAnimator = null;
						// When the animator that was replaced had been running, auto-scrolling is
						// restarted after it is released.
						if (run) {
							onAutoScrollStart();
						}
					}
				} catch (Exception ignored) {
				}
				directDraw = true;
				BaseCurlView.setDefaultBackColor(getBackColor());
				// The order matters here. bitmapPrev is painted with the current page before the
				// position moves. The position is then moved and caches are reset, so bitmapNext
				// shows the new page. Both copies share bitmapCurrent's size and config.
				Bitmap bitmapCurrent = captureBitmap(true);
				final Bitmap bitmapPrev = Bitmap.createBitmap(bitmapCurrent);
				final Canvas cp = new Canvas(bitmapPrev);
				clearCanvas();
				drawTo(cp);

				if (turboScroll == 0) {
					if (shouldSetPos >= 0) {
						clearCanvas();
						updateCharPosition(shouldSetPos);
					}
				} else {
					clearCanvas();
					seekToPage(finalSetPos);
				}

				directDraw = true;
				final boolean rightLeft = this.computeDirection(nextDir, autoSize, vertical, writingMode, getViewDirect() == PageDirection.RIGHT_LEFT);
				final Bitmap bitmapNext = Bitmap.createBitmap(bitmapCurrent);
				Canvas cn = new Canvas(bitmapNext);
				clearCanvas();
				this.resetPageCaches();
				this.clearCache();
				drawPage(cn, true);
				startPageTransition(pe, rightLeft, nextDir, bitmapPrev, bitmapNext, () -> resetTextView());
				this.sendMessageDelayed(MessageCode.WM_VIEW_CHANGE, 0L);
			}
		} catch (Exception e) {
			// Any failure during the turn resets directDraw, so later draws do not stay in direct
			// mode.
			directDraw = false;
		}
	}

	public boolean checkBuffer(TextBuffer buffer) {
		int count = TextReader.countLines(buffer, 10, isTagEnabled());
		return TextReader.isTextPage(buffer, MyApp.settings.getMinTextLength(), isTagEnabled(), count);
	}

	public void updatePaint() {
		textPaint = this.obtainPaint();
		try {
			// When setting the color or size fails, the paint from obtainPaint is kept as it is.
			this.textPaint.setColor(buildTextColors().getDefaultColor());
			textPaint.setTextSize(getTextSize() * 1.0f);
		} catch (Exception ignored) {
		}
	}

	public TEzViewText copyStateFrom(TEzViewText ez) {
		try {
			this.copyFrom(ez);
			this.selfHandler = ez.selfHandler;
			this.onListener = ez.onListener;
		} catch (Exception ignored) {
		}

		return this;
	}

	public String getPageTextAt(int row, boolean isLast, boolean trimLeft) {
		TextSplitMode t = layoutRow(row, false, isLast, trimLeft);
		return this.getSelectedText(t);
	}

	/**
	 * Returns false for null or empty input, when the feature gate refuses access, and on any
	 * exception. The current text is searched first. Other chapters are scanned only when the
	 * browser is not locked and a root book exists.
	 */
	public boolean searchText(String search) {
		if (search != null && !search.isEmpty()) {
			try {
				if (FeatureGate.ensureAccess(ContextUtils.getCurrentActivity())) {
					String key = FileBrowser.getInstance().makeSearchKey(search);
					FileBrowser.getInstance().getArchive().prepareEntry(key);
					FileBrowser.getInstance().getArchive().loadEntry(key, false);
					FileBrowser.getInstance().getArchive().loadEntry(key, true);
					String mhtName = FileBrowser.getInstance().getLinkResolver().resolve(key);
					int pos = textBuffer.indexOf(0, mhtName, false);
					if (pos >= 0) {
						this.setPos(pos);
						return true;
					} else if (FileBrowser.getInstance().locked) {
						return false;
					} else {
						Book root = FileBrowser.getInstance().getRootBook();
						if (root == null) {
							return false;
						} else {
							Book old = FileBrowser.getInstance().getCurrentBook();
							List leafs = root.getChildren();
							TEzViewText ez = new TEzViewText(this.getContext());
							ez.copyStateFrom(this);
							// copyStateFrom leaves the scratch view's textBuffer pointing at this
							// view's defaultPosition, so it is moved to its own buffer here.
							// Without this, converting each chapter would overwrite the text this
							// view is showing.
							ez.textBuffer = ez.defaultPosition;
							ArchiveExtractor v = FileBrowser.getInstance().getArchive();
							DataBuffer bbs = new DataBuffer();
							TextBuffer bs = new TextBuffer();
							TextBuffer bt = new TextBuffer();
							HtmlParser.ImageTextTracker it = new HtmlParser.ImageTextTracker();
							// Placeholder text for images, used when a chapter is converted. It is
							// replaced by a string resource when the current page is above zero.
							String imgLine = "(Hide image)";
							if (ReaderSession.getCurrentPage() > 0) {
								imgLine = AppUtils.getStringRes(getContext(), ReaderSession.getCurrentPage());
							}

							Iterator iterator = leafs.iterator();

							while (iterator.hasNext()) {
								Book page = (Book) iterator.next();
								String path = page.getPath();
								// A "#fragment" suffix is dropped so the archive entry itself is
								// read.
								int idx = path.lastIndexOf('#');
								if (idx >= 0) {
									path = TextTools.substringSafe(path, 0, idx);
								}

								if (v.readEntry(bbs, path)) {
									bs.setBytesLength(bbs.data, bbs.length());
									// The raw entry is checked for the key or its file name before
									// the costly conversion, so chapters that cannot match are
									// skipped.
									if (bs.indexOf(0, key, false) >= 0 || bs.indexOf(0, AppUtils.getFileName(key), false) >= 0) {
										String dir = AppUtils.trimTrailingSlash(AppUtils.getParentPath(page.getFullPath(this.getContext())));
										TextTools.convertWith(this.getContext(), page.getSource(), it, BookFormat.EPUB, false, bt, bs, dir, dir, imgLine);
										ez.prepareText(bt);
										ez.textBuffer.copyStateFrom(bt);
										if (!path.contains("0014")) {
											path.contains("0016");
										}

										int ret = ez.findText(mhtName);
										if (!path.contains("0014")) {
											path.contains("0016");
										}

										// On a hit, the file record is reopened with its minimum
										// page set to the offset found in that chapter.
										if (ret >= 0) {
											FileRecord fn = FileRecord.parse(this.getFileName());
											if (fn == null) {
												FileBrowser.getInstance().setCurrentBook(old);
												return false;
											}

											List info = fn.getSegments();
											if (!FileBrowser.getInstance().locked) {
												FileBrowser.getInstance().openSegments(this.getContext(), info, path);
											}

											fn.setMinPage(ret);
											this.openFromPath(fn.toString());
											return true;
										}
									} else if (!path.contains("0014")) {
										path.contains("0016");
									}
								}
							}

							// After scanning every chapter without a hit, the book that was
							// current before the search is restored.
							FileBrowser.getInstance().setCurrentBook(old);
						}
					}
				}
			} catch (Exception ignored) {
			}

		}
		return false;
	}

	public boolean displayImage() {
		// Nothing is drawn while the screen is off. When the bitmap is not ready, a redraw is
		// requested and true is returned.
		if (isScreenOff()) {
			return false;
		} else if (!this.isBitmapReady()) {
			this.invalidateSafely();
			return true;
		} else {
			boolean res = this.drawPage(this.drawCanvas, true);

			try {
				// FIT_START scales the page bitmap to fit and aligns it to the start instead of
				// centering it.
				if (this.getScaleType() != ImageView.ScaleType.FIT_START) {
					this.setScaleType(ImageView.ScaleType.FIT_START);
				}

				this.setImageBitmap(this.pageBitmap);
			} catch (Exception ignored) {
			}

			return res;
		}
	}

	public boolean copyPageText(boolean copyBook, boolean forward) {
		try {
			TextBuffer bb = new TextBuffer(40960);
			int tl = textBuffer.size();
			boolean ht = isTagEnabled();
			int st = getPageLine_Visible();
			// st starts as the larger of the visible and full page line counts. Once the top row
			// offset is added, it becomes the row just past the page.
			if (getPageLine() > st) {
				st = getPageLine();
			}

			int i;
			if ((i = getStartOffset(this.rowToTop(-1))) < 0) {
				i = 0;
			}

			st += i;
			int sp = rowToTop(i);
			int ep = rowToTop(st);
			// Past the last row, the copy runs to the end of the text. ep never exceeds the text
			// length.
			if (st >= getCount()) {
				ep = tl;
			}

			if (ep >= tl) {
				ep = tl;
			}

			// Move the start back to the nearest break when the first line continues a wrapped one
			if (i > 0 && ((LineInfo) this.lineList.get(i)).wrapped) {
				i = sp;
				// If no break is found, i drops below zero and the loop ends with sp unchanged.
				// Tag positions are stepped over rather than tested as breaks.
				while (i < tl && i >= 0) {
					if (ht && CharUtil.isTagEndAt(textBuffer.chars, i)) {
						i -= 40;
						continue;
					}
					if (TextTools.isBreakChar(textBuffer.chars[i])) {
						sp = i + 1;
						break;
					}
					i--;
				}
			}

			// When the row after the page continues a wrapped line, the end moves back to just
			// after the last break, so a partial line is not copied.
			if (st < getCount() - 1 && ((LineInfo) this.lineList.get(st)).wrapped) {
				i = ep;
				while (i < tl && i >= 0) {
					if (ht && CharUtil.isTagEndAt(textBuffer.chars, i)) {
						i -= 40;
						continue;
					}
					if (TextTools.isBreakChar(textBuffer.chars[i])) {
						ep = i + 1;
						break;
					}
					i--;
				}
			}

			i = sp;
			// Copies the characters in [sp, ep), skipping over tag starts when tags are enabled.
			while (i < ep && i < tl) {
				if (ht && CharUtil.isTagStartAt(textBuffer.chars, i, tl)) {
					i += 40;
					continue;
				}
				bb.append(textBuffer.chars[i]);
				i++;
			}

			if (bb.isEmpty()) {
				return false;
			} else {
				StringBuilder sb = new StringBuilder();
				List lineInfos;
				// In forward mode the copied text is split again by English word without trimming.
				// Each line is trimmed and ends with a newline, and empty lines are kept as blank
				// lines.
				if (forward) {
					lineInfos = new ArrayList();
					AttributeMap attr = new AttributeMap();
					LayoutBuilder li = new LayoutBuilder(bb, lineInfos, attr);
					li.setUnit(SelectionUnit.ENG_WORD).setTrim(false).build();

					for (i = 0; i < lineInfos.size(); ++i) {
						sp = ((LineInfo) lineInfos.get(i)).start;
						ep = bb.size();
						if (i < lineInfos.size() - 1) {
							ep = ((LineInfo) lineInfos.get(i + 1)).start;
						}

						tl = ep - sp;
						if (tl <= 0) {
							sb.append('\n');
						} else {
							String s = bb.substring(sp, tl).trim();
							if (!s.isEmpty()) {
								sb.append(s);
							}

							sb.append('\n');
						}
					}
				} else {
					sb.append(bb.chars, 0, bb.size());
				}

				// The confirmation message is shown only when the clipboard copy succeeds.
				if (!AppUtils.copyToClipboard(this.getContext(), sb.toString(), false)) {
					return false;
				} else {
					MessageDispatcher.showResourceMessage(this.getContext(), LogFilter.SYSTEM, 2131821699, false);
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
	}

	public TextSplitMode getTextLine(int startRow) {
		boolean l = getTrimLeft();
		boolean r = getTrimRight();
		boolean f = getIndent();
		// When indent is on, trimming on the left is always applied.
		return this.layoutRow(startRow, true, f ? true : l, r);
	}

	public boolean isTextFixed() {
		// The layout counts as fixed once anything has been drawn, or when the fixedLayout option
		// is set.
		return this.drawnAny || getOption().fixedLayout;
	}

	public DictionaryData getTextReplacer() {
		// Returns null when text replacement is turned off. Otherwise it loads the dictionary
		// named in settings.
		if (!this.getTextArrange_TextReplace_Use()) {
			return null;
		} else {
			String name = MyApp.settings.getReplaceDictionaryName();
			DictionaryData dd = MyApp.settings.loadReplaceDictionary(this.getContext(), name);
			return dd;
		}
	}


	protected boolean adjustFontSize(float direction) {
		try {
			// EPUBs with images keep their font size, so nothing changes and false is returned.
			if (this.isEpubWithImages()) {
				return false;
			}

			// A direction below 1 shrinks and anything else grows, in 0.5 steps. For example, 14.0
			// grows to 14.5. The setting is saved and a message sent only when changeFontSize
			// actually changed the size.
			int ud = direction < 1.0f ? -1 : 1;
			float os = this.getFontSize();
			float ns = this.getFontSize() + 0.5f * ud;
			if (ns != os) {
				this.changeFontSize(ns);
				if (this.getFontSize() != os) {
					MyApp.settings.setFontSize(this.getFontSize());
					MyApp.settings.save(this.getContext());
					this.sendMessage(MessageCode.WM_VIEW_CHANGE_FONT_SIZE);
					return true;
				}
			}
		} catch (Exception ignored) {
		}

		return false;
	}

}
