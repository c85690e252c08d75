package app.html;

import app.text.TextBuffer;

/**
 * One tag as TagTokenizer reads it: the tag (for the open-tag stack and table parsing), the
 * action HtmlParser takes, how many line breaks the action wants, and the opening and closing
 * forms used to find where the element ends. The statics scan a buffer for tag bounds.
 */
public class TagInfo {
    public HtmlTag tag = HtmlTag.NONE;
    public HtmlTag action = HtmlTag.NONE;
    public int newlines = 0;
    public boolean softBreak = false;
    public char[] openTag = new char[0];
    public int openLength = 0;
    public char[] closeTag = new char[0];
    public int closeLength = 0;

    public TagInfo(HtmlTag tag, HtmlTag action, int newlines, boolean softBreak, String open, String close) {
        this.tag = tag;
        this.action = action;
        this.newlines = newlines;
        this.softBreak = softBreak;
        this.openTag = open.toCharArray();
        this.openLength = this.openTag.length;
        this.closeTag = close.toCharArray();
        this.closeLength = this.closeTag.length;
    }

    /** True where a tag, a closing tag, a comment or a declaration starts at pos. */
    public static boolean isTagStart(TextBuffer buffer, int pos) {
        if (buffer == null || pos < 0 || pos + 1 >= buffer.size() || buffer.chars[pos] != '<') {
            return false;
        }
        char next = buffer.chars[pos + 1];
        return Character.isLetter(next) || next == '/' || next == '!' || next == '?';
    }

    /** The position after the '>' that ends the tag at pos, searching at most limit chars; -1. */
    public static int findTagEnd(TextBuffer buffer, int pos, int limit) {
        if (buffer == null || pos < 0) {
            return -1;
        }
        int end = limit < 0 ? buffer.size() : Math.min(buffer.size(), pos + limit);
        char quote = 0;
        for (int i = pos + 1; i < end; i++) {
            char ch = buffer.chars[i];
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == '>') {
                return i + 1;
            } else if (ch == '<' && i > pos + 1 && buffer.chars[pos + 1] != '!') {
                return -1;
            }
        }
        return -1;
    }

    /** True when the tag that ends just before end closes itself ("/>"). */
    public static boolean isSelfClosed(TextBuffer buffer, int end) {
        return buffer != null && end >= 2 && end <= buffer.size() && buffer.chars[end - 1] == '>' && buffer.chars[end - 2] == '/';
    }

    /**
     * Where the closing tag of the element starts: pos is the element's opening tag or a point
     * inside it; elements of the same name nested in it are skipped. limit bounds the search
     * (below 0: the whole buffer); -1 when no closing tag is found.
     */
    public static int findClosingTag(TextBuffer buffer, int pos, int limit, TagInfo info) {
        if (buffer == null || info == null || info.closeLength <= 0 || pos < 0) {
            return -1;
        }
        int end = limit < 0 ? buffer.size() : Math.min(buffer.size(), pos + limit);
        int depth = startsWithAt(buffer, pos, info.openTag, info.openLength) ? 0 : 1;
        int i = pos;
        while (i < end) {
            if (depth > 0 && startsWithAt(buffer, i, info.closeTag, info.closeLength)) {
                if (--depth == 0) {
                    return i;
                }
                i += info.closeLength;
                continue;
            }
            if (info.openLength > 1 && startsWithAt(buffer, i, info.openTag, info.openLength)) {
                depth++;
                i += info.openLength;
                continue;
            }
            i++;
        }
        return -1;
    }

    /** The position after the closing tag of the element (see findClosingTag); -1. */
    public static int findCloseEnd(TextBuffer buffer, int pos, int limit, TagInfo info) {
        int start = findClosingTag(buffer, pos, limit, info);
        if (start < 0) {
            return -1;
        }
        if (info.closeTag[info.closeLength - 1] == '>') {
            return start + info.closeLength;
        }
        int end = findTagEnd(buffer, start, 1024);
        return end < 0 ? start + info.closeLength : end;
    }

    /** Case-blind match of pattern at pos; a tag name must end there (not run on into a longer name). */
    static boolean startsWithAt(TextBuffer buffer, int pos, char[] pattern, int length) {
        if (pos < 0 || pos + length > buffer.size()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (Character.toLowerCase(buffer.chars[pos + i]) != Character.toLowerCase(pattern[i])) {
                return false;
            }
        }
        char last = pattern[length - 1];
        if (Character.isLetterOrDigit(last) && pos + length < buffer.size()) {
            char after = buffer.chars[pos + length];
            return !Character.isLetterOrDigit(after) && after != ':' && after != '-';
        }
        return true;
    }
}
