/*
 * Reads CSS text into styles keyed by normalized selector, which callers fetch with getStyle. load
 * strips comments and a leading tag, then splits the text into rule blocks by matching braces. It
 * turns each block's declarations into a ComputedStyle with parseDeclarations and apply, and
 * stores that style under each of the block's selectors through addRule, merging into any style
 * already held. @font-face gives its first usable source to path, @media blocks are read like
 * top-level rules, and other at-rules are dropped. parseInline reuses the declaration reader for
 * style attributes and leaves the map untouched.
 */
package app.html;

import android.content.Context;

import app.doc.ReaderSession;
import app.text.TextBuffer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The style rules of a book: load reads a stylesheet (or a style element's text) into styles
 * keyed by selector, written the way HtmlParser looks them up ("p", ".note", "p.note",
 * "div>p"); path is the source of the first @font-face that names one.
 */
public class CssParser {
    public String path = "";
    public String text = "";
    public boolean found = false;
    /**
     * The map owns its styles and hands out only copies.
     */
    private final Map<String, ComputedStyle> rules = new HashMap<>();

    /** The style of a selector, or null when no rule names it. */
    public ComputedStyle getStyle(String selector) {
        if (selector == null || selector.isEmpty()) {
            return null;
        }
        // The selector is only lower-cased here, not normalized, so the caller must pass the
        // '>'-joined form. Returning a copy lets the caller change the style without altering the
        // stored rule.
        ComputedStyle style = rules.get(selector.toLowerCase(Locale.ROOT));
        return style == null ? null : new ComputedStyle(style);
    }

    public void clear() {
        rules.clear();
        path = "";
        text = "";
        found = false;
    }

    public void reset() {
        clear();
    }

    /** Adds the rules in text to those already held; a later rule overrides an earlier one. */
    public boolean load(Context context, ReaderSession session, String fileName, TextBuffer text) {
        // Empty text adds no rules and returns false. context, session and fileName are only
        // passed on to the @media recursion.
        if (text == null || text.size() <= 0) {
            return false;
        }
        String css = stripComments(text.asString());
        int brace = css.indexOf('{');
        int tagEnd = css.indexOf('>');
        // Skips a leading tag such as <style type="text/css">, detected as a '>' before the first
        // '{' with an '=' before it. A child selector such as div>p{...} has no '=' before its '>'
        // and is kept.
        if (tagEnd >= 0 && (brace < 0 || tagEnd < brace) && css.substring(0, tagEnd).contains("=")) {
            css = css.substring(tagEnd + 1);
        }
        int pos = 0;
        while (pos < css.length()) {
            int open = css.indexOf('{', pos);
            if (open < 0) {
                break;
            }
            String selectors = css.substring(pos, open).trim();
            // Keeps only what follows the last ';', dropping statements such as @charset "utf-8";
            // that sit before the selector.
            selectors = selectors.substring(selectors.lastIndexOf(';') + 1).trim();
            // Nested braces are counted, so an @media block ends at its own '}'. An unbalanced
            // block runs to the end of the text and ends the loop.
            int close = matchingBrace(css, open);
            String body = css.substring(open + 1, close < 0 ? css.length() : close);
            pos = close < 0 ? css.length() : close + 1;
            if (selectors.startsWith("@")) {
                String at = selectors.toLowerCase(Locale.ROOT);
                if (at.startsWith("@font-face")) {
                    readFontFace(body);
                } else if (at.startsWith("@media")) {
                    // Rules inside @media are added whatever the media query says, into the same
                    // map. Other at-rules, such as @page, are skipped whole.
                    load(context, session, fileName, new TextBuffer(body));
                }
                continue;
            }
            // Declarations are parsed once for all the block's selectors; addRule copies the style
            // before storing it, so no two keys share one object.
            ComputedStyle style = parseDeclarations(body);
            for (String selector : selectors.split(",")) {
                addRule(selector, style, body);
            }
        }
        return true;
    }

    /** The style a style attribute gives; tagName is the element it stands on. */
    public static ComputedStyle parseInline(Context context, String tagName, TextBuffer text) {
        if (text == null) {
            return null;
        }
        // This is the same reader the rules use, so an attribute style gets the same unset values
        // and lower-casing; a null text gives null, not an empty style.
        ComputedStyle style = parseDeclarations(text.asString());
        style.tagName = tagName == null ? "" : tagName.toLowerCase(Locale.ROOT);
        return style;
    }

    private void addRule(String selector, ComputedStyle style, String body) {
        String key = normalizeSelector(selector);
        if (key.isEmpty()) {
            return;
        }
        // ::before and ::after rules, written with one colon or two, only supply prefixText or
        // suffixText to the base selector's style, which is created empty when absent. Their other
        // declarations are dropped.
        boolean before = key.endsWith("::before") || key.endsWith(":before");
        boolean after = key.endsWith("::after") || key.endsWith(":after");
        if (before || after) {
            String content = declaration(body, "content");
            // A value without a leading quote, such as none or attr(x), is ignored.
            if (content.length() < 2 || (content.charAt(0) != '"' && content.charAt(0) != '\'')) {
                return;
            }
            // Cuts at the last colon, then drops a remaining trailing colon: p.note::before
            // becomes p.note: and then p.note.
            key = key.substring(0, key.lastIndexOf(':')).replaceAll(":$", "");
            ComputedStyle target = rules.get(key);
            if (target == null) {
                target = new ComputedStyle();
                rules.put(key, target);
            }
            // Takes the text between the first and last characters, so content: "[" gives [.
            String value = content.substring(1, content.length() - 1);
            if (before) {
                target.prefixText = value;
            } else {
                target.suffixText = value;
            }
            return;
        }
        // Any other pseudo-class, such as a:hover, drops the rule entirely.
        if (key.contains(":")) {
            return;
        }
        ComputedStyle target = rules.get(key);
        if (target == null) {
            rules.put(key, new ComputedStyle(style));
        } else {
            // A later rule's set properties override an earlier rule's for the same key; its unset
            // properties leave the earlier values in place.
            target.merge(style);
        }
    }

    /** Lower case, no namespace, descendant and child steps both written as '>'. */
    static String normalizeSelector(String selector) {
        String s = selector.trim().toLowerCase(Locale.ROOT);
        // The '>' replacement runs first, so "div > p" becomes "div>p" and not three '>'. Sibling
        // '+' and '~' and plain whitespace then also become '>': "div  p + span" gives
        // "div>p>span".
        s = s.replaceAll("\\s*>\\s*", ">").replaceAll("\\s*[+~]\\s*", ">").replaceAll("\\s+", ">");
        // Removes a lower-case namespace prefix, so svg|a becomes a.
        s = s.replaceAll("[a-z0-9]+\\|", "");
        return s;
    }

    private void readFontFace(String body) {
        // Only the first @font-face that yields a url sets path; one without a url leaves path
        // empty for a later one.
        if (!path.isEmpty()) {
            return;
        }
        String src = declaration(body, "src");
        int url = src.indexOf("url(");
        if (url < 0) {
            return;
        }
        int end = src.indexOf(')', url);
        if (end < 0) {
            return;
        }
        // Takes the text up to the first ')' after url( and removes the quotes; the case is kept,
        // because declaration does not lower-case. src: url("Fonts/A.ttf") format("truetype")
        // gives Fonts/A.ttf.
        path = src.substring(url + 4, end).trim().replace("\"", "").replace("'", "");
    }

    static ComputedStyle parseDeclarations(String body) {
        ComputedStyle style = new ComputedStyle();
        // Splits on ';' and then at each item's first ':'; an item with no name before its colon
        // is skipped. Removing !important gives an important declaration no extra weight, so it
        // counts only by its order.
        for (String item : body.split(";")) {
            int colon = item.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = item.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = item.substring(colon + 1).trim().toLowerCase(Locale.ROOT).replace("!important", "").trim();
            // Declarations apply in order, so the later one wins where two write the same field.
            // display:none; font-size:1em leaves fontSize FALSE, but skipContent stays true.
            apply(style, name, value);
        }
        return style;
    }

    private static void apply(ComputedStyle style, String name, String value) {
        switch (name) {
            case "font-weight":
                // Other values, such as inherit or 550, leave bold unset.
                if (value.equals("bold") || value.equals("bolder") || value.matches("[6-9]00")) {
                    style.bold = StyleFlag.TRUE;
                } else if (value.equals("normal") || value.equals("lighter") || value.matches("[1-5]00")) {
                    style.bold = StyleFlag.FALSE;
                }
                break;
            case "font-style":
                // Any value except italic or oblique, including inherit, sets FALSE.
                style.italic = value.equals("italic") || value.equals("oblique") ? StyleFlag.TRUE : StyleFlag.FALSE;
                break;
            case "text-decoration":
            case "text-decoration-line":
                // underline beats overline when both appear, and none clears decoration and
                // strikeThrough. line-through is checked separately, so "underline line-through"
                // sets both.
                if (value.contains("underline")) {
                    style.decoration = StyleFlag.UNDERLINE;
                } else if (value.contains("overline")) {
                    style.decoration = StyleFlag.OVERLINE;
                } else if (value.equals("none")) {
                    style.decoration = StyleFlag.FALSE;
                    style.strikeThrough = StyleFlag.FALSE;
                }
                if (value.contains("line-through")) {
                    style.strikeThrough = StyleFlag.TRUE;
                }
                break;
            case "text-align":
                // justify is treated as left and end as right; other values leave align unset.
                if (value.equals("center")) {
                    style.align = TextAlign.CENTER;
                } else if (value.equals("right") || value.equals("end")) {
                    style.align = TextAlign.RIGHT;
                } else if (value.equals("left") || value.equals("start") || value.equals("justify")) {
                    style.align = TextAlign.LEFT;
                }
                break;
            case "font-size":
                style.fontSize = fontSize(value);
                break;
            case "display":
                // Only none is read, and it hides the content twice over: fontSize HIDE and
                // skipContent. Other display values change nothing.
                if (value.equals("none")) {
                    style.fontSize = StyleFlag.HIDE;
                    style.skipContent = true;
                }
                break;
            case "visibility":
                if (value.equals("hidden")) {
                    style.suppressText = true;
                }
                break;
            case "vertical-align":
                if (value.equals("super")) {
                    style.superscript = true;
                }
                break;
            case "white-space":
                // pre, pre-wrap and pre-line all keep spaces.
                if (value.startsWith("pre")) {
                    style.preserveSpaces = true;
                }
                break;
            case "page-break-after":
            case "break-after":
                if (value.equals("always") || value.equals("page")) {
                    style.breakAfter = StyleFlag.TRUE;
                }
                break;
            case "color":
                // The current value is the fallback, so an unreadable colour keeps an earlier one
                // from the same block.
                style.color = parseColor(value, style.color);
                break;
            case "background-color":
            case "background":
                // parseColor reads only the first word here, so "#fff url(x)" gives white, while
                // "url(x) #fff" keeps the fallback.
                style.backgroundColor = parseColor(value, style.backgroundColor);
                break;
            default:
                break;
        }
    }

    private static StyleFlag fontSize(String value) {
        // The size keywords map directly; medium, px and pt sizes fall through to NONE.
        if (value.equals("large") || value.equals("larger") || value.equals("x-large") || value.equals("xx-large")) {
            return StyleFlag.BIG_SIZE;
        }
        if (value.equals("small") || value.equals("smaller") || value.equals("x-small") || value.equals("xx-small")) {
            return StyleFlag.SMALL_SIZE;
        }
        try {
            float factor;
            if (value.endsWith("%")) {
                factor = Float.parseFloat(value.substring(0, value.length() - 1)) / 100f;
            } else if (value.endsWith("rem")) {
                factor = Float.parseFloat(value.substring(0, value.length() - 3));
            } else if (value.endsWith("em")) {
                factor = Float.parseFloat(value.substring(0, value.length() - 2));
            } else {
                return StyleFlag.NONE;
            }
            // Anything within 15% of normal counts as normal: 120% gives 1.2 and BIG_SIZE, 0.9em
            // gives FALSE, and 80% gives SMALL_SIZE.
            if (factor >= 1.15f) {
                return StyleFlag.BIG_SIZE;
            }
            if (factor <= 0.85f) {
                return StyleFlag.SMALL_SIZE;
            }
            return StyleFlag.FALSE;
        } catch (NumberFormatException ex) {
            // A bad number, such as "abc%", leaves the size unset.
            return StyleFlag.NONE;
        }
    }

    /** #rgb, #rrggbb, rgb(r,g,b) and a few colour names as opaque ARGB; fallback otherwise. */
    static int parseColor(String value, int fallback) {
        String v = value.trim();
        int space = v.indexOf(' ');
        // Only the first word is kept, except for rgb(), whose spaces after commas must stay.
        if (space > 0 && !v.startsWith("rgb")) {
            v = v.substring(0, space);
        }
        try {
            if (v.startsWith("#")) {
                String hex = v.substring(1);
                if (hex.length() == 3) {
                    // The short form doubles each digit: #abc becomes aabbcc and then 0xFFAABBCC.
                    // Other hex lengths give the fallback.
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                }
                if (hex.length() == 6) {
                    return 0xFF000000 | Integer.parseInt(hex, 16);
                }
                return fallback;
            }
            if (v.startsWith("rgb")) {
                // rgba matches too: the first three parts are read and alpha is dropped. Missing
                // parts, missing parentheses or percent values throw, and the fallback is
                // returned.
                String[] parts = v.substring(v.indexOf('(') + 1, v.indexOf(')')).split(",");
                int r = Integer.parseInt(parts[0].trim());
                int g = Integer.parseInt(parts[1].trim());
                int b = Integer.parseInt(parts[2].trim());
                return 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        } catch (Exception ex) {
            return fallback;
        }
        // Names not listed here, such as transparent, give the fallback.
        switch (v) {
            case "black": return 0xFF000000;
            case "white": return 0xFFFFFFFF;
            case "red": return 0xFFFF0000;
            case "green": return 0xFF008000;
            case "blue": return 0xFF0000FF;
            case "gray":
            case "grey": return 0xFF808080;
            case "yellow": return 0xFFFFFF00;
            case "navy": return 0xFF000080;
            case "maroon": return 0xFF800000;
            case "purple": return 0xFF800080;
            case "orange": return 0xFFFFA500;
            default: return fallback;
        }
    }

    /**
     * Returns the first declaration of the name, matched case-insensitively, with its value
     * trimmed but not lower-cased; "" when the name is absent.
     */
    private static String declaration(String body, String name) {
        for (String item : body.split(";")) {
            int colon = item.indexOf(':');
            if (colon > 0 && item.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return item.substring(colon + 1).trim();
            }
        }
        return "";
    }

    private static int matchingBrace(String css, int open) {
        int depth = 0;
        // The loop starts on the opening brace itself, so depth becomes 1 at once; -1 means the
        // text ended first.
        for (int i = open; i < css.length(); i++) {
            char ch = css.charAt(i);
            if (ch == '{') {
                depth++;
            } else if (ch == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static String stripComments(String css) {
        StringBuilder out = new StringBuilder(css.length());
        int pos = 0;
        while (pos < css.length()) {
            int start = css.indexOf("/*", pos);
            if (start < 0) {
                out.append(css, pos, css.length());
                break;
            }
            out.append(css, pos, start);
            int end = css.indexOf("*/", start + 2);
            pos = end < 0 ? css.length() : end + 2;
        }
        return out.toString();
    }
}
