package tts.text;

import app.html.CharUtil;
import app.html.StyleFlag;
import app.html.TextAlign;

/**
 * What the text view knows of one run of its text: the style the markers before it set (font
 * size, weight, decoration, colours, link or note it belongs to, margins) and, for a laid-out
 * row, where it starts and ends, how wide it is and how it is indented and aligned.
 */
public class TextSplitMode {
    // Position of the marker or row in the text.
    public int position;
    public CharUtil tag = CharUtil.NONE;
    public int start;
    public int end;
    public int endIndex;
    public int nextStart;
    public int tagStart;
    public int charCount;

    // Style.
    public StyleFlag fontSize = StyleFlag.NONE;
    public StyleFlag fontStyle = StyleFlag.NONE;
    public StyleFlag sizeStyle = StyleFlag.NONE;
    public StyleFlag charStyle = StyleFlag.NONE;
    public StyleFlag font = StyleFlag.NONE;
    public StyleFlag styleFlag = StyleFlag.NONE;
    public StyleFlag decoration = StyleFlag.NONE;
    public StyleFlag lineStyle = StyleFlag.NONE;
    public boolean bold;
    public boolean italic;
    public boolean emphasis;
    public boolean underline;
    public boolean strike;
    public boolean strikeThrough;
    public boolean superscript;
    public boolean halfWidth;
    public boolean condensed;
    public boolean isSmall;
    public int fontFace = -1;
    public int spacing = -1;
    public int color = 1;
    public int foreColor = 1;
    public int backColor = 1;

    // Links, notes and asides.
    public boolean isLink;
    public boolean hasLink;
    public String linkTarget = "";
    public String linkText = "";
    public String linkTitle = "";
    public boolean comment;
    public String commentId = "";
    public String commentText = "";
    public boolean aside;

    // Layout of a row.
    public TextAlign align = TextAlign.NONE;
    public int marginLeft = -1;
    public int marginRight = -1;
    public float paddingLeft;
    public float paddingRight;
    public int indentLevel = 2;
    public int indentType;
    public float indent;
    public float indentWidth;
    public int firstIndent;
    public float offset;
    public float width;
    public boolean shifted;
    public boolean nextShifted;
    public boolean paragraphEnd;
    public boolean hyphenate;
    public boolean wrapMode;

    // A message drawn in place of content (e.g. a hidden image), not text of the book.
    public boolean message;
    public boolean isPlaceholder;

    public TextSplitMode() {
    }

    public TextSplitMode(TextSplitMode source) {
        copyFrom(source);
    }

    /** Back to the style of the document root; position and tag stay. */
    public void reset() {
        TextSplitMode clean = new TextSplitMode();
        clean.position = position;
        clean.tag = tag;
        copyFrom(clean);
    }

    /** Takes the style of another run, leaving this one's position and row layout. */
    public void merge(TextSplitMode other) {
        if (other == null) return;
        fontSize = other.fontSize;
        fontStyle = other.fontStyle;
        sizeStyle = other.sizeStyle;
        charStyle = other.charStyle;
        font = other.font;
        styleFlag = other.styleFlag;
        decoration = other.decoration;
        lineStyle = other.lineStyle;
        bold = other.bold;
        italic = other.italic;
        emphasis = other.emphasis;
        underline = other.underline;
        strike = other.strike;
        strikeThrough = other.strikeThrough;
        superscript = other.superscript;
        halfWidth = other.halfWidth;
        condensed = other.condensed;
        isSmall = other.isSmall;
        fontFace = other.fontFace;
        spacing = other.spacing;
        color = other.color;
        foreColor = other.foreColor;
        backColor = other.backColor;
        isLink = other.isLink;
        hasLink = other.hasLink;
        linkTarget = other.linkTarget;
        linkText = other.linkText;
        linkTitle = other.linkTitle;
        comment = other.comment;
        commentId = other.commentId;
        commentText = other.commentText;
        aside = other.aside;
        align = other.align;
        marginLeft = other.marginLeft;
        marginRight = other.marginRight;
        indentLevel = other.indentLevel;
        indentType = other.indentType;
    }

    public void copyFrom(TextSplitMode other) {
        if (other == null) return;
        merge(other);
        position = other.position;
        tag = other.tag;
        start = other.start;
        end = other.end;
        endIndex = other.endIndex;
        nextStart = other.nextStart;
        tagStart = other.tagStart;
        charCount = other.charCount;
        paddingLeft = other.paddingLeft;
        paddingRight = other.paddingRight;
        indent = other.indent;
        indentWidth = other.indentWidth;
        firstIndent = other.firstIndent;
        offset = other.offset;
        width = other.width;
        shifted = other.shifted;
        nextShifted = other.nextShifted;
        paragraphEnd = other.paragraphEnd;
        hyphenate = other.hyphenate;
        wrapMode = other.wrapMode;
        message = other.message;
        isPlaceholder = other.isPlaceholder;
        lineMark = other.lineMark;
        highlight = other.highlight;
        type = other.type;
        headStyle = other.headStyle;
        tailStyle = other.tailStyle;
        textStyle = other.textStyle;
        boldFlag = other.boldFlag;
        italicFlag = other.italicFlag;
        underlineFlag = other.underlineFlag;
    }

    /** The rule drawn along the line. */
    public markup.LineMark lineMark = markup.LineMark.FALSE;
    /** How a selected or spoken span of the line is highlighted. */
    public HighlightType highlight = HighlightType.NONE;
    public HighlightType type = HighlightType.NONE;
    /** Extra height above and width beside the line a tag asks for; -1 when none. */
    public int headStyle = -1;
    public int tailStyle = -1;
    /** The measuring style of a run: size and the bold, italic and underline flags. */
    public StyleFlag textStyle = StyleFlag.NONE;
    public boolean boldFlag, italicFlag, underlineFlag;
}
