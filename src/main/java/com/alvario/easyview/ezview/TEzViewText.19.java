package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import charset.CharConverter;
import app.text2.TextEncoding;
import chars.CharUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import files.FileAccess;
import files.FileName;
import imageload.ImageOptions;
import layout.LayoutMode;
import overlay.PageOverlay;
import render.BackImageMode;
import render.PageRenderer;
import selection.SelectionKind;
import selection.SelectionPainter;
import selection.TextRange;
import speech.SpeechSession;
import app.text.TextBuffer;
import textstyle.SizeStyle;

import com.alvario.easyview.MyApp;

public class TEzViewText extends BaseEzView {

   /** Cached widths of single characters, indexed by the character. */
   private final float[] charWidthCache;
   private final PageCache pageCache;
   private final SelectionPainter selectionPainter;
   private final Rect clipRect;
   public boolean layoutReady;
   public TextBuffer textBuffer;
   public int currentPosition;
   public int pendingPosition;
   public boolean monoWideChars;
   private Bitmap backImage;
   private TextRange highlightRange;
   public Paint textPaint;
   private int wideCharWidth;
   private float wideCharLeft;
   private float wideCharRight;
   private float textOffset;
   private int lineHeight;
   private boolean dualPage;
   private int lastWidth;
   private int lastHeight;
   private int scrollLine;
   private boolean isDrawing;
   private boolean wrapStrict;
   private String backColorHex;
   private boolean plainTextMode;
   private boolean autoScroll;
   private SpeechSession speechSession;

   public boolean setLayoutMode(LayoutMode layoutMode) {
      getOption().layoutMode = layoutMode;
      return true;
   }

   public boolean hasText() {
      boolean result = false;
      try {
         if (!super.isLoaded()) {
            return false;
         }
         result = !textBuffer.isEmpty();
      } catch (Exception e) {}
      return result;
   }

   public void loadBackImage() {
      try {
         setBackImageFile(getOption().backImageFile);
         setBackImageRes(getOption().backImageRes);
         releaseBackImage();
         RequestBuilder<Bitmap> request = Glide.with(getContext()).asBitmap();
         getBackImageBW();
         int height = getHeight();
         if (height < 256) {
            height = 1024;
         }
         int maxSize = height > 1920 ? 1920 : height;
         L0.f_2 options = ImageOptions.withMaxSize(ImageOptions.create(false), maxSize);
         if (getOption().backImageRes > 0) {
            try {
               request = request.load(getOption().backImageRes);
            } catch (Exception e) {}
         } else {
            if (getOption().backImageFile == null || getOption().backImageFile.isEmpty()) {
               return;
            }
            try {
               Bitmap bitmap = loadBitmap(getOption().backImageFile, 0);
               if (bitmap != null) {
                  request = request.load(bitmap);
               } else {
                  request = request.load(FileAccess.resolve(getContext(), getOption().backImageFile, true));
               }
            } catch (Exception e) {}
         }
         if (request == null) {
            return;
         }
         request.apply(options).into(new M0.c_2() {
            @Override
            public void c(Object resource, N0.b_2 transition) {
               onBitmapReady((Bitmap) resource, transition);
            }

            @Override
            public void d(Drawable drawable) {
               TEzViewText.this.redraw();
            }

            @Override
            public void g(Drawable drawable) {}

            public void onBitmapReady(Bitmap bitmap, N0.b_2 transition) {
               TEzViewText.assignBackImage(TEzViewText.this,
                     Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()));
               TEzViewText.this.setBackColor(TEzViewText.this.getBackImageColor());
               TEzViewText.this.redraw();
            }
         });
      } catch (Exception e) {
         releaseBackImage();
         redraw();
      }
   }

   @Override
   protected void onDraw(Canvas canvas) {
      if (isDrawing) {
         super.onDraw(canvas);
         return;
      }
      // The default drawing is used unless the text itself gets drawn
      boolean callSuper = true;
      try {
         isDrawing = true;
         if (!skipDraw && !isSelecting() && !isBlankPage()) {
            boolean drawnByOverlay = false;
            if (!isPlainTextMode()) {
               PageOverlay pageOverlay = overlay;
               drawnByOverlay = pageOverlay != null && pageOverlay.draw(canvas);
            }
            if (!drawnByOverlay && !isLoading()) {
               callSuper = false;
               drawText(canvas);
            }
         }
      } catch (Exception e) {
      } finally {
         isDrawing = false;
         if (callSuper) {
            super.onDraw(canvas);
         }
      }
   }

   @Override
   public boolean onGenericMotionEvent(MotionEvent event) {
      try {
         if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            int scroll = (int) event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (scroll != 0) {
               boolean wheelAction = MyApp.config.getWheelAction().name().startsWith("WHEEL_");
               if (!wheelAction) {
                  movePage(scroll < 0);
               } else {
                  PageRenderer current = renderer;
                  if (current != null) {
                     current.scroll(scroll < 0);
                  }
               }
            }
            return true;
         }
      } catch (Exception e) {}
      return super.onGenericMotionEvent(event);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   @Override
   public void onSizeChanged(int w, int h, int oldw, int oldh) {
      try {
         if (ViewLock.isLocked()) {
            return;
         }
         super.onSizeChanged(w, h, oldw, oldh);
         if (w > 0 && h > 0) {
            float width = w;
            if (viewWidth == width && viewHeight == h) {
               return;
            }
            viewWidth = width;
            float height = viewHeight = h;
            this.lastWidth = w;
            this.lastHeight = h;
            updateDisplayMetrics();
            updateView();
            loadBackImage();
            if (w != oldw || h != oldh) {
               int position = currentPosition;
               if (position > 0 && pendingPosition < 0) {
                  pendingPosition = position;
               }
               if (isSelecting()) {
                  clearSelection();
               }
               updateMargins();
               updateFontMetrics();
               updateLineMetrics();
               resetLayout();
               refreshScrollbar();
               boolean wasDualPage = this.dualPage;
               getTextInfo();
               if (w != oldw || wasDualPage != this.dualPage || getCount() <= 0 || isLayoutPending() || !hasText()) {
                  startLayout("", width, height);
               }
               redraw();
            }
         }
      } catch (Exception e) {}
   }

   protected int findBreakPosition(TextBuffer buffer, int index) {
      if (isWordWrap() && index >= 0 && index < buffer.length()) {
         try {
            int wordBreak = findWordBreak(buffer, index, wrapStrict);
            if (wordBreak >= 0) {
               return wordBreak;
            }
            char c = buffer.chars[index];
            if (isBreakChar(c)) {
               int next = index + 1;
               if (next >= 0 && next < buffer.length() - 1 && (c == '.' || c == ',' || c == '\uff0e' || c == '\uff0c'
                     || c == '\u3002' || c == '\u3001') && isBreakChar(buffer.chars[next])) {
                  next = index + 2;
               }
               if (next >= 0 && next < buffer.length() - 1) {
                  int nextBreak = findWordBreak(buffer, next, wrapStrict);
                  if (nextBreak >= 0) {
                     next = nextBreak;
                  }
               }
               if (next >= 0 && next < buffer.length() - 1) {
                  int nextBreak = findWordBreak(buffer, next, wrapStrict);
                  if (nextBreak >= 0) {
                     next = nextBreak;
                  }
               }
               return next;
            }
         } catch (Exception e) {}
      }
      return -1;
   }

   public String getRangeText(TextRange range) {
      if (range == null) {
         return "";
      }
      TextBuffer buffer = this.textBuffer;
      int start = range.start;
      return buffer.substring(start, range.end - start);
   }

   public boolean usesParagraphIndent() {
      if (getOption().paragraphIndent) {
         return !isScrollMode();
      }
      return false;
   }

   public void setHighlightRange(int start, int end, SelectionKind kind, boolean redraw) {
      if (start >= 0 && start <= end && end <= textBuffer.length()) {
         highlightRange = new TextRange(start, end);
         highlightRange.kind = kind;
         showHighlight(redraw);
      }
   }

   public void releaseBackImage() {
      recycleBitmap(backImage);
      backImage = null;
   }

   public boolean usesHyphenation() {
      if (getOption().hyphenation) {
         return !isScrollMode();
      }
      return false;
   }

   public void stopTts(boolean refreshView) {
      getTTS().stop();
      setBlockInfo_TTS(false);
      refresh(refreshView);
   }

   public float measureChars(char[] chars, int start, int count, boolean fixedWide, boolean addSpacing, SizeStyle sizeStyle,
         boolean bold, boolean italic, boolean small) {
      float textSize = 0.0F;
      float textScaleX = 0.0F;
      try {
         if (sizeStyle == SizeStyle.HIDE) {
            return 0.0F;
         }
         boolean isTab = true;
         if (count < 1) {
            count = 1;
         }
         // '\u0006' and '\u0007' are inline markers, '\u0007' has its own width
         if (count == 1 && chars[start] == '\u0006') {
            return 0.0F;
         }
         char c;
         boolean useCache;
         if (count <= 1) {
            c = chars[start];
            if (c == '\u0007') {
               return getMarkerWidth();
            }
            if (c == '\r') {
               return 0.0F;
            }
            if (c == '\n') {
               return 0.0F;
            }
            useCache = true;
         } else {
            c = '\0';
            useCache = this.plainTextMode;
         }
         boolean styled = isStyledText();
         if (styled && (bold || italic || small || (sizeStyle == SizeStyle.SMALL_SIZE || sizeStyle == SizeStyle.BIG_SIZE))) {
            useCache = false;
         }
         if (isStyledText()) {
            if (small || sizeStyle == SizeStyle.SMALL_SIZE) {
               textSize = textPaint.getTextSize();
               textScaleX = textPaint.getTextScaleX();
               textPaint.setTextSize(0.8F * textSize);
            } else if (sizeStyle == SizeStyle.BIG_SIZE) {
               textSize = textPaint.getTextSize();
               textScaleX = textPaint.getTextScaleX();
               textPaint.setSubpixelText(true);
               textPaint.setTextSize(1.2F * textSize);
               bold = true;
            }
            if (bold) {
               textPaint.setFakeBoldText(true);
            }
            if (italic) {
               textScaleX = textPaint.getTextScaleX();
               setTextStyle_Italic(textPaint);
            }
         }
         boolean wide = monoWideChars;
         float width;
         if (count == 1) {
            if (c == '\t') {
               c = ' ';
            } else {
               isTab = false;
            }
            if (c < '\u0100') {
               wide = false;
            }
            if (useCache) {
               width = charWidthCache[c];
            } else {
               width = 0.0F;
            }
            if (width <= 0.0F) {
               if (wide) {
                  width = wideCharWidth;
               } else {
                  try {
                     width = textPaint.measureText(String.valueOf(c));
                     if (useCache) {
                        charWidthCache[c] = width;
                     }
                  } catch (Exception e) {
                     width = 0.0F;
                  }
               }
            }
            if (fixedWide && wide) {
               if (!CharUtils.isFullWidth(c)) {
                  width = wideCharRight - wideCharLeft + 1.0F;
               }
            } else {
               if (getOption().fullWidthScale != 100 && CharUtils.isFullWidth(c)) {
                  width = width * getOption().fullWidthScale / 100.0F;
               }
            }
         } else {
            width = 0.0F;
            try {
               width = textPaint.measureText(chars, start, count);
            } catch (Exception e) {}
            if (fixedWide && wide) {
               width = wideCharRight - wideCharLeft + 1.0F;
            }
            isTab = false;
         }
         if (addSpacing) {
            width += getExtraSpacing(width);
            if (isTab) {
               width *= 4.0F;
            }
         }
         return width;
      } catch (Exception e) {
         return 0.0F;
      } finally {
         // Restore the paint changed for styled text
         if (isStyledText()) {
            if (textSize > 0.0F) {
               textPaint.setTextSize(textSize);
            }
            if (textScaleX > 0.0F) {
               setTextScale(textPaint, textScaleX);
            }
            if (bold) {
               textPaint.setFakeBoldText(getFontBold());
            }
            if (italic) {
               setTextItalic(textPaint, getFontItalic());
            }
            textPaint.setSubpixelText(false);
         }
      }
   }

   public boolean isPlainTextMode() {
      return plainTextMode;
   }

   public boolean setEncoding(TextEncoding encoding) {
      try {
         if (getOption().encoding == encoding) {
            return false;
         }
         getOption().encoding = encoding;
         FileName fileName = FileName.parse(getFileName());
         if (fileName != null) {
            fileName.setEncoding(getOption().encoding);
            setFileName(fileName.toString());
            invalidatePages();
            return true;
         }
      } catch (Exception e) {}
      return false;
   }

   public void resetLayout() {
      clearSelection();
      invalidatePages();
      clearLineCache();
      updateScrollRange();
      pageCache.clear();
      PageIndicator indicator = this.pageIndicator;
      if (indicator != null) {
         indicator.refresh();
      }
   }

   public char convertChar(char c) {
      if (getOption().convertFirstSetChars && CharConverter.inFirstSet(c)) {
         return CharConverter.convertFirstSet(getContext(), c);
      }
      return getOption().convertSecondSetChars && CharConverter.inSecondSet(c) ? CharConverter.convertSecondSet(getContext(), c) : c;
   }

   public boolean isAutoPageTurn() {
      return getOption().autoPageTurn && getOption().autoPageTurnActive;
   }

   public void setBackColor(String color) {
      PageRenderer current;
      try {
         if (backImage != null) {
            color = getBackImageColor();
         }
         if (!color.isEmpty()) {
            backColorText = color;
            backColor = Color.parseColor(color);
            applyBackColor();
            PageRenderer target = renderer;
            if (target != null) {
               int value = backColor;
               target.setBackgroundColors(value, value, false, false);
            }
            return;
         }
         current = renderer;
      } catch (Exception e) {
         return;
      }
      if (current != null) {
         try {
            current.clearBackground();
         } catch (Exception e) {}
      }
   }

   public void setBackImageAlpha(int alpha) {
      if (alpha < 10) {
         alpha = 10;
      }
      int value = alpha > 100 ? 100 : alpha;
      getOption().backImageAlpha = value;
      PageRenderer current = renderer;
      if (current != null) {
         try {
            int color = backColor;
            current.setBackgroundColors(color, color, false, false);
         } catch (Exception e) {}
      }
   }

   public void setBackImageBW(boolean blackWhite) {
      getOption().backImageBW = blackWhite;
      releaseBackImage();
   }

   public void setBackImageFile(String file) {
      getOption().backImageFile = file;
      releaseBackImage();
      if (getOption().backImageFile != null && !getOption().backImageFile.isEmpty()) {
         getOption().backImageRes = 0;
         getOption().backImageMode = MyApp.config.getBackImageMode();
      }
   }

   public void setBackImageMode(BackImageMode mode) {
      BackImageMode actualMode = getBackImageRes() > 0 ? BackImageMode.STRETCH : mode;
      getOption().backImageMode = actualMode;
      PageRenderer current = renderer;
      if (current != null) {
         try {
            int color = backColor;
            current.setBackgroundColors(color, color, false, false);
         } catch (Exception e) {}
      }
   }
}
