/*
 * Maps the tag that starts at a buffer position to a TagInfo, which tells HtmlParser which tag it
 * is and what action to take. A static block fills three name-keyed tables once: opening forms,
 * closing forms, and line-break counts. readTag pulls the tag name out of the buffer, lower-cases
 * it and drops any namespace prefix. build then looks the name up in the table for its form. A
 * name missing from that table yields null, so unknown tags, and closing forms of tags registered
 * only as opening, give no TagInfo.
 */
package app.html;

import app.text.TextBuffer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Reads the tag at a position and tells what HtmlParser does with it; unknown tags give null. */
public class TagTokenizer {
    /**
     * Opening-form entries: each name maps to a two-element array, the tag at index 0 and the
     * action at index 1.
     */
    private static final Map<String, HtmlTag[]> OPEN = new HashMap<>();
    /**
     * Closing-form entries of the same shape; a name that is only in OPEN has no closing form
     * here.
     */
    private static final Map<String, HtmlTag[]> CLOSE = new HashMap<>();
    /**
     * Line-break counts by name, shared by both forms. build looks at the name only, so "</p>"
     * gets 1 just as "<p>" does. A name absent here gets 0.
     */
    private static final Map<String, Integer> NEWLINES = new HashMap<>();

    private static void open(String name, HtmlTag tag, HtmlTag action) {
        OPEN.put(name, new HtmlTag[]{tag, action});
    }

    private static void close(String name, HtmlTag tag, HtmlTag action) {
        CLOSE.put(name, new HtmlTag[]{tag, action});
    }

    /**
     * Registers both forms: the opening one uses tag as both tag and action, the closing one uses
     * closeTag for both.
     */
    private static void pair(String name, HtmlTag tag, HtmlTag closeTag) {
        open(name, tag, tag);
        close(name, closeTag, closeTag);
    }

    static {
        open("html", HtmlTag.HTML, HtmlTag.SKIP_TAG);
        close("html", HtmlTag.HTML_CLOSE, HtmlTag.SKIP_TAG);
        // head has only an opening entry, so a "</head>" read on its own gives null.
        open("head", HtmlTag.NONE, HtmlTag.SKIP_CLOSE_TAG_HEAD);
        // a title outside the skipped head is a chapter title (FB2's <section><title>)
        pair("title", HtmlTag.H3, HtmlTag.H3_CLOSE);
        // FB2: the images' base64 data and the book's description are no text
        open("binary", HtmlTag.NONE, HtmlTag.SKIP_CLOSE_TAG);
        open("description", HtmlTag.NONE, HtmlTag.SKIP_CLOSE_TAG);
        pair("emphasis", HtmlTag.ITALIC, HtmlTag.ITALIC_CLOSE);
        open("empty-line", HtmlTag.BR, HtmlTag.BR);
        open("script", HtmlTag.NONE, HtmlTag.SKIP_CLOSE_TAG);
        open("noscript", HtmlTag.NONE, HtmlTag.SKIP_CLOSE_TAG);
        open("!--", HtmlTag.NONE, HtmlTag.SKIP_CLOSE_TAG);
        open("!doctype", HtmlTag.NONE, HtmlTag.SKIP_TAG);
        open("?xml", HtmlTag.NONE, HtmlTag.SKIP_TAG);
        open("meta", HtmlTag.NONE, HtmlTag.SKIP_TAG);
        open("style", HtmlTag.NONE, HtmlTag.STYLE);
        open("link", HtmlTag.NONE, HtmlTag.STYLE_LINK);
        pair("body", HtmlTag.BODY, HtmlTag.BODY_CLOSE);
        pair("div", HtmlTag.DIV, HtmlTag.DIV_CLOSE);
        pair("blockquote", HtmlTag.DIV, HtmlTag.DIV_CLOSE);
        pair("nav", HtmlTag.DIV, HtmlTag.DIV_CLOSE);
        pair("span", HtmlTag.SPAN, HtmlTag.SPAN_CLOSE);
        pair("p", HtmlTag.P, HtmlTag.P_CLOSE);
        open("br", HtmlTag.BR, HtmlTag.BR);
        open("hr", HtmlTag.HR, HtmlTag.HR);
        pair("h1", HtmlTag.H1, HtmlTag.H1_CLOSE);
        pair("h2", HtmlTag.H2, HtmlTag.H2_CLOSE);
        pair("h3", HtmlTag.H3, HtmlTag.H3_CLOSE);
        pair("h4", HtmlTag.H4, HtmlTag.H4_CLOSE);
        pair("h5", HtmlTag.H5, HtmlTag.H5_CLOSE);
        pair("h6", HtmlTag.H6, HtmlTag.H6_CLOSE);
        pair("b", HtmlTag.BOLD, HtmlTag.BOLD_CLOSE);
        // strong keeps STRONG as its tag in both forms, while its actions are the BIGSIZE pair.
        open("strong", HtmlTag.STRONG, HtmlTag.BIGSIZE);
        close("strong", HtmlTag.STRONG, HtmlTag.BIGSIZE_CLOSE);
        pair("big", HtmlTag.BIGSIZE, HtmlTag.BIGSIZE_CLOSE);
        pair("i", HtmlTag.ITALIC, HtmlTag.ITALIC_CLOSE);
        pair("em", HtmlTag.ITALIC, HtmlTag.ITALIC_CLOSE);
        pair("cite", HtmlTag.ITALIC, HtmlTag.ITALIC_CLOSE);
        pair("u", HtmlTag.UNDERLINE, HtmlTag.UNDERLINE_CLOSE);
        pair("ins", HtmlTag.UNDERLINE, HtmlTag.UNDERLINE_CLOSE);
        pair("font", HtmlTag.FONT, HtmlTag.FONT_CLOSE);
        pair("sup", HtmlTag.SUP, HtmlTag.SUP_CLOSE);
        pair("header", HtmlTag.HEADER, HtmlTag.HEADER_CLOSE);
        pair("section", HtmlTag.SECTION, HtmlTag.SECTION_CLOSE);
        pair("aside", HtmlTag.ASIDE, HtmlTag.ASIDE_CLOSE);
        pair("li", HtmlTag.LI, HtmlTag.LI_CLOSE);
        pair("pre", HtmlTag.PRE, HtmlTag.PRE_CLOSE);
        open("img", HtmlTag.IMG, HtmlTag.IMG);
        open("image", HtmlTag.IMG, HtmlTag.IMG);
        open("ruby", HtmlTag.RUBY, HtmlTag.RUBY);
        pair("a", HtmlTag.LINK, HtmlTag.LINK_CLOSE);
        // Rows and cells open with their own tags for table parsing, but their closing forms carry
        // NONE and are only skipped; of these, only the table's closing form has a tag of its own.
        open("table", HtmlTag.TABLE, HtmlTag.SKIP_TAG_ADD_ENTER);
        close("table", HtmlTag.TABLE_CLOSE, HtmlTag.SKIP_TAG_ADD_ENTER);
        open("tr", HtmlTag.TR, HtmlTag.SKIP_TAG_ADD_ENTER);
        close("tr", HtmlTag.NONE, HtmlTag.SKIP_TAG);
        open("td", HtmlTag.TD, HtmlTag.SKIP_TAG_ADD_SPLIT);
        close("td", HtmlTag.NONE, HtmlTag.SKIP_TAG);
        open("th", HtmlTag.TH, HtmlTag.SKIP_TAG_ADD_SPLIT);
        close("th", HtmlTag.NONE, HtmlTag.SKIP_TAG);
        open("ul", HtmlTag.NONE, HtmlTag.SKIP_TAG_ADD_ENTER);
        close("ul", HtmlTag.NONE, HtmlTag.SKIP_TAG_ADD_ENTER);
        open("ol", HtmlTag.NONE, HtmlTag.SKIP_TAG_ADD_ENTER);
        close("ol", HtmlTag.NONE, HtmlTag.SKIP_TAG_ADD_ENTER);
        open("dt", HtmlTag.NONE, HtmlTag.SKIP_TAG_ADD_ENTER);
        open("dd", HtmlTag.NONE, HtmlTag.SKIP_TAG_ADD_ENTER);
        open("video", HtmlTag.NONE, HtmlTag.VIDEO);
        open("audio", HtmlTag.NONE, HtmlTag.AUDIO);
        open("bdo", HtmlTag.NONE, HtmlTag.DUMMY_T);
        NEWLINES.put("p", 1);
        NEWLINES.put("table", 1);
        NEWLINES.put("tr", 1);
        NEWLINES.put("ul", 1);
        NEWLINES.put("ol", 1);
        NEWLINES.put("dt", 1);
        NEWLINES.put("dd", 1);
        NEWLINES.put("video", 1);
        NEWLINES.put("audio", 1);
        NEWLINES.put("script", 1);
        NEWLINES.put("noscript", 1);
        NEWLINES.put("!--", 1);
    }

    /** The tag at pos (which must be a tag start), or null for a tag HtmlParser does not know. */
    public TagInfo readTag(TextBuffer buffer, int pos) {
        // Anything but '<' followed by a letter, '/', '!' or '?' is not a tag, so a plain '<' in
        // the text returns null here.
        if (!TagInfo.isTagStart(buffer, pos)) {
            return null;
        }
        int start = pos + 1;
        boolean closing = buffer.chars[start] == '/';
        if (closing) {
            start++;
        }
        // Comments are matched before the name scan. "<!--note-->" has no space after "!--", so
        // the scan would read "!--note--" rather than the key.
        if (buffer.compareStringAt(pos, "<!--", 4, false) == 0) {
            return build("!--", false, "<!--", "-->");
        }
        int end = start;
        // The name ends at '>', at whitespace, or at a '/' past its first char, and is cut after
        // 20 chars. For "<br/>", the scan stops at the '/' and gives "br".
        while (end < buffer.size() && end - start < 20) {
            char ch = buffer.chars[end];
            if (ch == '>' || ch == '/' && end > start || ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
                break;
            }
            end++;
        }
        // An empty name, as in "</>" or "</ p>", gives null.
        if (end <= start) {
            return null;
        }
        // Locale.ROOT makes the lower-casing independent of the device locale, so "<P>" and "<p>"
        // both find "p".
        String name = new String(buffer.chars, start, end - start).toLowerCase(Locale.ROOT);
        int colon = name.indexOf(':');
        // A namespace prefix is dropped, so "<svg:image" reads as "image"; names starting with '!'
        // or '?' keep any colon.
        if (colon >= 0 && !name.startsWith("!") && !name.startsWith("?")) {
            name = name.substring(colon + 1);
        }
        // These forms feed TagInfo.findClosingTag. "<p" also matches "<p class=...>", but since
        // startsWithAt wants the name to end there, it does not match "<pre".
        return build(name, closing, "<" + name, "</" + name + ">");
    }

    private static TagInfo build(String name, boolean closing, String open, String close) {
        HtmlTag[] entry = (closing ? CLOSE : OPEN).get(name);
        if (entry == null) {
            return null;
        }
        Integer newlines = NEWLINES.get(name);
        // softBreak is false for every TagInfo built here.
        return new TagInfo(entry[0], entry[1], newlines == null ? 0 : newlines, false, open, close);
    }
}
