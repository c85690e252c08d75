/*
 * Holds a reader view's display settings as public fields with default values. They cover encoding
 * and search mode, margins and spacing, ruby and character conversion, fonts and colours, images,
 * background and page turning. Other code reads and writes these fields directly; getIndent is the
 * only method. Colours appear both as strings and as ARGB ints. The nested FloatTriple, Amount and
 * TextMetrics types are plain mutable holders that the final fields expose.
 */
package com.alvario.easyview.ezview;

import app.viewer.option.ArrangeMode;
import app.viewer.option.BackgroundLayout;
import app.viewer.option.SearchMode;
import app.viewer.option.SelectionUnit;
import app.viewer.option.SpacingMode;
import app.viewer.option.SplitMode;
import app.viewer.option.TextParseMode;
import app.viewer.option.Visibility;

import app.text2.TextEncoding;

import app.html.TextAlign;

import layout.LayoutMode;

import app.image.AutoCrop;

import app.reader.settings.EpubImageSize;
import app.viewer.option.PageDirection;


public class ViewOptions {

    /**
     * Being final, the field cannot be replaced, but its members stay writable; the int
     * constructor sets only first, to -1, and leaves the rest at 0.
     */
    public final FloatTriple margins = new FloatTriple(-1);
    /**
     * Protected, so only subclasses and code in this package reach them.
     */
    protected final FloatTriple paddings = new FloatTriple(), indents = new FloatTriple(), spacings = new FloatTriple();
    public TextEncoding encodeType = TextEncoding.ttAuto;
    public SearchMode textProcessingType = SearchMode.EXACT;
    public int lineSpacePercent = 20;
    public int charSpace = 0;
    public int widthPercent = 100, spaceSize = 100;
    public boolean rightMarginSame = true;
    public int leftMargin = 20, rightMargin = 20, topMargin = 20, bottomMargin = 20, splitMargin = 20;
    public boolean trimLeft = true;
    public boolean trimRight = true;
    public boolean skipBlankLine = true;
    public int indentLevel = 1;
    public boolean wordWrapNatural = true;
    public SelectionUnit breakUnit = SelectionUnit.CHAR;
    public boolean rubyUse = true;
    public TextParseMode rubyType = TextParseMode.AUTO;
    public boolean changeHanja = false, changeJapan = false;
    public SplitMode splitMode = SplitMode.NONE;
    public boolean splitLine = true;
    public boolean hyphenate = false;
    public boolean pagePrevLine = false;
    public int zoomPercent = 100;
    public boolean fullscreen = false;
    public BackgroundLayout imageFit = BackgroundLayout.STRETCH;
    public String fontName = "";
    public int rotation = 0;
    public boolean fontBold = false;
    public boolean fontItalic = false;
    public boolean shadow = false;
    public boolean epubFontColor = true;
    public boolean epubFontStyle = true;
    public boolean epubTextAlign = true;
    public LayoutMode layoutMode = LayoutMode.AUTO;
    public ArrangeMode arrangeType = ArrangeMode.NONE;
    public SpacingMode spacingMode = SpacingMode.NONE;
    public boolean galmuriArrange = false;
    public boolean arrangeReplace = false;
    public boolean deleteHtmlTags = false;
    public boolean deleteSpaces = false;
    public String deleteLang = "";
    public PageDirection pageTurn = PageDirection.LEFT_RIGHT;
    public boolean epubImageCut = false;
    public boolean stretch = false;
    public EpubImageSize epubImageSize = EpubImageSize.LARGE;
    public TextAlign textAlignment = TextAlign.NONE;
    public AutoCrop autoCrop = AutoCrop.NONE;
    public boolean useBookColor = false;
    /**
     * A six-digit colour string with no alpha part, unlike the eight-digit fontColor below.
     */
    public String highlightColor = "#F9A825";
    public String rubyTextColor = "@TEXT_COLOR";
    protected String fontColor = "#FFFFFFFF";
    /**
     * All seven start at 0 here.
     */
    protected int fontColorInt = 0, defaultHighlightPaint = 0, ttsHighlightPaint = 0, blueTintColor = 0, greenTintColor = 0, rubyPaintColor = 0, dimTextColor = 0;
    protected Visibility epubImageShow = Visibility.SHOW;
    public boolean keepAwake = false;

    public float fontSize = 10;
    public final TextMetrics bigFont = new TextMetrics(), ruby = new TextMetrics();
    public int marginBottom = 0;
    /**
     * Colours as ARGB ints with alpha 0xFF, so each is fully opaque; linkColor starts equal to
     * defaultLinkColor.
     */
    public int textColor = 0xFF000000, linkColor = 0xFF1565C0, defaultLinkColor = 0xFF1565C0, ttsColor = 0xFF1E88E5, rubyColor = 0xFF000000;
    public boolean autoPageTurn = false, autoPageTurnActive = false;
    public int backImageAlpha = 100, backImageRes = 0;
    public boolean backImageBW = false;
    public String backImageFile = "";
    public BackgroundLayout backImageMode = BackgroundLayout.STRETCH;
    public boolean convertFirstSetChars = false, convertSecondSetChars = false, convertFullWidth = false, convertHalfWidth = false;
    public TextEncoding encoding = TextEncoding.ttAuto;
    public final Amount extraSpace = new Amount();
    public boolean fixedLayout = false, forceTagMode = false, hasImage = false, hyphenation = false, paragraphIndent = false;
    public SpacingMode forceLineType = SpacingMode.NONE;
    public int fullWidthScale = 100, scaleXPercent = 100;
    public boolean showStatus = true, wrapMode = true;
    public PageDirection viewDirect = PageDirection.LEFT_RIGHT;
    // the values a view copies from another (TEzViewText.copyStateFrom)
    public int textAlign, lineSpace, paraSpace, letterSpace, marginLeft, marginRight, marginTop, indentSize;
    public boolean boldText, italicText, shadowText, outlineText, verticalText, rubyText;
    public int backColor;
    public String backImage = "";
    public final FloatTriple headerStyle = new FloatTriple(), bodyStyle = new FloatTriple(), footerStyle = new FloatTriple(), titleStyle = new FloatTriple();
    /**
     * Fields with no initialiser take Java's default of 0, so only columnCount and imageScale
     * start elsewhere.
     */
    public int columnCount = 1, columnGap, headerSize, footerSize, headerColor, footerColor, selectColor, searchColor, imageScale = 100, imageAlign, maxEmptyLines, quoteStyle;
    /**
     * Uninitialised booleans default to false; only showPageNumber, showStatusBar, showImages,
     * showTables and useCss start true.
     */
    public boolean showPageNumber = true, showClock, showBattery, showTitle, showStatusBar = true, showImages = true, showTables = true, useCss = true, useReplace, removeEmptyLines, collapseSpaces, hangPunctuation, wordBreak;
    public String replaceName = "";

    public int getIndent() {
        return fontColorInt;
    }

    /**
     * The no-argument constructor leaves all eight floats at 0; the int constructor sets only
     * first.
     */
    public static class FloatTriple {
        public float first = 0, second = 0, third = 0;
        public float offset = 0, height = 0, ruby = 0, shift = 0, step = 0;

        public FloatTriple() {
        }

        public FloatTriple(int value) {
            first = value;
        }
    }

    /**
     * A single mutable float; through the final extraSpace field holders change the value in place
     * rather than replacing the object.
     */
    public static class Amount {
        public float value = 0;
    }

    /** A font's measures as the layout keeps them: ascent and descent, line height, offset. */
    public static class TextMetrics {
        public float ascent = 0, descent = 0, height = 0, lineOffset = 0, textOffset = 0;
    }
}
