package com.alvario.easyview.ezview;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.alvario.easyview.MyApp;

import app.doc.BaseEpubLoader;
import app.doc.Book;
import app.viewer.FileBrowser;
import app.config.ArgbColor;
import app.config.ColorUtils;
import app.text2.TextDecoder;
import gloss.GlossText;
import layout.DrawContext;
import tts.text.HighlightType;
import layout.LayoutState;
import layout.LayoutTrace;
import layout.TextBounds;
import tts.text.TextSplitMode;
import app.html.CharUtil;
import app.html.HtmlParser;
import markup.LineMark;
import app.html.StyleFlag;
import app.html.TextAlign;
import app.viewer.option.PageDirection;
import app.viewer.option.Visibility;
import task.BackgroundTask;
import app.text.AttributeMap;
import app.text.TextBuffer;
import textutil.TextUtils2;

public class TEzViewText extends TEzViewBase {
    private final DashPathEffect dashEffect;
    private final TextBounds drawInfo;
    private final AttributeMap parseState;
    private final LayoutState layoutState;
    private final LayoutTrace layoutTrace;
    private final RectF drawRect;
    private final AttributeMap layoutHelper;
    public TextBuffer textBuffer;
    public float textScale;
    public String textName;
    public int textIndex;
    public boolean altLayout;
    protected boolean drawBackground;
    private float baseY;
    private float lastX;
    private float lastY;
    private float lastWidth;
    private int lastLine;
    private boolean dualPage;
    private int lineCount;
    private float wordSpacing;
    private float charSpacing;
    private volatile boolean inLink;
    private volatile boolean inComment;
    private boolean hitFound;
    private String lastImageFile;
    private String lastImageName;
    private boolean linkFlag;
    private String lastText;
    private String linkText;
    private String linkTarget;
    private boolean layoutDone;
    private int hitIndex;
    private int markIndex;
    private GlossText.Dictionary glossDictionary;
    private String cachedImageFile;
    private String cachedImageName;
    private String lastLink;
    private boolean imagePending;
    private boolean imageShown;
    private BackgroundTask backgroundTask;

    /**
     * Draws one text line, or only measures it for hit testing when a touch point is given.
     * Returns false when the second page is not in use, the line is past the count, or preparation
     * fails. Returns true otherwise, even when the line has no info.
     */
    public boolean drawLine(DrawContext context, Canvas canvas, boolean secondPage, int line, Paint paint,
            boolean hitTestOnly, PointF touch) {
        if (secondPage && !this.dualPage) {
            return false;
        }
        if (line >= getCount()) {
            return false;
        }
        LayoutTrace trace = new LayoutTrace();
        // The font size is saved before anything can change it, because small lines lower it by 5
        // further down; the finally block puts it back on every exit, including the early returns
        // and a caught exception.
        int savedFontSize = getOption().fontSize;
        try {
            if (context != null) {
                context.prepare();
            }
            // Cleared on every call so a hit from an earlier call is never reported again.
            hitIndex = -1;
            if (altLayout) {
                if (!prepareAltLine(secondPage, line, false)) {
                    return false;
                }
                return drawLineAlt(context, canvas, secondPage, line, paint, hitTestOnly, touch);
            }
            // With two pages and right-to-left direction the halves swap, so the first page is
            // drawn on the right. The alt layout branch above returns before this and sees the
            // unswapped flag.
            if (this.dualPage && getViewDirect() == PageDirection.RIGHT_LEFT) {
                secondPage ^= true;
            }
            if (!prepareLine(secondPage, line, false)) {
                return false;
            }
            TextSplitMode lineInfo = getLine(line);
            if (lineInfo == null) {
                return true;
            }
            if (lineInfo.isSmall) {
                // Restored in the finally block below.
                getOption().fontSize -= 5;
            }
            TextDecoder.reset();
            CharUtil tag = CharUtil.NONE;
            // Links count as active from the start only when a touch is tested without drawing.
            boolean linkOn = touch != null && hitTestOnly;
            TextSplitMode style = new TextSplitMode();
            boolean linksEnabled = MyApp.config.isLinkEnabled();
            int first = lineInfo.start;
            // a single call handles at most this many characters of the line
            int limit = first + 8192;
            TextSplitMode firstStyle = getStyleAt(first);
            if (firstStyle != null) {
                style.copyFrom(firstStyle);
            }
            float padLeft = getLeftPadding(style);
            float padRight = getRightPadding(style);
            boolean paragraphStart = isParagraphStart(line);
            boolean indented;
            if (paragraphStart) {
                float indent = lineInfo.indent;
                drawInfo.left = drawInfo.left + indent;
                int indentType = lineInfo.indentType;
                if (indentType != 0 && indentType != -9) {
                    float indentWidth = getIndentWidth(lineInfo);
                    drawInfo.left += indentWidth;
                    indented = indentWidth != 0.0F;
                } else {
                    indented = indent != 0.0F;
                }
            } else {
                indented = false;
            }
            style.indentType = 0;
            if (drawInfo.left < getMarginLeft()) {
                drawInfo.left = getMarginLeft();
            }
            float x = drawInfo.left;
            float drawY = baseY;
            float right = drawInfo.right;
            if (lineByLine) {
                x = getMarginLeft();
                drawY = getOption().topMargin + drawY + getTextHeight() * line;
            }
            if (linksEnabled && style.isLink) {
                linkFlag = style.strike;
                linkText = style.linkText;
                linkTarget = style.linkTarget;
                if (!hitTestOnly) {
                    linkOn = inLink;
                }
            }
            TextAlign align = !useLineAlign() ? TextAlign.NONE : lineInfo.align;
            if (getTextAlign() != TextAlign.NONE) {
                align = getTextAlign();
            }
            boolean aligned = useLineAlign() || align != TextAlign.NONE;
            // set when the line's start x is fixed by its alignment
            boolean fixedX;
            if (aligned && !lineByLine) {
                if (align == TextAlign.CENTER) {
                    x = getCenterX(lineInfo.width, secondPage);
                    if (x < 0.0F) {
                        x = 0.0F;
                    }
                    fixedX = true;
                } else if (align != TextAlign.RIGHT) {
                    fixedX = false;
                } else {
                    // Right alignment starts the line at pageWidth minus the line width. For
                    // example, pageWidth 500 and width 300 give 200. On the second of two pages
                    // with viewWidth 1000 and right margin 10, this becomes 1000 - 500 - 10 + 200
                    // = 690. A single page measures from the full view width instead. Left padding
                    // is dropped, and a negative start is clamped to 0.
                    float pageW = pageWidth;
                    float lineW = lineInfo.width;
                    float rest = pageW - lineW;
                    x = rest + 0.0F;
                    if (this.dualPage) {
                        if (secondPage) {
                            x = viewWidth - pageW - getMarginRight() + rest;
                        }
                    } else {
                        x = viewWidth - lineW - getMarginRight();
                    }
                    padLeft = 0.0F;
                    if (x < 0.0F) {
                        x = 0.0F;
                    }
                    fixedX = true;
                }
            } else {
                fixedX = false;
            }
            if (aligned) {
                TextAlign ignoredAlign = TextAlign.LEFT;
            }
            boolean skipLeading = getTrimLeft() || getIndent();
            boolean leadingDone = !skipLeading;
            TextBuffer scratch = new TextBuffer();
            linkFlag = style.strike;
            boolean tagsEnabled = hasTags();
            int pos = lineInfo.start;
            String gloss = "";
            int runCount = 0;
            boolean hasGloss = false;
            float glossX = -1.0F;
            boolean hit = false;
            while (pos < lineInfo.end && pos < limit && pos < textBuffer.size() && pos >= 0) {
                if (tagsEnabled) {
                    tag = CharUtil.tagAt(textBuffer, pos);
                }
                if (tag != CharUtil.NONE) {
                    // tags take a fixed 40 slots in the buffer
                    if (tag == CharUtil.RUBY) {
                        // A ruby tag holds its gloss for the next visible run instead of drawing
                        // anything itself.
                        gloss = CharUtil.readTagValue(scratch, textBuffer, pos);
                        hasGloss = !gloss.isEmpty();
                        pos += 40;
                        continue;
                    }
                    if (tag == CharUtil.IMG) {
                        String image = CharUtil.readTagValue(scratch, textBuffer, pos);
                        pos += 40;
                        // Images are never loaded while hit testing.
                        if (touch != null) {
                            continue;
                        }
                        // With images disabled, an image is still handled only when forced and the
                        // text has tags.
                        if (!isImageEnabled()) {
                            if (!forceImages || !hasTags()) {
                                continue;
                            }
                        }
                        if (getImageShowType() == Visibility.HIDE) {
                            // the skip message replaces the rest of the line
                            String msg = getImageSkipMsg();
                            TextSplitMode msgStyle = new TextSplitMode();
                            msgStyle.isPlaceholder = true;
                            float msgWidth = measureString(msg, msgStyle.bold, msgStyle.italic, msgStyle.underline,
                                    msgStyle.strike);
                            float msgX = getCenterX(msgWidth, secondPage);
                            HighlightType msgHighlight = HighlightType.NONE;
                            char[] label = msg.toCharArray();
                            if (!hasRubyLine() && !isGlossMode()) {
                                drawChars(canvas, paint, label, 0, label.length, 0, msgX, drawY,
                                        msgWidth, msgHighlight, lineInfo, msgStyle);
                                break;
                            }
                            drawChars(canvas, paint, label, 0, label.length, 0, msgX,
                                    drawY + getOption().ruby.lineOffset, msgWidth, msgHighlight, lineInfo, msgStyle);
                            break;
                        }
                        String imageName = FileBrowser.getInstance().getImageName(image);
                        String imageFile = FileBrowser.getInstance().getImageFile(image);
                        // Local images resolve through the context. If no file is found, the
                        // current book's root path is searched. With no book, the name is passed
                        // on with an empty file.
                        if (HtmlParser.isLocalImage(imageName)) {
                            imageFile = FileBrowser.getInstance().resolveImageFile(getContext(), imageName);
                        }
                        if (imageFile.isEmpty()) {
                            Book book = FileBrowser.getInstance().getCurrentBook(getContext());
                            if (book != null) {
                                String root = Book.getRootPath(getContext(), book);
                                imageFile = BaseEpubLoader.findFile(getContext(), root, imageName, 0L);
                            }
                        }
                        cachedImageFile = imageFile;
                        cachedImageName = imageName;
                        lastImageFile = imageFile;
                        lastImageName = imageName;
                        // The image is loaded by a background task, so drawing this line does not
                        // wait for it.
                        postTask(new TextLoadTask(this, image, line, imageName, imageFile, style));
                        continue;
                    }
                    if (tag == CharUtil.IMG_BLANK) {
                        pos += 40;
                        continue;
                    }
                    TextSplitMode tagStyle = getStyleAt(pos);
                    pos += 40;
                    if (tagStyle != null) {
                        style.copyFrom(tagStyle);
                        if (linksEnabled && style.isLink) {
                            linkFlag = style.strike;
                            linkText = style.linkText;
                            linkTarget = style.linkTarget;
                            if (!hitTestOnly) {
                                linkOn = inLink;
                            }
                        }
                        int color;
                        // The background tint is drawn only when backgrounds are on and the style
                        // color is neither transparent nor equal to the view background. It is
                        // XOR-drawn inside a clip, and the paint color is restored afterwards. The
                        // canvas is null during hit testing, so nothing is drawn then.
                        if (drawBackground && (isBackgroundEnabled() && !ArgbColor.isTransparent(style.color))
                                && (color = style.color) != 1 && color != backgroundColor) {
                            if (canvas != null) {
                                RectF rect = this.drawRect;
                                float left = drawInfo.left;
                                rect.set(left, 0.0F, drawInfo.right - left, canvas.getHeight() * 2);
                                canvas.save();
                                canvas.clipRect(rect);
                                int savedColor = paint.getColor();
                                int blended = ColorUtils.blend(style.color, backgroundColor, 0.5F);
                                paint.setColor(blended);
                                canvas.drawColor(blended, PorterDuff.Mode.XOR);
                                paint.setColor(savedColor);
                                canvas.restore();
                            }
                        } else {
                            // Line marks are drawn only when no background tint was drawn for this
                            // style. The mark is cleared on the style before drawing, so the same
                            // copied style does not draw it twice.
                            int markValue = style.lineMark.getValue();
                            LineMark noMark = LineMark.FALSE;
                            if (markValue > noMark.getValue() && canvas != null) {
                                LineMark mark = style.lineMark;
                                style.lineMark = noMark;
                                RectF rect = this.drawRect;
                                float left = drawInfo.left;
                                rect.set(left, 0.0F, drawInfo.right - left, canvas.getHeight() * 2);
                                canvas.save();
                                canvas.clipRect(rect);
                                int savedColor = paint.getColor();
                                paint.setColor(style.color);
                                paint.setPathEffect(dashEffect);
                                switch (mark) {
                                    case TOP: {
                                        float lineLeft = drawInfo.left;
                                        canvas.drawLine(lineLeft, 0.0F, drawInfo.right - lineLeft, 1.0F, paint);
                                        break;
                                    }
                                    case BOTTOM: {
                                        float lineLeft = drawInfo.left;
                                        float lineTop = getTextHeight() - 3;
                                        canvas.drawLine(lineLeft, lineTop, drawInfo.right - drawInfo.left,
                                                getTextHeight() + 1, paint);
                                        break;
                                    }
                                    default: {
                                        float lineLeft = drawInfo.left;
                                        float lineTop = getTextHeight() / 2.0F - 1.0F;
                                        canvas.drawLine(lineLeft, lineTop, drawInfo.right - drawInfo.left,
                                                getTextHeight() / 2.0F + 1.0F, paint);
                                        break;
                                    }
                                }
                                paint.setPathEffect(null);
                                paint.setColor(savedColor);
                                canvas.restore();
                            }
                        }
                    }
                    // A comment start turns link state on from the current style, and a comment
                    // end turns it off. A LINE tag draws a separator and ends the line.
                    if (tag == CharUtil.CMT_BEG) {
                        this.inComment = true;
                        if (linksEnabled) {
                            linkFlag = style.strike;
                            linkText = style.linkText;
                            linkTarget = style.linkTarget;
                            if (!hitTestOnly) {
                                linkOn = inLink;
                            }
                        }
                    } else if (tag == CharUtil.CMT_END) {
                        style.isLink = false;
                        if (!hitTestOnly) {
                            linkOn = false;
                        }
                    } else if (tag == CharUtil.LINE) {
                        drawSeparator(canvas, secondPage, paint);
                        break;
                    }
                    continue;
                }
                // With trimming or indenting on, leading whitespace and newlines are dropped until
                // the first visible character.
                if (skipLeading && !leadingDone) {
                    if (TextUtils2.isWhitespace(textBuffer.chars[pos]) || textBuffer.chars[pos] == '\n') {
                        pos++;
                        continue;
                    }
                    leadingDone = true;
                }
                // The paragraph indent is applied once, before the first run, unless the line info
                // already indented it.
                if (paragraphStart && runCount == 0 && !indented) {
                    if (tagsEnabled) {
                        float indentWidth = getIndentWidth(style);
                        x += indentWidth;
                        indented = indentWidth != 0.0F;
                    } else {
                        indented = true;
                    }
                }
                runCount++;
                // If the line start gave no padding, the first run's style supplies it.
                if (runCount == 1 && padLeft == 0.0F) {
                    float firstPadLeft = getLeftPadding(style);
                    if (firstPadLeft > 0.0F) {
                        padLeft = firstPadLeft;
                    }
                }
                float padRightNow;
                if (runCount == 1 && padRight == 0.0F) {
                    padRightNow = getRightPadding(style);
                    if (!(padRightNow > 0.0F)) {
                        padRightNow = padRight;
                    }
                } else {
                    padRightNow = padRight;
                }
                HighlightType highlight = HighlightType.NONE;
                // A highlighted block inside the line takes precedence over link highlighting.
                if (pos < lineInfo.end && (getBlockInfo() != null && (pos >= getBlockInfo().start
                        && pos < getBlockInfo().end))) {
                    highlight = getBlockInfo().highlight;
                } else if (linkOn) {
                    highlight = HighlightType.LINK;
                    linkFlag = style.strike;
                    linkText = style.linkText;
                    linkTarget = style.linkTarget;
                }
                int end = lineInfo.end;
                if (pos >= end) {
                    break;
                }
                int runLength = getRunLength(textBuffer, pos, end);
                float runWidth = measureChars(textBuffer.chars, pos, runLength, true, true, style.bold, style.italic,
                        style.underline, style.strike);
                // Zero-width runs are stepped over without moving x.
                if (runWidth <= 0.0F) {
                    pos += runLength;
                    padRight = padRightNow;
                    hasGloss = false;
                    continue;
                }
                trace.copyFrom(layoutTrace);
                // Extra spacing is added only when alignment has not fixed the start. Spacing
                // characters get wordSpacing times their count; other characters get charSpacing.
                if (!fixedX) {
                    float spacing;
                    if (pos < lineInfo.end && (wordSpacing > 0.0F && getSpacingCount(textBuffer.chars[pos]) > 0)) {
                        spacing = wordSpacing * getSpacingCount(textBuffer.chars[pos]);
                    } else {
                        spacing = charSpacing;
                    }
                    runWidth += spacing;
                }
                // with a touch point the run is only measured for hit testing
                if (touch == null) {
                    if (!hasRubyLine() && !isGlossMode()) {
                        float drawX = x + padLeft;
                        // Aligned text never starts left of the margin.
                        if (aligned && drawX < getMarginLeft()) {
                            x = getMarginLeft();
                            drawX = x + 0.0F;
                            padLeft = 0.0F;
                        }
                        runWidth = drawChars(canvas, paint, textBuffer.chars, pos, runLength, pos, drawX, drawY,
                                runWidth, highlight, lineInfo, style);
                    } else {
                        boolean showGloss;
                        String glossText;
                        // A dictionary gloss is looked up only when no ruby gloss is pending from
                        // a tag.
                        if (!hasGloss && (isGlossMode() && (TextDecoder.isWordStart(textBuffer.chars[pos])
                                && GlossText.lookup(glossDictionary, layoutHelper, textBuffer, pos, lineInfo.end,
                                hasTags()) > 0))
                                && !(glossText = GlossText.getGloss(layoutHelper, pos)).isEmpty()) {
                            showGloss = true;
                        } else {
                            showGloss = hasGloss;
                            glossText = gloss;
                        }
                        if (showGloss) {
                            if (glossText != null && !glossText.isEmpty()) {
                                try {
                                    String shown = formatGloss(glossText);
                                    paint.setColor(getOption().rubyColor);
                                    applyGlossFont();
                                    // glossX is the left edge where the next gloss may start,
                                    // which keeps consecutive glosses from overlapping. A gloss is
                                    // centered over its run: x 100, run width 40 and gloss width
                                    // 20 give 110. It is pulled left if it would cross the right
                                    // edge. If it still does not fit, it is skipped, but glossX
                                    // still advances by its width.
                                    if (glossX < 0.0F) {
                                        glossX = x;
                                    }
                                    if (glossX < x) {
                                        glossX = x;
                                    }
                                    float measured = paint.measureText(shown);
                                    float centerX = x + (runWidth - measured) / 2.0F;
                                    if (centerX + measured > right) {
                                        centerX = right - measured;
                                    }
                                    if (centerX >= glossX) {
                                        glossX = centerX;
                                    }
                                    float maxX = right - measured;
                                    if (glossX > maxX) {
                                        glossX = maxX;
                                    } else {
                                        char[] glossChars = shown.toCharArray();
                                        if (hasGloss) {
                                            GlossText.mark(pos, glossChars.length);
                                        }
                                        float glossY = drawY - getOption().ruby.textOffset - 1.0F;
                                        // Gloss text is drawn without bold, underline, italic or
                                        // strike, so those flags are cleared here and restored
                                        // right after.
                                        StyleFlag savedBold = style.bold;
                                        boolean savedUnderline = style.underline;
                                        boolean savedItalic = style.italic;
                                        boolean savedStrike = style.strike;
                                        style.bold = StyleFlag.FALSE;
                                        style.underline = false;
                                        style.italic = false;
                                        style.strike = false;
                                        drawGlossText(canvas, glossChars, 0, glossChars.length, glossX + padLeft,
                                                glossY, runWidth, highlight, paint, false, style);
                                        style.bold = savedBold;
                                        style.underline = savedUnderline;
                                        style.italic = savedItalic;
                                        style.strike = savedStrike;
                                    }
                                    glossX += measured;
                                } finally {
                                    // Font and text color are reset even if formatting or drawing
                                    // the gloss throws, so the rest of the line is not drawn in
                                    // the gloss font.
                                    restoreFont();
                                    paint.setColor(getOption().textColor);
                                }
                            }
                            glossText = "";
                        }
                        float rubyY = drawY + getOption().ruby.lineOffset;
                        runWidth = drawChars(canvas, paint, textBuffer.chars, pos, runLength, pos, x + padLeft, rubyY,
                                runWidth, highlight, lineInfo, style);
                        // Once a gloss has been shown, this empties it so it is not drawn again
                        // over the next run.
                        gloss = glossText;
                    }
                }
                // drawChars returns the width it actually used, and x moves by that amount.
                x += runWidth;
                if (touch == null || !linkOn) {
                    pos += runLength;
                    padRight = padRightNow;
                    hasGloss = false;
                    continue;
                }
                // x has already advanced past this run, so the run covers touch x values from x +
                // padLeft - runWidth up to x + padLeft.
                float touchX = touch.x;
                float runRight = x + padLeft;
                if (!(touchX >= runRight - runWidth) || !(touchX <= runRight)) {
                    pos += runLength;
                    padRight = padRightNow;
                    hasGloss = false;
                    continue;
                }
                // The hit is recorded either way, but the link is followed only when this is not a
                // pure hit test.
                hitFound = true;
                hitIndex = pos;
                if (!hitTestOnly) {
                    openLink(linkTarget);
                }
                hit = true;
                break;
            }
            // The trace callback fires only when no hit ended the loop early.
            if (!hit && context != null) {
                if (context.getCallback() != null) {
                    context.getCallback().onTraced(trace);
                }
            }
            return true;
        } catch (Exception e) {
            // a line that fails to draw still counts as drawn
            return true;
        } finally {
            getOption().fontSize = savedFontSize;
        }
    }
}
