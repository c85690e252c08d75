package com.alvario.easyview.ezview;

import layout.DrawInfo;
import tts.text.HighlightType;
import layout.SelectionState;
import layout.SvgDecoder;
import tts.text.TextSettings;
import tts.text.TextSplitMode;
import app.viewer.option.ScrollUnit;
import app.viewer.option.TapGestureDetector;
import app.viewer.option.Visibility;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.text2.TextDecoder;
import app.html.CharUtil;
import app.html.HtmlParser;
import app.html.TextAlign;
import ruby.RubyHelper;
import app.doc.Book;
import app.doc.BaseEpubLoader;
import app.files.FileUtils;
import app.config.AppUtils;
import app.config.StorageHelper;
import textutil.TextUtils2;
import app.viewer.FeatureGate;
import app.viewer.FileBrowser;
import download.SerialTaskQueue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.ScaleGestureDetector;

import com.alvario.easyview.MyApp;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class TEzViewText extends EzViewBase {
   private boolean active;
   private final DrawInfo drawInfo;
   private final List pageItems;
   private final TextSettings textSettings;
   private final SvgDecoder svgDecoder;
   private final AttributeMap layoutHelper;
   public TextBuffer textBuffer;
   public float textScale;
   public int currentRow;
   private TapGestureDetector cursorOverlay;
   private ScaleGestureDetector scaleDetector;
   private TEzViewText.BlockListener pendingTask;
   private int bookmarkOffset;
   private int cellSize;
   private int lineHeight;
   private float animFrom;
   private float animTo;
   private int baselinePx;
   private boolean fitToWidth;
   private int columnCount;
   private float charSpacing;
   private float extraSpacing;
   private volatile boolean animating2;
   private volatile boolean redrawPending;
   private boolean hitFound;
   private String lastImagePath;
   private String lastImageKey;
   private boolean bold2;
   private String fileName3;
   private String bookmark;
   private String highlightText;
   private int animationStep;
   private Timer autoScrollTimer;
   private int cursorIndex;
   private long lastTouchTime;
   private float indentWidth;
   private float wordSpacing;
   private RubyHelper.Dictionary bitmapSource;
   private String cachedText;
   private String cachedTag;
   private String alignment;
   private boolean autoSize;
   private float exactScrollStep;
   private boolean fineScroll;
   private boolean autoScroll;
   private SerialTaskQueue animator;
   private final List loadedMarks;
   private final SerialTaskQueue cursorInfo;
   private int loadedPage;

   private boolean drawPageText(SelectionState pageItem, Canvas canvas, boolean drawCenter, int startOffset, Paint paint, boolean trackTouch, PointF touchPoint) {
      SvgDecoder layoutOut = new SvgDecoder();
      // offsetX is saved here and put back in the finally block, so the shifts below last only for
      // this one draw. Every return path restores it.
      int savedOffsetX = this.getOption().offsetX;

      try {
         if (pageItem != null) {
            pageItem.reset();
         }

         this.cursorIndex = -1;
         TextSplitMode blockInfo = this.getTextLine(startOffset);
         if (blockInfo == null) {
            return true;
         }

         if (blockInfo.shifted) {
            this.getOption().offsetX -= 5;
         }

         // A block wider than the text area is shifted left by 5, unless it is already marked
         // shifted.
         if (blockInfo.width > this.textAreaSize && !blockInfo.shifted) {
            this.getOption().offsetX -= 5;
         }

         // The block offset is written back to drawInfo.position, so it stays after this call.
         float drawPos = this.drawInfo.position + blockInfo.offset;
         this.drawInfo.position = drawPos;
         TextDecoder.resetBomLength();
         boolean animMode = trackTouch && touchPoint != null;
         TextSplitMode pageInfo = new TextSplitMode();
         boolean etextMode = MyApp.settings.isETextMode();
         // The scan is capped at 8192 slots past the block start, whatever blockInfo.end says.
         int endLimit = blockInfo.start + 8192;
         TextSplitMode lineInfo = this.getLineForPosition(blockInfo.start);
         if (lineInfo != null) {
            pageInfo.merge(lineInfo);
         }

         if (etextMode && pageInfo.hasLink) {
            this.bold2 = pageInfo.emphasis;
            this.bookmark = pageInfo.linkTitle;
            this.highlightText = pageInfo.linkTarget;
            if (!trackTouch) {
               animMode = this.animating2;
            }
         }

         // The block's own align counts only when alignment is enabled. A non-NONE getTextAlign()
         // overrides both.
         TextAlign align = blockInfo.align;
         if (!this.isAlignEnabled()) {
            align = TextAlign.NONE;
         }

         if (this.getTextAlign() != TextAlign.NONE) {
            align = this.getTextAlign();
         }

         boolean needWidthStretch = this.isAlignEnabled();
         boolean needAlign = false;
         // Alignment is applied when it is enabled, or when a forced align is not NONE. drawPos
         // already holds blockInfo.offset from above, so that offset is taken back out. For CENTER
         // with textAreaSize 300, width 200 and offset 10, drawPos moves by 50 - 10 = 40.
         if (needWidthStretch || !this.isAlignEnabled() && align != TextAlign.NONE) {
            if (align == TextAlign.CENTER) {
               drawPos = drawPos + (this.textAreaSize - blockInfo.width) / 2.0F - blockInfo.offset;
               needAlign = true;
            } else if (align == TextAlign.RIGHT) {
               drawPos = drawPos + (this.textAreaSize - blockInfo.width) - blockInfo.offset;
               needAlign = true;
            }
         }

         boolean leadingDone;
         boolean skipLeading;
         // Leading spaces, tabs and newlines are dropped only when trimming or indenting is on.
         if (!this.getTrimLeft() && !this.getIndent()) {
            leadingDone = true;
            skipLeading = false;
         } else {
            leadingDone = false;
            skipLeading = true;
         }

         float paddingLeft = this.getPaddingLeft2(pageInfo);
         float paddingRight = this.getPaddingRight2(pageInfo);
         boolean inList = this.isPageInList(startOffset);
         TextBuffer lineBuf = new TextBuffer();
         TextBuffer refBuf = new TextBuffer();
         this.bold2 = pageInfo.emphasis;
         boolean blockMode = this.isBlockMode();
         CharUtil kind = CharUtil.NONE;
         String lastRef = "";
         int pos = blockInfo.start;
         int partCount = 0;
         float firstX = -1.0F;
         boolean inRef = false;

         while (pos < blockInfo.end && pos < endLimit) {
            if (pos >= this.textBuffer.length() || pos < 0) {
               break;
            }

            if (blockMode) {
               kind = CharUtil.kindAt(this.textBuffer, pos);
            }

            // Every tag record takes 40 buffer slots but advances lineBuf only once, so lineBuf
            // and pos do not move in step.
            if (kind != CharUtil.NONE) {
               // Tag records occupy 40 slots in the buffer.
               if (kind == CharUtil.RUBY) {
                  lastRef = CharUtil.readRef(refBuf, this.textBuffer, pos);
                  inRef = !lastRef.isEmpty();
                  pos += 40;
                  lineBuf.advance();
                  continue;
               }

               // pos is already past the record before anything is drawn. With the HIDE setting,
               // the skip message is drawn and the line ends there. Image lookup and loading
               // happen only on a real draw (touchPoint null) with images enabled.
               if (kind == CharUtil.IMG) {
                  String refKey = CharUtil.readRef(refBuf, this.textBuffer, pos);
                  pos += 40;
                  if (touchPoint == null && this.isImageEnabled()) {
                     if (this.getImageShowType() == Visibility.HIDE) {
                        String msg = this.getImageSkipMsg();
                        TextSplitMode info = new TextSplitMode();
                        info.message = true;
                        float fullWidth = this.textWidth(msg, info.fontStyle, info.bold, info.italic, info.emphasis);
                        float xPos = 2.0F + (fullWidth - this.measureChar('\uc6b0', false, false, info.fontStyle, info.bold, info.italic, info.emphasis)) / 2.0F;
                        char[] chars = msg.toCharArray();
                        this.drawCharsHighlighted(canvas, paint, chars, 0, chars.length, 0, xPos, this.drawInfo.position, fullWidth, HighlightType.NONE, blockInfo, info);
                        break;
                     }

                     // Lookup order is the stored path first. A non-empty key replaces it with the
                     // resolved path. If the result is still empty, the file is searched under the
                     // current book's base path.
                     String keyName = FileBrowser.getProgressDialog().getImageKey(refKey);
                     String url = FileBrowser.getProgressDialog().getImagePath(refKey);
                     if (keyName != null && !keyName.isEmpty()) {
                        url = FileBrowser.getProgressDialog().resolveImagePath(this.getContext(), keyName);
                     }

                     if (HtmlParser.startsWithTag(keyName)) {
                        url = FileBrowser.getProgressDialog().resolveImagePath(this.getContext(), keyName);
                     }

                     if (url.isEmpty()) {
                        Book book = FileBrowser.getProgressDialog().getCurrentBook(this.getContext());
                        if (book != null) {
                           String basePath = Book.getBasePath(this.getContext(), book);
                           url = BaseEpubLoader.findFile(this.getContext(), basePath, keyName, 0L);
                        }
                     }

                     this.cachedText = url;
                     this.cachedTag = keyName;
                     this.lastImagePath = url;
                     this.lastImageKey = keyName;
                     // Image loading is posted to run later, and this pass goes on drawing text.
                     this.postRunnable(new TextReloadTask(this, refKey, startOffset, keyName, url, pageInfo));
                  }

                  lineBuf.advance();
                  continue;
               }

               if (kind == CharUtil.IMG_BLANK) {
                  pos += 40;
                  lineBuf.advance();
                  continue;
               }

               // Other tags merge their style into pageInfo. Padding is taken only from the first
               // tag that gives a non-zero value, and is never overridden after that.
               TextSplitMode tagInfo = this.getLineForPosition(pos);
               if (tagInfo != null) {
                  pageInfo.merge(tagInfo);
                  if (paddingLeft == 0.0F) {
                     float value = this.getPaddingLeft2(pageInfo);
                     if (value > 0.0F) {
                        paddingLeft = value;
                     }
                  }

                  if (paddingRight == 0.0F) {
                     float value = this.getPaddingRight2(pageInfo);
                     if (value > 0.0F) {
                        paddingRight = value;
                     }
                  }
               }

               pos += 40;
               // CMT_BEG and CMT_END switch link highlighting on and off for the runs that follow.
               // When trackTouch is true, animMode is left as the caller set it. A LINE tag draws
               // the center line and ends the line.
               if (kind == CharUtil.CMT_BEG) {
                  this.redrawPending = true;
                  if (etextMode) {
                     this.bold2 = pageInfo.emphasis;
                     this.bookmark = pageInfo.linkTitle;
                     this.highlightText = pageInfo.linkTarget;
                     if (!trackTouch) {
                        animMode = this.animating2;
                     }
                  }
               } else if (kind == CharUtil.CMT_END) {
                  if (!trackTouch) {
                     animMode = false;
                  }
               } else if (kind == CharUtil.LINE) {
                  this.drawCenterLine(canvas, drawCenter, paint);
                  break;
               }

               lineBuf.advance();
               continue;
            }

            if (skipLeading && !leadingDone) {
               if (TextUtils2.isSpaceOrTab(this.textBuffer.chars[pos]) || this.textBuffer.chars[pos] == '\n') {
                  ++pos;
                  lineBuf.advance();
                  continue;
               }

               leadingDone = true;
            }

            // The list offset is added once, before the first drawn run.
            if (blockMode && inList && partCount == 0) {
               drawPos += this.getLineOffset(pageInfo);
            }

            ++partCount;
            HighlightType highlight = HighlightType.NONE;
            // A selection block that covers pos wins over link highlighting.
            if (pos < blockInfo.end && this.getBlockInfo() != null && pos >= this.getBlockInfo().start && pos < this.getBlockInfo().end) {
               highlight = this.getBlockInfo().highlight;
            } else if (animMode) {
               highlight = HighlightType.LINK;
               this.bold2 = pageInfo.emphasis;
               this.bookmark = pageInfo.linkTitle;
               this.highlightText = pageInfo.linkTarget;
            }

            int lineEnd = blockInfo.end;
            if (pos >= lineEnd) {
               break;
            }

            // Zero-width runs are skipped whole without drawing or advancing drawPos.
            int remain = this.measureTextRange(this.textBuffer, pos, lineEnd);
            float charWidth = this.measureCharWidth(this.textBuffer.chars, pos, remain, true, true, pageInfo.fontStyle, pageInfo.bold, pageInfo.italic, pageInfo.emphasis);
            if (charWidth <= 0.0F) {
               pos += remain;
               inRef = false;
               continue;
            }

            layoutOut.copyFrom(this.svgDecoder);
            // Extra spacing is added only to unaligned text. If charSpacing and the space count
            // are both positive, charSpacing is added once per space. Otherwise extraSpacing is
            // added once for the run.
            if (!needAlign) {
               int spaceCount = this.spacingCount(this.textBuffer.chars[pos]);
               float spacing = this.charSpacing;
               if (spacing > 0.0F && spaceCount > 0) {
                  charWidth += spacing * spaceCount;
               } else {
                  charWidth += this.extraSpacing;
               }
            }

            // In hit-test calls, widths are measured but nothing is drawn.
            if (touchPoint == null) {
               float glyphWidth;
               if (pos < blockInfo.end) {
                  glyphWidth = this.measureChar(this.textBuffer.chars[pos], false, false, pageInfo.fontStyle, pageInfo.bold, pageInfo.italic, pageInfo.emphasis);
               } else {
                  glyphWidth = this.measureChar('\uc6b0', false, false, pageInfo.fontStyle, pageInfo.bold, pageInfo.italic, pageInfo.emphasis);
               }

               // This centers the glyph in its advance and adds 2. Example: charWidth 20 and glyph
               // 14 give 2 + 3 = 5.
               float drawWidth = 2.0F + (charWidth - glyphWidth) / 2.0F;
               if (!this.isWordModeEnabled() && !this.isRubyEnabled()) {
                  charWidth = this.drawCharsHighlighted(canvas, paint, this.textBuffer.chars, pos, remain, pos, drawWidth, drawPos + paddingLeft, charWidth, highlight, blockInfo, pageInfo);
               } else {
                  String rubyRef;
                  boolean doRuby;
                  // Hanja outside an explicit ruby tag get their reading from the dictionary.
                  // Otherwise the last ruby reference and the tag's inRef state carry over.
                  if (!inRef && this.isRubyEnabled() && TextDecoder.isHanjaChar(this.textBuffer.chars[pos])
                        && RubyHelper.findWord(this.bitmapSource, this.layoutHelper, this.textBuffer, pos, blockInfo.end, this.isBlockMode()) > 0
                        && !(rubyRef = RubyHelper.getReading(this.layoutHelper, pos)).isEmpty()) {
                     doRuby = true;
                  } else {
                     rubyRef = lastRef;
                     doRuby = inRef;
                  }

                  if (doRuby && rubyRef != null && !rubyRef.isEmpty()) {
                     // The finally block restores the font scale and the paint color even if
                     // drawing the ruby fails, so the base text keeps its normal look.
                     try {
                        String rubyText = this.transformText(rubyRef);
                        paint.setColor(this.getOption().gap);
                        this.applyFontScale();
                        float baseX = drawPos - this.getOption().spacings.shift;
                        // firstX is the left edge of the first ruby on this line. Ruby characters
                        // are placed from it, one spacings.step apart.
                        if (firstX < 0.0F) {
                           firstX = baseX;
                        }

                        float rubyX = baseX + (charWidth - paint.measureText(rubyText)) / 2.0F;
                        if (rubyX >= firstX) {
                           firstX = rubyX;
                        } else {
                           char[] chars = rubyText.toCharArray();
                           if (inRef) {
                              RubyHelper.markShown(pos, chars.length);
                           }

                           if (chars != null) {
                              int length = chars.length;
                              float charX = firstX;

                              for (int i = 0; i < length; ++i) {
                                 char ch = chars[i];
                                 float measureText = paint.measureText(String.valueOf(ch));
                                 this.drawChar(canvas, ch, 2.0F + this.lineHeight, charX + paddingLeft, measureText, highlight, paint, false, pageInfo);
                                 charX += this.getOption().spacings.step;
                                 firstX += this.getOption().spacings.step;
                              }
                           }
                        }
                     } finally {
                        this.applyFontScale2();
                        paint.setColor(this.getOption().indent);
                     }
                  }

                  lastRef = rubyRef;
                  charWidth = this.drawCharsHighlighted(canvas, paint, this.textBuffer.chars, pos, remain, pos, drawWidth, drawPos + paddingLeft, charWidth, highlight, blockInfo, pageInfo);
               }
            }

            // A run counts as hit when touchPoint.y falls inside [charEnd - charWidth, charEnd],
            // the span it just advanced. With drawPos 100, paddingLeft 8 and charWidth 20, that
            // span is 88..108.
            drawPos += charWidth;
            if (touchPoint == null || !animMode) {
               pos += remain;
               inRef = false;
               continue;
            }

            // Hit test of the touch point against the character just laid out.
            float touchY = touchPoint.y;
            float charEnd = drawPos + paddingLeft;
            if (!(touchY >= charEnd - charWidth) || !(touchY <= charEnd)) {
               pos += remain;
               inRef = false;
               continue;
            }

            // On a hit, cursorIndex is set and the method returns at once. The layoutOut snapshot
            // is then never applied to pageItem. A link is opened only when the call is not merely
            // tracking the touch.
            this.hitFound = true;
            this.redrawPending = true;
            this.cursorIndex = pos;
            if (!trackTouch) {
               this.openLink(this.highlightText);
            }

            return true;
         }

         // The layout snapshot from the last drawn run goes to pageItem only when the loop ends
         // without a hit.
         if (pageItem != null) {
            if (pageItem.getHeight2() != null) {
               pageItem.getHeight2().apply(layoutOut);
            }
         }

         return true;
      } finally {
         this.getOption().offsetX = savedOffsetX;
      }
   }

   static int getRetainedPageIndex(TEzViewText text) {
      return text.loadedPage;
   }

   private void exportTextFile(String title, boolean imported, boolean nightMode) {
      // Without access, the method returns before any path is built or progress is shown.
      if (!FeatureGate.ensureAccess(this.getRootActivity())) {
         return;
      }

      String dir = StorageHelper.getDownloadPath(this.getContext());
      String path = AppUtils.joinPath(dir, title + ".txt");
      FileUtils.isPathAccessible(this.getContext(), dir);
      AppUtils.getStringRes(this.getContext(), 2131821146);
      MyApp.settings.showProgress(this.getRootActivity(), 0L);
      // The queue is created on first use. Later exports go to the same queue and run one after
      // another in post order.
      if (this.animator == null) {
         this.animator = new SerialTaskQueue();
      }

      this.animator.post(() -> this.writeTextFile(path, nightMode, dir, title));
   }

   private void applyPageMode(ScrollUnit mode, boolean keepScroll) {
      // Example: cellSize 40 and pageLine 20 give 800 px per page. With scrollPageTime 10000, the
      // step is 800000 / 10000 / 30 = 2.67. That truncates to 2, and exactScrollStep keeps 2.67.
      if (mode == ScrollUnit.PIXEL) {
         scrollDelay = 0;
         this.animationStep = 1;
         float pixelsPerPage = this.cellSize * this.getPageLine();
         float totalPixels = 1000.0F * pixelsPerPage;
         int pageTime = scrollPageTime;
         int step = this.animationStep = (int) (totalPixels / pageTime / 30.0F);
         this.exactScrollStep = totalPixels / pageTime / 30.0F;
         if (step <= 1) {
            this.animationStep = 1;
         }

         float divisor;
         // A divisor of at least 1 keeps the interval finite when a page measures 1 px or less.
         if (pixelsPerPage <= 1.0F) {
            divisor = 1.0F;
         } else {
            divisor = pixelsPerPage;
         }

         scrollInterval = (int) (pageTime * this.animationStep / divisor);
         if (scrollInterval < 10) {
            scrollInterval = 10;
         }

         float interval = scrollPageTime / divisor;
         this.fineScroll = true;
         // Intervals that are too short, or steps under one pixel, are searched for a larger step.
         // The search wants an interval of at least 16 whose steps still fit in scrollPageTime.
         // fineScroll stays true only for intervals up to 20. After 200 tries the last interval is
         // used.
         if (interval < 100.0F || this.exactScrollStep < 1.0F) {
            this.animationStep = 1;

            for (int i = 0; i < 200; ++i) {
               int stepsPerPage = (int) pixelsPerPage / this.animationStep;
               if (interval >= 16.0F && (int) interval * stepsPerPage <= scrollPageTime) {
                  this.fineScroll = interval <= 20.0F;
                  break;
               }

               ++this.animationStep;
               interval = (float) scrollPageTime / stepsPerPage;
            }

            scrollInterval = (int) interval;
         }

         // Whatever the mode computed, the interval never drops below 10.
         if (scrollInterval < 10) {
            scrollInterval = 10;
         }
      } else if (mode == ScrollUnit.LINE) {
         scrollDelay = 2000;
         int pageLine = this.getPageLine();
         // pageLine is held to at least 1 before dividing, so each line gets an equal share of
         // scrollPageTime.
         int linePerPage = pageLine > 0 ? pageLine : 1;
         scrollInterval = scrollPageTime / linePerPage;
      } else if (mode == ScrollUnit.PAGE) {
         scrollDelay = scrollPageTime;
         scrollInterval = scrollPageTime;
      } else if (mode == ScrollUnit.BLIND_LINE) {
         scrollDelay = 1000;
         int pageLine = this.getPageLine();
         int linePerPage = pageLine > 0 ? pageLine : 1;
         scrollInterval = scrollPageTime / linePerPage;
      }

      // When keepScroll is false, the first scroll starts with no delay.
      if (!keepScroll) {
         scrollDelay = 0;
      }

      // A running auto-scroll picks up the new interval on its next tick.
      if (this.isAutoScrolling()) {
         nextScrollTime = System.currentTimeMillis() + scrollInterval;
      }
   }

   static ScaleGestureDetector getScaleDetector(TEzViewText text) {
      return text.scaleDetector;
   }

   private void resetSelection() {
      this.bookmarkOffset = 0;
   }

   private List findMarksInRange(int rangeOneBased, int part) {
      List marks = new ArrayList<>();
      // Outside block mode, the result is always empty.
      if (!this.isBlockMode()) {
         return marks;
      }

      if (rangeOneBased < 0) {
         rangeOneBased = 0;
      }

      if (part < 0) {
         part = 0;
      }

      // The upper bound is held to getCount() - 1. With no items it becomes -1 and nothing
      // matches. Both bounds are inclusive.
      if (part >= this.getCount() - 1) {
         part = this.getCount() - 1;
      }

      for (PageItem mark : (List<PageItem>) this.pageItems) {
         if (mark.getLoadedPos() >= rangeOneBased && mark.getLoadedPos() <= part) {
            marks.add(mark);
         }
      }

      // Marks are gathered in pageItems order and then sorted before being returned.
      this.quickSort(marks, 0, marks.size() - 1);
      return marks;
   }

   static SerialTaskQueue getPagerHandler(TEzViewText text) {
      return text.cursorInfo;
   }
}
