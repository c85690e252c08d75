/*
 * Resolves named character references such as "&amp;" in a TextBuffer to a single char. A static
 * name-to-char map, shared by all callers, is filled on the first call of init. find calls init
 * itself before every lookup, so callers need not call it first. find reads the name between the
 * '&' and the next ';' and looks it up. It returns the char together with how many buffer chars
 * the reference covers, so the caller can step past it.
 */
package app.html;

import android.content.Context;

import app.text.TextBuffer;

import java.util.HashMap;
import java.util.Map;

/**
 * A named character reference (&amp;name;): the char it stands for and the length of the
 * reference in the text. find matches one at a position; init fills the table once.
 */
public class EntityTable {
    /**
     * Keys are case-sensitive names without the '&' and ';'. The map is empty until init runs, and
     * being empty is init's only sign that it still has to be filled.
     */
    private static final Map<String, Character> NAMES = new HashMap<>();

    /**
     * The single char the reference decodes to; every table entry maps a name to exactly one char.
     */
    public final char ch;
    /**
     * Count of buffer chars the reference covers, from the '&' through the ';', so pos + length is
     * the first char after it.
     */
    public final int length;

    public EntityTable(char ch, int length) {
        this.ch = ch;
        this.length = length;
    }

    /**
     * put replaces an existing value, so a name added twice keeps the later char.
     */
    private static void add(String name, char ch) {
        NAMES.put(name, ch);
    }

    /**
     * Synchronized so that two threads calling at once cannot both see an empty map and fill it
     * together. context is not read here, which is why find can pass null.
     */
    public static synchronized void init(Context context) {
        // Any entry means the table was already filled, so every later call costs only this check.
        if (!NAMES.isEmpty()) {
            return;
        }
        add("amp", (char) 0x0026);
        add("lt", (char) 0x003c);
        add("gt", (char) 0x003e);
        add("quot", (char) 0x0022);
        add("apos", (char) 0x0027);
        add("nbsp", (char) 0x0020);
        add("copy", (char) 0x00a9);
        add("reg", (char) 0x00ae);
        add("trade", (char) 0x2122);
        add("hellip", (char) 0x2026);
        add("mdash", (char) 0x2014);
        add("ndash", (char) 0x2013);
        add("lsquo", (char) 0x2018);
        add("rsquo", (char) 0x2019);
        add("ldquo", (char) 0x201c);
        add("rdquo", (char) 0x201d);
        add("sbquo", (char) 0x201a);
        add("bdquo", (char) 0x201e);
        add("laquo", (char) 0x00ab);
        add("raquo", (char) 0x00bb);
        add("lsaquo", (char) 0x2039);
        add("rsaquo", (char) 0x203a);
        add("middot", (char) 0x00b7);
        add("bull", (char) 0x2022);
        add("deg", (char) 0x00b0);
        add("plusmn", (char) 0x00b1);
        add("times", (char) 0x00d7);
        add("divide", (char) 0x00f7);
        add("para", (char) 0x00b6);
        add("sect", (char) 0x00a7);
        add("cent", (char) 0x00a2);
        add("pound", (char) 0x00a3);
        add("yen", (char) 0x00a5);
        add("euro", (char) 0x20ac);
        add("curren", (char) 0x00a4);
        add("iexcl", (char) 0x00a1);
        add("iquest", (char) 0x00bf);
        add("shy", (char) 0x00ad);
        add("ensp", (char) 0x2002);
        add("emsp", (char) 0x2003);
        add("thinsp", (char) 0x2009);
        add("zwnj", (char) 0x200c);
        add("zwj", (char) 0x200d);
        add("lrm", (char) 0x200e);
        add("rlm", (char) 0x200f);
        // Case forms are separate keys ("dagger" and "Dagger", "agrave" and "Agrave"), each mapped
        // to its own char.
        add("dagger", (char) 0x2020);
        add("Dagger", (char) 0x2021);
        add("permil", (char) 0x2030);
        add("prime", (char) 0x2032);
        add("Prime", (char) 0x2033);
        add("oline", (char) 0x203e);
        add("frasl", (char) 0x2044);
        add("larr", (char) 0x2190);
        add("uarr", (char) 0x2191);
        add("rarr", (char) 0x2192);
        add("darr", (char) 0x2193);
        add("harr", (char) 0x2194);
        add("hearts", (char) 0x2665);
        add("spades", (char) 0x2660);
        add("clubs", (char) 0x2663);
        add("diams", (char) 0x2666);
        add("loz", (char) 0x25ca);
        add("sup1", (char) 0x00b9);
        add("sup2", (char) 0x00b2);
        add("sup3", (char) 0x00b3);
        add("frac14", (char) 0x00bc);
        add("frac12", (char) 0x00bd);
        add("frac34", (char) 0x00be);
        add("acute", (char) 0x00b4);
        add("cedil", (char) 0x00b8);
        add("uml", (char) 0x00a8);
        add("macr", (char) 0x00af);
        add("ordf", (char) 0x00aa);
        add("ordm", (char) 0x00ba);
        add("not", (char) 0x00ac);
        add("micro", (char) 0x00b5);
        add("Agrave", (char) 0x00c0);
        add("Aacute", (char) 0x00c1);
        add("Acirc", (char) 0x00c2);
        add("Atilde", (char) 0x00c3);
        add("Auml", (char) 0x00c4);
        add("Aring", (char) 0x00c5);
        add("AElig", (char) 0x00c6);
        add("Ccedil", (char) 0x00c7);
        add("Egrave", (char) 0x00c8);
        add("Eacute", (char) 0x00c9);
        add("Ecirc", (char) 0x00ca);
        add("Euml", (char) 0x00cb);
        add("Igrave", (char) 0x00cc);
        add("Iacute", (char) 0x00cd);
        add("Icirc", (char) 0x00ce);
        add("Iuml", (char) 0x00cf);
        add("ETH", (char) 0x00d0);
        add("Ntilde", (char) 0x00d1);
        add("Ograve", (char) 0x00d2);
        add("Oacute", (char) 0x00d3);
        add("Ocirc", (char) 0x00d4);
        add("Otilde", (char) 0x00d5);
        add("Ouml", (char) 0x00d6);
        add("Oslash", (char) 0x00d8);
        add("Ugrave", (char) 0x00d9);
        add("Uacute", (char) 0x00da);
        add("Ucirc", (char) 0x00db);
        add("Uuml", (char) 0x00dc);
        add("Yacute", (char) 0x00dd);
        add("THORN", (char) 0x00de);
        add("szlig", (char) 0x00df);
        add("agrave", (char) 0x00e0);
        add("aacute", (char) 0x00e1);
        add("acirc", (char) 0x00e2);
        add("atilde", (char) 0x00e3);
        add("auml", (char) 0x00e4);
        add("aring", (char) 0x00e5);
        add("aelig", (char) 0x00e6);
        add("ccedil", (char) 0x00e7);
        add("egrave", (char) 0x00e8);
        add("eacute", (char) 0x00e9);
        add("ecirc", (char) 0x00ea);
        add("euml", (char) 0x00eb);
        add("igrave", (char) 0x00ec);
        add("iacute", (char) 0x00ed);
        add("icirc", (char) 0x00ee);
        add("iuml", (char) 0x00ef);
        add("eth", (char) 0x00f0);
        add("ntilde", (char) 0x00f1);
        add("ograve", (char) 0x00f2);
        add("oacute", (char) 0x00f3);
        add("ocirc", (char) 0x00f4);
        add("otilde", (char) 0x00f5);
        add("ouml", (char) 0x00f6);
        add("oslash", (char) 0x00f8);
        add("ugrave", (char) 0x00f9);
        add("uacute", (char) 0x00fa);
        add("ucirc", (char) 0x00fb);
        add("uuml", (char) 0x00fc);
        add("yacute", (char) 0x00fd);
        add("thorn", (char) 0x00fe);
        add("yuml", (char) 0x00ff);
        add("OElig", (char) 0x0152);
        add("oelig", (char) 0x0153);
        add("Scaron", (char) 0x0160);
        add("scaron", (char) 0x0161);
        add("Yuml", (char) 0x0178);
        add("fnof", (char) 0x0192);
        add("circ", (char) 0x02c6);
        add("tilde", (char) 0x02dc);
        add("alpha", (char) 0x03b1);
        add("beta", (char) 0x03b2);
        add("gamma", (char) 0x03b3);
        add("delta", (char) 0x03b4);
        add("epsilon", (char) 0x03b5);
        add("pi", (char) 0x03c0);
        add("sigma", (char) 0x03c3);
        add("omega", (char) 0x03c9);
        add("Alpha", (char) 0x0391);
        add("Beta", (char) 0x0392);
        add("Gamma", (char) 0x0393);
        add("Delta", (char) 0x0394);
        add("Omega", (char) 0x03a9);
        add("Sigma", (char) 0x03a3);
        add("Pi", (char) 0x03a0);
        add("infin", (char) 0x221e);
        add("ne", (char) 0x2260);
        add("le", (char) 0x2264);
        add("ge", (char) 0x2265);
        add("asymp", (char) 0x2248);
        add("equiv", (char) 0x2261);
        add("sum", (char) 0x2211);
        add("minus", (char) 0x2212);
        add("radic", (char) 0x221a);
    }

    /**
     * The named reference starting with '&' at pos, or null when none of the known names stands
     * there (numeric references are TextUtils2.parseCharRef's). With ignoreCase the name matches
     * in any case.
     */
    public static EntityTable find(TextBuffer buffer, int pos, boolean ignoreCase) {
        // Anything but an '&' at a valid index is not a reference, so the caller treats the char
        // as plain text.
        if (buffer == null || pos < 0 || pos >= buffer.size() || buffer.chars[pos] != '&') {
            return null;
        }
        // Filling on demand lets find work even when no caller has run init with a context.
        init(null);
        // Searches for the ';' that ends the name, starting right after the '&'.
        int end = buffer.indexOfCharIn(pos + 1, 12, ';', false);
        // A result at or before pos + 1 covers both an empty name, as in "&;", and any negative
        // not-found result; either way there is no name to look up.
        if (end <= pos + 1) {
            return null;
        }
        // The name is the chars strictly between '&' and ';'. For "&amp;" at pos 10, the ';' is at
        // 14, so the name is chars 11 to 13, "amp".
        String name = new String(buffer.chars, pos + 1, end - pos - 1);
        Character ch = NAMES.get(name);
        // The exact-case lookup runs first so that distinct case forms keep their own chars. Only
        // a miss falls back to the lower-cased name, so "AMP" finds "amp", and "DAGGER" finds the
        // "dagger" entry, never "Dagger".
        if (ch == null && ignoreCase) {
            ch = NAMES.get(name.toLowerCase());
        }
        // length counts from the '&' through the ';'; in the "&amp;" example it is 14 - 10 + 1 =
        // 5.
        return ch == null ? null : new EntityTable(ch, end - pos + 1);
    }
}
