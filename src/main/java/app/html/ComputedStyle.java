/*
 * Holds one text run's style as properties that can each be left unset, so styles from rules,
 * attributes and enclosing tags can be layered. assign copies everything; merge lays only another
 * style's set properties on top; fillFrom does the reverse, keeping this style's set values and
 * taking the rest from another. merge combines the boolean switches one way: superscript,
 * skipContent, suppressText and preserveSpaces can be turned on but not off, and visible can only
 * be turned off.
 */
package app.html;

/**
 * The style of a text run: what CssParser reads from a rule or a style attribute, what HtmlParser
 * carries from tag to tag and writes into a style marker, and what the reader decodes back.
 * NONE, -1 and the UNSET colour mean "not set here"; merge takes only what another style sets.
 */
public class ComputedStyle {
    /**
     * merge copies color or backgroundColor only when the source's value differs from this number.
     */
    public static final int UNSET_COLOR = -9;

    public StyleFlag bold = StyleFlag.NONE;
    public StyleFlag fontSize = StyleFlag.NONE;
    public StyleFlag italic = StyleFlag.NONE;
    public StyleFlag decoration = StyleFlag.NONE;
    public StyleFlag strikeThrough = StyleFlag.NONE;
    public StyleFlag link = StyleFlag.NONE;
    public StyleFlag highlight = StyleFlag.NONE;
    public StyleFlag aside = StyleFlag.NONE;
    public StyleFlag breakAfter = StyleFlag.NONE;
    public StyleFlag comment = StyleFlag.NONE;
    public TextAlign align = TextAlign.NONE;
    public boolean superscript = false;
    public boolean modified = false;
    public boolean skipContent = false;
    public boolean suppressText = false;
    public boolean preserveSpaces = false;
    /**
     * -1 means unset for fontFace, spacing and both margins; merge takes any source value of 0 or
     * more.
     */
    public int fontFace = -1;
    public int spacing = -1;
    /**
     * The defaults double as unset markers: merge copies sizeStep only when it is not -9 and
     * indentLevel only when it is not 2. So a merge can never set sizeStep to -9 or put
     * indentLevel back to 2.
     */
    public int sizeStep = -9;
    public int indentLevel = 2;
    public int marginLeft = -1;
    public int marginRight = -1;
    public int color = UNSET_COLOR;
    public int backgroundColor = UNSET_COLOR;
    public String prefixText = "";
    public String suffixText = "";
    public String extraText = "";
    public String tagName = "";
    private boolean hasImage = false;
    private boolean visible = true;

    public ComputedStyle() {
    }

    /** With reset, every switch starts off (the style an html element opens with). */
    public ComputedStyle(boolean reset) {
        // Only these nine switches start at FALSE; comment, align and every number and colour stay
        // unset. FALSE counts as set, so merging a reset style into another style turns all nine
        // off there.
        if (reset) {
            bold = StyleFlag.FALSE;
            fontSize = StyleFlag.FALSE;
            italic = StyleFlag.FALSE;
            decoration = StyleFlag.FALSE;
            strikeThrough = StyleFlag.FALSE;
            link = StyleFlag.FALSE;
            highlight = StyleFlag.FALSE;
            aside = StyleFlag.FALSE;
            breakAfter = StyleFlag.FALSE;
        }
    }

    /**
     * A null source leaves every default in place, because assign returns at once.
     */
    public ComputedStyle(ComputedStyle source) {
        assign(source);
    }

    /** Copies every property of source. */
    public void assign(ComputedStyle source) {
        if (source == null) {
            return;
        }
        bold = source.bold;
        fontSize = source.fontSize;
        italic = source.italic;
        decoration = source.decoration;
        strikeThrough = source.strikeThrough;
        link = source.link;
        highlight = source.highlight;
        aside = source.aside;
        breakAfter = source.breakAfter;
        comment = source.comment;
        align = source.align;
        superscript = source.superscript;
        modified = source.modified;
        skipContent = source.skipContent;
        suppressText = source.suppressText;
        preserveSpaces = source.preserveSpaces;
        fontFace = source.fontFace;
        spacing = source.spacing;
        sizeStep = source.sizeStep;
        indentLevel = source.indentLevel;
        marginLeft = source.marginLeft;
        marginRight = source.marginRight;
        color = source.color;
        backgroundColor = source.backgroundColor;
        prefixText = source.prefixText;
        suffixText = source.suffixText;
        extraText = source.extraText;
        tagName = source.tagName;
        // merge leaves hasImage, fontStyle and active alone, so fillFrom restores them itself
        // after its merge.
        hasImage = source.hasImage;
        visible = source.visible;
        fontStyle = source.fontStyle;
        active = source.active;
    }

    /** Takes over the properties that source sets; a null source changes nothing. */
    public void merge(ComputedStyle source) {
        if (source == null) {
            return;
        }
        // A StyleFlag is replaced only when the source's value is not NONE. A source with bold
        // NONE keeps this bold at TRUE, while a source with bold FALSE turns it off.
        bold = pick(source.bold, bold);
        fontSize = pick(source.fontSize, fontSize);
        italic = pick(source.italic, italic);
        decoration = pick(source.decoration, decoration);
        strikeThrough = pick(source.strikeThrough, strikeThrough);
        link = pick(source.link, link);
        highlight = pick(source.highlight, highlight);
        aside = pick(source.aside, aside);
        breakAfter = pick(source.breakAfter, breakAfter);
        comment = pick(source.comment, comment);
        if (source.align != TextAlign.NONE) {
            align = source.align;
        }
        // Switches are only raised here: a source with superscript false leaves a true value in
        // place.
        if (source.superscript) {
            superscript = true;
        }
        if (source.skipContent) {
            skipContent = true;
        }
        if (source.suppressText) {
            suppressText = true;
        }
        if (source.preserveSpaces) {
            preserveSpaces = true;
        }
        if (source.fontFace >= 0) {
            fontFace = source.fontFace;
        }
        if (source.spacing >= 0) {
            spacing = source.spacing;
        }
        if (source.sizeStep != -9) {
            sizeStep = source.sizeStep;
        }
        if (source.indentLevel != 2) {
            indentLevel = source.indentLevel;
        }
        if (source.marginLeft >= 0) {
            marginLeft = source.marginLeft;
        }
        if (source.marginRight >= 0) {
            marginRight = source.marginRight;
        }
        if (source.color != UNSET_COLOR) {
            color = source.color;
        }
        if (source.backgroundColor != UNSET_COLOR) {
            backgroundColor = source.backgroundColor;
        }
        if (!source.prefixText.isEmpty()) {
            prefixText = source.prefixText;
        }
        if (!source.suffixText.isEmpty()) {
            suffixText = source.suffixText;
        }
        if (!source.extraText.isEmpty()) {
            extraText = source.extraText;
        }
        // visible works the other way: one hidden source hides the result, and only setVisible or
        // assign can show it again.
        if (!source.visible) {
            visible = false;
        }
        // This is set even when the source set nothing, so every non-null merge marks the style as
        // changed.
        modified = true;
    }

    /** Fills in what this style leaves unset from source. */
    public void fillFrom(ComputedStyle source) {
        if (source == null) {
            return;
        }
        // Snapshot taken before assign overwrites this style; merging it back makes this style's
        // set properties win over the source's. Example: own bold NONE and italic TRUE, with
        // source bold TRUE and italic FALSE, give bold TRUE (from the source) and italic TRUE
        // (kept).
        ComputedStyle own = new ComputedStyle(this);
        assign(source);
        merge(own);
        // merge does not carry these, so they come from the snapshot: tagName, hasImage and active
        // stay this style's, and fontStyle falls back to the source's only when this one's is
        // NONE. modified always ends true, because of the merge.
        tagName = own.tagName;
        hasImage = own.hasImage;
        fontStyle = pick(own.fontStyle, fontStyle);
        active = own.active;
    }

    /**
     * NONE is the only value treated as unset; FALSE and every other flag count as set.
     */
    private static StyleFlag pick(StyleFlag value, StyleFlag current) {
        return value != StyleFlag.NONE ? value : current;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The font style (size class) a tag sets for its text. */
    public StyleFlag fontStyle = StyleFlag.NONE;
    /** Set while a tag's style is being applied to the layout. */
    public boolean active;

    /**
     * assign copies active, but merge does not.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
