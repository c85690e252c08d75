/*
 * Static text helpers for a document reader. They cover character classification for ASCII,
 * fullwidth, CJK, symbol blocks and blanks; hex and percent decoding; two reversible string
 * encodings marked by their own prefixes; and an in-place cleanup of a TextBuffer that unifies
 * line breaks, decodes %XX escapes and character references and passes CharUtil markers through
 * whole. Most helpers catch their own exceptions and fall back to the input, an empty string,
 * false or 0 instead of throwing. Conversion runs convertRuby or convertDefault, then convertWith,
 * convertSafely and convertCore, which resets CharUtil, parses with HtmlParser into the output
 * buffer and then tidies it with normalize and collapseBlankLines. initialize resets CharUtil and
 * loads EntityTable from the Context, and normalizeChars later looks named references up with
 * EntityTable.find.
 */
package textutil;

import android.content.Context;

import com.alvario.easyview.MyApp;

import app.doc.ReaderSession;

import app.html.BookContext;
import app.html.BookFormat;
import app.html.CharUtil;
import app.html.ComputedStyle;
import app.html.CssParser;
import app.html.EntityTable;
import app.html.HtmlParser;
import app.html.ParseOptions;

import app.text.TextBuffer;

import app.text2.TextDecoder;

import app.viewer.option.TextParseMode;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, and the abstract modifier keeps the class from being instantiated
 * directly.
 */
public abstract class TextUtils2
{
    // Alphabet of the "$ez$_" encoding
    private static final byte[] VALUES = {
        33, 64, 35, 36, 59, 94, 38, 42,
        40, 41, 45, 61, 43, 126, 48, 49,
        50, 51, 52, 53, 54, 55, 56, 57,
        97, 98, 99, 100, 101, 102, 103, 104,
        105, 106, 107, 108, 109, 110, 111, 112,
        113, 114, 115, 116, 117, 118, 119, 120,
        121, 122, 65, 66, 67, 68, 69, 70,
        71, 72, 73, 74, 75, 76, 77, 78,
        79, 80, 81, 82, 83, 84, 85, 86,
        87, 88, 89, 90 };

    /**
     * Any byte outside 0-9, a-f and A-F maps to 0 rather than signalling an error, so decodeUrl,
     * decodePercent and normalizeChars read a digit such as 'z' as zero. For example, 'c' and 'C'
     * both give 12.
     */
    public static int hexValue(byte b) {
        if(b >= '0' && b <= '9')       return b - '0';
        if(b >= 'a' && b <= 'f')       return b - 'a' + 10;
        if(b >= 'A' && b <= 'F')       return b - 'A' + 10;
        return 0;
    }

    /**
     * Adds digits from the last char backwards while the place value d grows by 16 each step, so
     * "1F" gives 15*1 + 1*16 = 31. Invalid digits count as 0 through hexValue. After eight
     * multiplications d wraps to 0 in int arithmetic, so only the last eight digits contribute. An
     * exception returns the partial sum built so far.
     */
    public static int parseHex(String s) {
        int r = 0, d = 1;
        TextBuffer c = new TextBuffer(s);
        try {
            for(int i = c.size()-1; i >= 0; i--) {
                r = r + (TextUtils2.hexValue((byte)c.chars[i]) & 0xFF)*d;
                d = d * 16;
            }
        }
        catch(Exception e) {
        }
        return r;
    }

    /**
     * Accepts ASCII space, U+3000 and U+00A0 (through isSpaceChar) plus tab; CR and LF are
     * excluded.
     */
    public static boolean isSpaceOrTab(char b) {
        return (TextUtils2.isSpaceChar(b) || b == 0x09);
    }

    /**
     * Accepts CR, LF, ASCII space or U+3000. Unlike isSpaceChar it leaves out U+00A0, and unlike
     * isSpaceOrTab it leaves out tab.
     */
    public static boolean isNewlineOrSpace(char b) {
        return (b == 0x0d || b == 0x0a || TextUtils2.isSpaceOrIdeographic(b));
    }

    /**
     * ASCII only; fullwidth and accented letters give false.
     */
    public static boolean isAsciiLetter(char b) {
        return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z');
    }

    /**
     * East Asian wide and fullwidth characters (Unicode East Asian Width W/F): Hangul jamo and
     * syllables, CJK radicals to Yi, compatibility ideographs, vertical and fullwidth forms.
     */
    public static boolean isWideChar(char c) {
        // U+303F is excluded even though it lies inside the span that starts at U+2E80.
        return (c >= 0x1100 && c <= 0x115F) || (c >= 0x2E80 && c <= 0xA4CF && c != 0x303F)
                || (c >= 0xAC00 && c <= 0xD7A3) || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0xFE10 && c <= 0xFE19) || (c >= 0xFE30 && c <= 0xFE6F)
                || (c >= 0xFF00 && c <= 0xFF60) || (c >= 0xFFE0 && c <= 0xFFE6);
    }

    /**
     * Accepts the no-break space U+00A0 plus whatever isSpaceOrIdeographic accepts.
     */
    public static boolean isSpaceChar(char b) {
        return (b == 0xa0 || TextUtils2.isSpaceOrIdeographic(b));
    }

    public static boolean isSpaceOrIdeographic(char b) {
        return (b == ' ' || b == 12288);
    }

    /**
     * Only A-Z change, shifted by 'a' - 'A' = 32, so 'Q' becomes 'q' and non-ASCII letters pass
     * through unchanged.
     */
    public static char toLowerAscii(char b) {
        if(b >= 'A' && b <= 'Z')
        {
            b = (char) (b + Character.toLowerCase('A') - 'A');
        }
        return b;
    }

    /**
     * Uses Character.toLowerCase, so unlike toLowerAscii it also folds non-ASCII letters.
     */
    public static char toLowerIfNeeded(char b, boolean ignoreCase) {
        return ignoreCase ? Character.toLowerCase(b) : b;
    }

    /**
     * fw also accepts the fullwidth digits U+FF10..U+FF19. The int parameter lets callers pass raw
     * bytes; a negative byte from a multi-byte char falls outside both ranges.
     */
    public static boolean isDigitChar(int n, boolean fw) {
        return (n >= '0' && n <= '9') || (fw && n >= '０' && n <= '９');
    }

    /**
     * Accepts ASCII digits only.
     */
    public static boolean isDigit(int b) {
        return TextUtils2.isDigitChar(b, false);
    }

    /**
     * Accepts ASCII and fullwidth digits alike; isBoundaryChar, isInsideNumber and isTextChar use
     * it as their digit test.
     */
    public static boolean isDigitFull(char b) {
        return TextUtils2.isDigitChar(b, true);
    }

    /**
     * fw adds the fullwidth Latin letters U+FF21..U+FF3A and U+FF41..U+FF5A; letters of every
     * other script give false.
     */
    public static boolean isAsciiOrFullwidthLetter(int ch, boolean fw) {
        if(ch >= 'a' && ch <= 'z') return true;
        if(ch >= 'A' && ch <= 'Z') return true;
        if(fw) {
            if(ch >= 'ａ' && ch <= 'ｚ') return true;
            if(ch >= 'Ａ' && ch <= 'Ｚ') return true;
        }
        return false;
    }

    /**
     * Accepts ASCII letters only, without the fullwidth forms.
     */
    public static boolean isLetter(int b) {
        return TextUtils2.isAsciiOrFullwidthLetter(b, false);
    }

    /**
     * ASCII letters and digits only. hasPercentEscape, normalizeChars and isPercentEncodedAt use
     * it as a loose hex-digit test, so "%zz" also qualifies there.
     */
    public static boolean isAlphaNumeric(int b) {
        boolean r = TextUtils2.isDigit(b);
        if(r == false)
        {
            r = TextUtils2.isLetter(b);
        }
        return r;
    }

    /**
     * Two nulls are equal and two empty strings are equal, but null never equals "", and an empty
     * string never equals a non-empty one. caseins chooses equalsIgnoreCase.
     */
    public static boolean equalsNullable(String s1, String s2, boolean caseins) {
        boolean r = false;
        if(s1 != null && s2 != null) {
            if(!s1.isEmpty() && !s2.isEmpty()) {
                if(caseins) { r = s1.equalsIgnoreCase(s2); } else { r = s1.equals(s2); }
            } else if(s1.isEmpty() && s2.isEmpty()) { r = true; }
        } else if(s1 == null && s2 == null) { r = true; }
        return r;
    }

    /**
     * Folds only ASCII a-z, so compareCharsFull in caseless mode ignores case for ASCII letters
     * alone.
     */
    public static int toUpperIfNeeded(int c, boolean caseless) {
        return (caseless ? TextUtils2.toUpperAscii((char)c) : c);
    }

    /**
     * Letters are limited to a-f and A-F here, unlike the isAlphaNumeric checks used by the
     * percent decoders.
     */
    public static boolean isHexDigit(int b) {
        if(TextUtils2.isDigit(b)) return true;
        if(b >= 'a' && b <= 'f') return true;
        if(b >= 'A' && b <= 'F') return true;
        return false;
    }

    /**
     * Only a-z change; 'q' becomes 'Q' and every other char is returned as is.
     */
    public static char toUpperAscii(char b) {
        if(b >= 'a' && b <= 'z')
        {
            b = (char) (b + Character.toUpperCase('a') - 'a');
        }
        return b;
    }

    /**
     * Prefix match of buf[start..end) against the first maxlen chars of keys, where a negative
     * maxlen means the whole keys array. It returns the first char difference, -1 when buf runs
     * out before maxlen chars, and 0 once all maxlen chars match even if buf goes on. A null buf
     * or an empty or inverted range gives -1; a null keys or maxlen 0 gives 1. Example: buf
     * "Hello" against keys "HE" gives 0 when caseless and 'e' - 'E' = 32 when not.
     */
    public static int compareCharsFull(char[] buf, int start, int end, char[] keys, int maxlen, boolean caseless)
    {
        if(buf == null)
        {
            return -1;
        }
        if(keys == null)
        {
            return 1;
        }
        if(start < 0 || start >= end)
        {
            return -1;
        }
        if(maxlen < 0)
        {
            maxlen = keys.length;
        }
        if(maxlen == 0)
        {
            return 1;
        }
        for(int i = 0; i < maxlen; i++)
        {
            int b1 = start+i;
            if(b1 >= end)
            {
                return -1;
            }
            int r = toUpperIfNeeded(buf[b1], caseless) - toUpperIfNeeded(keys[i], caseless);
            if(r != 0)
            {
                return r;
            }
        }
        return 0;
    }

    /**
     * Tests the bytes of the platform default encoding. An empty string gives true. Any multi-byte
     * char, fullwidth digits included, produces bytes outside '0'-'9' and so gives false. A null s
     * throws.
     */
    public static boolean isDigitsOnly(String s) {
        boolean r = true;
        byte[] b = s.getBytes();
        for(byte cb : b) {
            if(TextUtils2.isDigit(cb) == false) { r = false;break; }
        }
        return r;
    }

    /**
     * Returns true at the first '%' followed by two ASCII letters or digits: "a%20b" gives true,
     * while "100%" and "5%x" give false. Null, empty input or any exception gives false.
     */
    public static boolean hasPercentEscape(String s) {
        boolean r = false;
        try {
            if(s != null && s.isEmpty() == false) {
                int index = 0;
                int len = s.length();
                // A new search starts only while a '%' with two chars after it could still fit
                // before the end.
                while(index < len-2) {
                    index = s.indexOf('%', index);
                    if(index < 0)
                    {
                        break;
                    }
                    // index now points at the second char after the '%'. The next indexOf starts
                    // here, so a '%' sitting in one of those two slots is not examined on its own.
                    index = index+2;
                    if(index >= len)
                    {
                        break;
                    }
                    char ch1 = s.charAt(index-1);
                    char ch2 = s.charAt(index);
                    if(TextUtils2.isAlphaNumeric(ch1) && TextUtils2.isAlphaNumeric(ch2)) {
                        r = true;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return r;
    }

    /**
     * Call before normalizeChars resolves named references, because the EntityTable lookups there
     * rely on this load.
     */
    public static void initialize(Context context) {
        CharUtil.reset();
        EntityTable.init(context);
    }

    /**
     * Both convert and nullterm are on, so named entities are resolved and a 0 is written after
     * the last kept char.
     */
    public static boolean normalizeAll(TextBuffer buf, boolean skiptag) {
        return TextUtils2.normalizeChars(buf, true, true, skiptag);
    }

    /**
     * convert is still true here, so named entities are resolved just as in normalizeAll; only the
     * trailing 0 is left out.
     */
    public static boolean normalizeNewlines(TextBuffer buf, boolean skiptag) {
        return TextUtils2.normalizeChars(buf, true, false, skiptag);
    }

    /**
     * Inverse of encodeEz. The char after the prefix is the key: pos is its index in VALUES and
     * step = VALUES.length - pos. Each following pair of chars, with pos subtracted from both
     * alphabet indices as v1 and v2, gives the byte v1*step + v2. Example: a key at index 5 and a
     * pair at indices 7 and 9 give v1 2 and v2 4, so the byte is 2*step + 4. Input without the
     * prefix comes back unchanged; malformed prefixed input gives "".
     */
    public static String decodeEz(String sample)
    {
        try {
            String prefix = "$ez$_";
            int plen = prefix.getBytes().length;
            // The length check and the prefix check run before trim, so a prefixed sample with
            // leading blanks fails startsWith and is returned as is.
            if(sample != null && !sample.isEmpty() && sample.getBytes().length >= plen+3) {
                if(sample.startsWith(prefix) == false) {
                    return sample;
                }
                sample = sample.trim();
                if(!sample.isEmpty() && sample.getBytes().length >= plen+3) {
                    byte[] id = sample.getBytes();
                    // After the prefix the byte count must be odd, one key char plus whole pairs;
                    // len is the number of pairs and so the number of decoded bytes.
                    if(id.length >= plen+3 && (id.length-plen)%2 == 1) {
                        int len = (id.length-1-plen)/2;
                        byte[] temp = new byte[len];
                        int base = VALUES.length;
                        int pos = indexInAlphabet(id[plen]);
                        int step = base-pos;
                        for(int i = 0;i < len;i++) {
                            int v1 = indexInAlphabet((byte)(id[i*2+plen+1]&0xff)) - pos;
                            int v2 = indexInAlphabet((byte)(id[i*2+plen+2]&0xff)) - pos;
                            // Keeps the low byte. The bytes become a String in the platform
                            // default charset, the same charset encodeEz used with getBytes.
                            temp[i] = (byte) ((v1*step + v2)&0xff);
                        }
                        return new String(temp);
                    }
                }
            }
            return "";
        }
        catch(OutOfMemoryError | Exception e) {
            // sample may already have been trimmed at this point, so the fallback can differ from
            // the caller's argument by surrounding blanks.
            return sample;
        }
    }

    /**
     * The key is currentTimeMillis() % 31, so the same text encodes differently from call to call.
     * The key is stored as the char VALUES[key] right after the prefix, where decodeEz reads it
     * back. Each byte b from 0 to 255 becomes the two chars VALUES[b/step + key] and VALUES[b%step
     * + key], with step = VALUES.length - key. The remainder index stays below step + key, which
     * equals VALUES.length.
     */
    public static String encodeEz(String sample)
    {
        try {
            String prefix = "$ez$_";
            int plen = prefix.getBytes().length;
            if(sample != null && !sample.isEmpty() && sample.getBytes().length != 0) {
                // Text that already carries the prefix is returned as is, so encoding twice is a
                // no-op.
                if(sample.startsWith(prefix) == true) {
                    return sample;
                }
                sample = sample.trim();
                if(!sample.isEmpty() && sample.getBytes().length != 0) {
                    int base = VALUES.length;
                    int key = (int) (System.currentTimeMillis()%31L);
                    int step = base-key;
                    byte[] buf = sample.getBytes();
                    // The output is the prefix, one key char and two chars per input byte; two
                    // one-byte chars give plen + 5 bytes.
                    byte[] temp = new byte[buf.length*2+1+plen];
                    byte[] id = prefix.getBytes();
                    System.arraycopy(id, 0, temp, 0, plen);
                    temp[plen] = VALUES[(key&0xff)];
                    for(int i = 0;i < buf.length;i++) {
                        int ch1 = (buf[i]&0xff);
                        int off = i*2+plen+1;
                        temp[off] = VALUES[ch1/step+key];
                        temp[off+1] = VALUES[ch1%step+key];
                    }
                    return new String(temp);
                }
            }
            // Reached for null or empty input and for a sample that trims to nothing.
            return "";
        }
        catch(OutOfMemoryError | Exception e) {
            return sample;
        }
    }

    /**
     * Linear search over the alphabet; a byte not in it gives -1.
     */
    private static int indexInAlphabet(byte value) {
        byte[] alphabet = VALUES;
        for(int i = 0; i < alphabet.length; ++i) {
            if(alphabet[i] == value) { return i; }
        }
        return -1;
    }

    /**
     * Form encoding, so a space becomes '+'. Any exception returns s unchanged.
     */
    public static String encodeUrl(String s) {
        String r = s;
        try {
            r = URLEncoder.encode(s, "UTF-8");
        }
        catch(Exception e) {
        }
        return r;
    }

    /**
     * Runs URLDecoder first when an escape is present and returns its result when it changed the
     * text. Otherwise it turns '+' into a space and each %XY into a single byte decoded on its own.
     */
    public static String decodeUrl(String s) {
        if(s == null || s.isEmpty()) {
            return "";
        }
        // URLDecoder is tried only when a %XY pattern exists. If its result equals the input,
        // which includes the case where it threw and decodeUtf8 handed the input back, the manual
        // loop below runs instead.
        if(TextUtils2.hasPercentEscape(s)) {
            String d = TextUtils2.decodeUtf8(s);
            if(!d.equals(s)) {
                return d;
            }
        }
        int len = s.length(), off = 0;
        StringBuilder r = new StringBuilder();
        while(off < len) {
            // The loop walks one char at a time, and t is the char at off.
            int a = off+1;
            String t = TextUtils2.substringSafe(s,off,a);
            if(t.isEmpty()) { break; }
            if(t.equals("+")) { r.append(' '); }
            else if(TextUtils2.isPercentEncodedAt(s,off) == true) {
                // A '%' with two ASCII letters or digits after it consumes three chars; letters
                // beyond f count as 0 through hexValue. "%41" appends the String built from the
                // single byte 0x41.
                off = off+3;
                byte[] hex = TextUtils2.substringSafe(s,a,off).getBytes();
                byte[] pb = { (byte) (TextUtils2.hexValue(hex[0])*16 + TextUtils2.hexValue(hex[1]) & 0xff) };
                // Each byte is turned into a String by itself in the default charset, so the bytes
                // of one multi-byte sequence are not joined here.
                r.append(new String(pb));
                continue;
            }
            else { r.append(t); }
            off = a;
        }
        return r.toString();
    }

    /**
     * Unlike decodeUrl, each escape becomes one char holding the byte value: "%41" gives char
     * 0x41, and "%C3%A9" gives the two chars 0xC3 and 0xA9. '+' is left alone, and invalid hex
     * digits count as 0. On exception the input is returned unchanged.
     */
    public static String decodePercent(String sample)
    {
        String r = sample;
        try {
            TextBuffer src = new TextBuffer(sample);
            TextBuffer buf = new TextBuffer();
            int b = 0;
            while(b < src.size()) {
                // A '%' in either of the last two positions has no two chars after it and is
                // copied as a literal.
                if(!(src.chars[b] == '%' && (b+2) < src.size())) {
                    buf.append(src.chars[b]);
                    b++;
                }
                else
                {
                    int c = TextUtils2.hexValue((byte)(src.chars[b+1]));
                    int d = TextUtils2.hexValue((byte)(src.chars[b+2]));
                    buf.append((char)(c*16+d));
                    b = b+3;
                }
            }
            r = buf.asString();
        }
        catch (Exception e) {
        }
        return r;
    }

    /**
     * Drops every CharUtil marker, meaning CharUtil.LENGTH chars from each position where typeAt
     * reports a kind other than NONE, and keeps every other char. On exception the input is
     * returned unchanged.
     */
    public static String stripTags(String sample)
    {
        String r = sample;
        try {
            TextBuffer src = new TextBuffer(sample);
            TextBuffer buf = new TextBuffer();
            int b = 0;
            while(b < src.size()) {
                // typeAt is asked at each position, so a marker is recognised only where it
                // begins.
                if(CharUtil.typeAt(src,b) != CharUtil.NONE) {
                    b = b+CharUtil.LENGTH;
                }
                else
                {
                    buf.append(src.chars[b]);
                    b++;
                }
            }
            r = buf.asString();
        }
        catch (Exception e) {
        }
        return r;
    }

    /**
     * Rewrites buf in place with a read index offset and a write index mo. Every step consumes at
     * least as many chars as it writes, so mo never passes offset and unread input is never
     * overwritten. CR and CRLF become LF, percent escapes and numeric references become chars,
     * markers are copied whole when skiptag is set, and named references are resolved when convert
     * is set. An empty buffer or any exception gives false, and after an exception buf may already
     * be partly rewritten.
     */
    private static boolean normalizeChars(TextBuffer buf, boolean convert, boolean nullterm, boolean skiptag)
    {
        if(buf.isZeroLength())
        {
            return false;
        }
        try
        {
            TextBuffer src = buf;
            int l = src.size(), offset = 0;
            // Leading CR and LF chars are skipped, so the output never starts with a line break.
            for(int k = 0; k < l; k++) {
                char ch = src.chars[k];
                if(ch != 0x0d && ch != 0x0a) {
                    break;
                }
                offset++;
            }
            int mo = 0;
            while(offset < l) {
                char[] chars = src.chars;
                char ch = chars[offset];
                // A lone CR and a CR LF pair both become one LF.
                if(ch == 0x0d) {
                    chars[mo++] = 0x0a;
                    offset++;
                    if(offset < l && chars[offset] == 0x0a) {
                        offset++;
                    }
                    continue;
                }
                // With two ASCII alphanumerics after '%', one char is produced. If two more
                // alphanumerics follow, all four are read as one 16-bit hex value, so "%41ab"
                // gives 0x41AB rather than 0x41 followed by "ab". Otherwise "%41" gives 0x41.
                if(offset < l-2 && ch == '%' && TextUtils2.isAlphaNumeric(chars[offset+1]) && TextUtils2.isAlphaNumeric(chars[offset+2])) {
                    // URL Encoding & Escape 처리
                    if(offset < l-4 && TextUtils2.isAlphaNumeric(chars[offset+3]) && TextUtils2.isAlphaNumeric(chars[offset+4])) {
                        chars[mo] = (char) (TextUtils2.hexValue((byte)chars[offset+1])*4096 + TextUtils2.hexValue((byte)chars[offset+2])*256
                                + TextUtils2.hexValue((byte)chars[offset+3])*16 + TextUtils2.hexValue((byte)chars[offset+4]));
                        offset = offset+5;
                    } else {
                        chars[mo] = (char) (TextUtils2.hexValue((byte)chars[offset+1])*16 + TextUtils2.hexValue((byte)chars[offset+2]) & 0xff);
                        offset = offset+3;
                    }
                    mo++;
                    continue;
                }
                if(skiptag && CharUtil.isMarkerStart(chars,offset,l)) {
                    // 40-char markers are copied as they are
                    if(offset != mo) {
                        // Source and target lie in the same array; arraycopy handles the overlap,
                        // and the copy is skipped while nothing has been removed yet.
                        System.arraycopy(chars, offset, chars, mo, CharUtil.LENGTH);
                    }
                    offset = offset+CharUtil.LENGTH;
                    mo = mo+CharUtil.LENGTH;
                    continue;
                }
                // Numeric reference: "&#65;" and "&#x41;" both give 'A'.
                if(ch == '&' && chars[offset+1] == '#') {
                    // Escape 변환
                    int start = offset+2;
                    // end is the position indexOfCharIn reports for ';' when searching from start
                    // with the limit 10. A non-positive result takes the else branch, which copies
                    // the '&' alone.
                    int end = src.indexOfCharIn(start,10,';',false);
                    if(end > 0) {
                        boolean hex = false;
                        int off = 2;
                        char b1 = src.chars[start];
                        // An 'x' or 'X' moves the digit start one char further, past "&#x".
                        if(b1 == 'x'||b1 == 'X') { off = 3;hex = true; }
                        // The second argument is the count of chars between the prefix and ';'.
                        // For "&#65;" at offset 0, off is 2 and end is 4, so 2 chars are taken
                        // starting at index 2.
                        String s = src.substring(offset+off,end-offset-off);
                        int value = -1;
                        try {
                            if(s.isEmpty() == false) {
                                // Decimal goes through Integer.parseInt, where any non-digit
                                // throws and leaves -1; hex goes through hexToInt, where invalid
                                // digits count as 0.
                                if(hex == false) { value = Integer.parseInt(s); }
                                else { value = TextUtils2.hexToInt(s); }
                            }
                        }
                        catch (Exception e3) {
                        }
                        // A value above U+FFFF becomes a surrogate pair, so "&#x1F600;" writes two
                        // chars. Values from 0 to 0xFFFF become one char. -1, from an empty or
                        // unparsable decimal, writes nothing, so the reference vanishes. Values
                        // beyond 0x10FFFF fail isValidCodePoint and are cast, keeping their low 16
                        // bits.
                        if(value > 0xFFFF && Character.isValidCodePoint(value)) {
                            char[] pair = Character.toChars(value);
                            src.chars[mo++] = pair[0];
                            src.chars[mo++] = pair[1];
                        } else if(value >= 0) {
                            src.chars[mo++] = (char) value;
                        }
                        // Resumes right after the ';', whether or not a char was written.
                        offset = end+1;
                    } else {
                        src.chars[mo] = src.chars[offset];
                        mo++;
                        offset++;
                    }
                    continue;
                }
                // Every non-'&' char, and any '&' when convert is false, is copied through.
                if(!convert || ch != '&') {
                    chars[mo] = ch;
                    mo++;
                    offset++;
                    continue;
                }
                // Escape 변환
                int next = offset+1;
                // Looks for a ';' with the same limit of 10 as numeric references, counted from
                // the char after '&'.
                int end = src.indexOfCharIn(next,10,';',false);
                if(end > 0) {
                    // find starts at the '&'. With no match, the '&' alone is written and the rest
                    // of "&name;" through the ';' is still skipped, so "&foo;" becomes "&".
                    EntityTable entity = EntityTable.find(src,offset,false);
                    if(entity != null) {
                        // An entity that resolves to '&' is stored as fullwidth '＆', so the output
                        // holds no ASCII '&' for a later normalizeChars pass to read as the start
                        // of a reference.
                        if(entity.ch == '&') {
                            src.chars[mo] = '＆';
                        } else {
                            src.chars[mo] = entity.ch;
                        }
                    } else {
                        src.chars[mo] = src.chars[offset];
                    }
                    mo++;
                    offset = end+1;
                    continue;
                }
                // With no ';' in range, the '&' is copied and scanning resumes at the next char.
                src.chars[mo] = src.chars[offset];
                mo++;
                offset = next;
            }
            // If the array has no slot at index mo, this write throws and the whole call reports
            // false.
            if(nullterm) {
                src.chars[mo] = 0;
            }
            // The length is set directly, and chars past mo keep their old content.
            src.length = mo;
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * offset points just after "&#" and end at the ';'. "x41" and "65" both give 'A', "x1F600" its
     * code point above U+FFFF; an empty or unparsable value gives 0.
     */
    public static int parseCharRef(TextBuffer b, int offset, int end) {
        // offset points at the first char after "&#", and end is the index of the ';'.
        char c = b.chars[offset];
        int off = 0;
        boolean hex = false;
        if(c == 'x' || c == 'X') { off = 1;hex = true; }
        // end-offset-off is the digit count. For "x41" at offset 10 with ';' at 13, off is 1, so 2
        // chars are taken from index 11.
        String s = b.substring(offset+off,end-offset-off);
        int value = -1;
        try {
            if(s.isEmpty() == false) {
                if(hex == false) { value = Integer.parseInt(s); }
                else { value = TextUtils2.hexToInt(s); }
            }
        }
        catch (Exception e) {
        }
        if(value >= 0) {
            // Values above 0x10FFFF fail isValidCodePoint and are cast to char, keeping the low 16
            // bits. Valid values, including those above U+FFFF, are returned whole for the caller
            // to split.
            return Character.isValidCodePoint(value) ? value : (char) value;
        }
        return 0;
    }

    /**
     * Rebuilds content line by line. Trailing blanks, as isIgnorableChar defines them, are cut
     * from each line; each run of blank or whitespace-only lines becomes exactly one empty line,
     * and every kept line ends with '\n'. Leading spaces on a line are kept. Example: "a  \n\n\n
     * b\n" becomes "a\n\n b\n", and blank lines at the very end are dropped.
     */
    public static void collapseBlankLines(TextBuffer content)
    {
        // Holds the start index of each line: 0, then the index after every '\n'. A final entry
        // equal to size stands for an empty last line.
        List<Integer> starts = new ArrayList<Integer>();
        starts.add(0); // 첫 라인
        int size = content.size();
        for (int k = 0; k < size; k++)
        {
            if (content.chars[k] == '\n')
            {
                starts.add(k + 1);
            }
        }
        TextBuffer buffer = new TextBuffer(size + 1024);

        int empties = 0;
        for (int k = 0; k < starts.size(); k++)
        {
            int begin = starts.get(k);
            int end = (k < starts.size() - 1) ? starts.get(k + 1) : size;
            // count is the length of the line without its trailing blanks and its '\n', because
            // isIgnorableChar also accepts CR and LF. 0 marks a blank line.
            int count = TextUtils2.countTrailingSpaces(content.chars, begin, end - begin);
            if (count <= 0)
            {
                empties++;
                continue;
            }
            // Caps any run of blank lines at one. A run at the very start of the text also becomes
            // one empty line.
            if (empties >= 1)
            {
                empties = 1;
            }
            for (; empties > 0; empties--)
            {
                buffer.append('\n');
            }
            buffer.appendRange(content.chars, begin, count);
            buffer.append('\n');
            empties = 0;
        }
        // content takes over the new array and its size.
        content.setCharsLength(buffer.chars, buffer.size());
    }

    /**
     * Returns an index, not a count: the first non-ignorable char in [begin, begin+length), or
     * begin+length when every char there is blank. Example: chars "  ab" with begin 0 and length 4
     * give 2.
     */
    public static int skipLeadingSpaces(char[] chars, int begin, int length)
    {
        int end = begin + length;
        int pos = begin;
        for (; begin < end && TextUtils2.isIgnorableChar(chars[begin]); begin++)
        {
            pos++;
        }
        return pos;
    }

    // Length of the range without its trailing blanks
    public static int countTrailingSpaces(char[] chars, int begin, int length)
    {
        // Walks back from the last char of the range; a range that is all blank gives 0.
        for (int k = begin + length - 1; k >= begin && TextUtils2.isIgnorableChar(chars[k]); k--)
        {
            length--;
        }
        return length;
    }

    /**
     * A null sample throws inside and is reported as 0.
     */
    public static int displayWidth(String sample)
    {
        try {
            char[] chars = sample.toCharArray();
            return displayWidthChars(chars, chars.length); // 한글 1글자는 2바이트
        }
        catch (Exception e) {
        }
        return 0;
    }

    /**
     * Sums widths over chars[0..end). measureCharUnit gives the size of the unit at b. A one-unit
     * char for which isTextChar(ch,false) is false, such as an ASCII letter, a digit, a blank or a
     * non-ASCII char outside its symbol list, counts 2; a one-unit symbol such as '!' counts 1,
     * and larger units count their size. A unit of 0 or less stops the scan with the sum so far.
     * Bad arguments or any exception give 0.
     */
    public static int displayWidthChars(char[] chars, int end)
    {
        int r = 0;
        if(chars == null || chars.length == 0 || end <= 0 || chars.length < end) {
            return 0;
        }
        int b = 0;
        while(b < end) {
            try {
                int unit = TextDecoder.measureCharUnit(chars, b, end, true);
                if(unit > 0) {
                    char ch = chars[b];
                    b = b+unit;
                    if(unit == 1 && TextUtils2.isTextChar(ch,false) == false) {
                        unit = 2;
                    }
                    r = r+unit;
                    continue;
                }
            }
            catch (Exception e) {
                return 0;
            }
            break;
        }
        return r;
    }

    /**
     * Cleans shared in place: CR chars are removed and runs of spaces are shortened by replacing "
     * " with " " in two passes. It then copies shared into object, dropping CharUtil markers and
     * turning each isQuoteChar char into a space. The caller's shared buffer therefore stays
     * modified. The result is "" when shared is null or empty, object is null, or anything throws.
     */
    public static String collapseSpaces(TextBuffer object, TextBuffer shared)
    {
        try
        {
            if(shared != null && shared.size() > 0)
            {
                if(object == null) return "";

                object.clear();
                shared.removeChar(0,(char)0x0d,false);
                shared.replaceAllStrings(0,"  "," ",false,false);
                shared.replaceAllStrings(0,"  "," ",false,false);

                int b = 0;
                while(b < shared.size()) {
                    if(CharUtil.typeAt(shared,b) != CharUtil.NONE) {
                        b = b+CharUtil.LENGTH;
                        continue;
                    }
                    if(TextUtils2.isQuoteChar(shared.chars[b])) {
                        object.append(' ');
                    }
                    else
                    {
                        object.append(shared.chars[b]);
                    }
                    b++;
                }
                return object.asString();
            }
        }
        catch (Exception e) {
        }
        return "";
    }

    /**
     * Scans b from its end. Each run of chars that pass isSymbol or isSplittable counts once, with
     * blanks between runs separating them, and the scan stops at the first char that is neither.
     * Example: "abc ## *" gives 2. If no run was found, more than two trailing blanks give 1.
     */
    public static int countTrailingSymbolGroups(TextBuffer b)
    {
        try {
            if(b != null && b.size() > 0) {
                int spaces = 0, count = 0;
                boolean inSymbol = false;
                for(int i = b.size()-1; i >= 0; i--) {
                    if(TextUtils2.isIgnorableChar(b.chars[i])) {
                        spaces++;
                        inSymbol = false;
                    } else {
                        if(!TextUtils2.isSymbol(b.chars[i]) && !TextUtils2.isSplittable(b.chars[i])) {
                            break;
                        }
                        if(inSymbol) {
                            spaces = 0;
                        } else {
                            count++;
                            spaces = 0;
                            inSymbol = true;
                        }
                    }
                }
                // spaces is reset at every symbol, so at this point it counts only the blanks
                // scanned after the last symbol, before the stopping char.
                if(count > 0) {
                    return count;
                }
                if(spaces > 2) {
                    return 1;
                }
                return 0;
            }
        }
        catch (Exception e) {
        }
        return 0;
    }

    /**
     * isTextChar with rnstring set, which also rejects isBoundaryChar chars and every ignorable
     * blank.
     */
    public static boolean isSplittable(char b) {
        return TextUtils2.isTextChar(b, true);
    }

    /**
     * For ASCII it is true for anything but letters, digits, blanks and CR/LF, meaning punctuation
     * and control chars. For other chars it is true inside the isSymbolBlock ranges and for a list
     * of fullwidth and typographic punctuation. With rnstring, boundary and blank chars are
     * rejected first.
     */
    public static boolean isTextChar(char b, boolean rnstring) {
        if(rnstring)
        {
            if(TextUtils2.isBoundaryChar(b))
            {
                return false;
            }
            else if(TextUtils2.isIgnorableChar(b))
            {
                return false;
            }
        }

        if(b < 0x80) {
            // 숫자, 알파벳, 공백은 제외
            if(TextUtils2.isLetter(b))
            {
                return false;
            }
            else if(TextUtils2.isDigitFull(b))
            {
                return false;
            }
            else if(TextUtils2.isIgnorableChar(b))
            {
                return false;
            }
            else if(b == '\n' || b == '\r')
            {
                return false;
            }
            else
                return true;
        }
        else
        {
            // Non-ASCII chars are tested against the Unicode symbol blocks first and then against
            // single punctuation chars.
            if(TextUtils2.isSymbolBlock(b))
            {
                return true;
            }
            else if(b == '.' || b == ',' || b == '?' || b == '!')
            {
                return true;
            }
            else if(b == '/' || b == '>' || b == '<' || b == '~')
            {
                return true;
            }
            else if(b == '@' || b == '#' || b == '$' || b == '%')
            {
                return true;
            }
            else if(b == '^' || b == '&' || b == '*')
            {
                return true;
            }
            else if(b == '(' || b == ')' || b == '-' || b == '=')
            {
                return true;
            }
            else if(b == ':' || b == ';')
            {
                return true;
            }
            else if(b == '？' || b == '＠' || b == '！' || b == '＃')
            {
                return true;
            }
            else if(b == '＄' || b == '％' || b == '＆')
            {
                return true;
            }
            else if(b == '：' || b == '；')
            {
                return true;
            }
            else if(b == '＊')
            {
                return true;
            }
            else if(b == '\u3000' || b == '。')
            {
                return true;
            }
            else if(b == '“' || b == '”' || b == '″')
            {
                return true;
            }
            else if(b == '‘' || b == '’')
            {
                return true;
            }
            else if(b == '\u00b7' || b == '‥' || b == '…')
            {
                return true;
            }
            else if(b == '\u3180')
            {
                return true;
            }
            else if(b == '"' || b == '\'')
            {
                return true;
            }
            else if(b == '【' || b == '】' || b == '、' || b == '\u30fc')
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The blank test behind collapseBlankLines, countTrailingSpaces, skipLeadingSpaces and the
     * symbol scans; it adds CR and LF to isWhitespaceChar.
     */
    public static boolean isIgnorableChar(char b) {
        return TextUtils2.isWhitespaceChar(b) || TextUtils2.isNewlineOrSpace(b);
    }

    public static boolean isWhitespaceChar(char b) {
        boolean r = false;
        if(b == 0x200b || b == 0xa0 || b == 0x3000 || b == 0x3164 || b == 0x20 || b == 0x09) {
            // 공백(전각/반각) + Zero-Width(200B) + 한글채움문자(3164) + Tab 문자
            r = true;
        }
        return r;
    }

    /**
     * Accepts ASCII and fullwidth digits, ASCII letters only, space, and sentence punctuation in
     * ASCII and fullwidth forms. Fullwidth letters and U+3000 are not included.
     */
    public static boolean isBoundaryChar(char b) {
        if(TextUtils2.isDigitFull(b)) {
            return true;
        }
        if(TextUtils2.isAsciiLetter(b)) {
            return true;
        }
        return b == ' ' || b == '.' || b == ',' || b == '?' || b == '!' || b == '？' || b == '！'
                || b == '\u00b7' || b == '‥' || b == '…';
    }

    // True if ch stands at offset and is not doubled by the next char
    public static boolean isSingleChar(TextBuffer b, int offset, char ch) {
        if(b == null) {
            return false;
        }
        if(offset >= 0 && offset < b.size() && b.chars[offset] == ch) {
            int next = offset+1;
            if(next >= b.size()) {
                return true;
            }
            char c = b.chars[next];
            // A non-ASCII follower always counts as not doubling, so a non-ASCII ch followed by
            // itself still gives true.
            if(c >= 0x80) {
                return true;
            }
            return c != ch;
        }
        return false;
    }

    /**
     * True for a comma form, a period form, '!', '?' or '…' at offset. It is also true when the
     * buffer is null, the offset is negative or the offset is the last index, because those empty
     * branches fall through to return true. Offset 0 gives false even for punctuation, since the
     * isAfter tests reject it.
     */
    public static boolean isBreakAt(TextBuffer b, int offset) {
        if(b == null || offset < 0 || offset+1 >= b.size()) {
        }
        else if(TextUtils2.isAfterComma(b,offset) == true) {
        }
        else if(TextUtils2.isAfterPeriod(b,offset) == true) {
        }
        else if(TextUtils2.isAfterExclaim(b,offset) == true) {
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * True for any char below 256 except '?', ASCII digits and ASCII letters. Blanks, control
     * chars and Latin-1 letters such as 'é' therefore count as symbols, and everything from U+0100
     * up is false.
     */
    public static boolean isSymbol(char b) {
        boolean r = true;
        if(b == '?') r = false;
        else if(b >= 256) { r = false; }
        else if(b >= '0' && b <= '9') r = false;
        else if(b >= 'a' && b <= 'z') r = false;
        else if(b >= 'A' && b <= 'Z') r = false;
        return r;
    }

    /**
     * For ASCII, true for punctuation and control chars other than blanks and CR/LF. For other
     * chars, true only inside the Unicode blocks listed below, so CJK ideographs and Hangul
     * syllables fall outside.
     */
    public static boolean isSymbolBlock(char b) {
        boolean r = false;
        if(b < 0x80) {
            r = true;
            // 숫자, 알파벳, 공백은 제외
            if(TextUtils2.isLetter(b))
            {
                r = false;
            }
            else if(TextUtils2.isDigitFull(b))
            {
                r = false;
            }
            else if(TextUtils2.isIgnorableChar(b))
            {
                r = false;
            }
            else if(b == '\n' || b == '\r')
            {
                r = false;
            }
        } else {
            if(b >= 0x0250 && b <= 0x02af)
            {
                r = true; // IPA Extension
            }
            else if(b >= 0x02b0 && b <= 0x02ff)
            {
                r = true; // Spacing Modifier
            }
            else if(b >= 0x0300 && b <= 0x036f)
            {
                r = true; // Combining Diacritical Marks
            }
            else if(b >= 0x1400 && b <= 0x167f)
            {
                r = true; // Unified Canadian Aboriginal Syllabic
            }
            else if(b >= 0x16a0 && b <= 0x16ff)
            {
                r = true; // Runic
            }
            else if(b >= 0x1d00 && b <= 0x1d7f)
            {
                r = true; // Phonetic Extensions
            }
            else if(b >= 0x1d80 && b <= 0x1dbf)
            {
                r = true; // Phonetic Extensions Supplement
            }
            else if(b >= 0x1dc0 && b <= 0x1dff)
            {
                r = true; // Combining Diacritical Marks Supplement
            }
            else if(b >= 0x2000 && b <= 0x206f)
            {
                r = true; // General Punctuation
            }
            else if(b >= 0x2070 && b <= 0x209f)
            {
                r = true; // Superscripts and Subscripts
            }
            else if(b >= 0x20a0 && b <= 0x20cf)
            {
                r = true; // Currency Symbols
            }
            else if(b >= 0x20d0 && b <= 0x20ff)
            {
                r = true; // Combining Marks for Symbols
            }
            else if(b >= 0x2100 && b <= 0x214f)
            {
                r = true; // Letter like Symbols
            }
            else if(b >= 0x2150 && b <= 0x218f)
            {
                r = true; // Number Forms
            }
            else if(b >= 0x2190 && b <= 0x21ff)
            {
                r = true; // Arrows
            }
            else if(b >= 0x2200 && b <= 0x22ff)
            {
                r = true; // Mathematical Operators
            }
            else if(b >= 0x2300 && b <= 0x23ff)
            {
                r = true; // Miscellaneous Technical
            }
            else if(b >= 0x2400 && b <= 0x243f)
            {
                r = true; // Control Pictures
            }
            else if(b >= 0x2440 && b <= 0x245f)
            {
                r = true; // Optical Character Recognition
            }
            else if(b >= 0x2460 && b <= 0x24ff)
            {
                r = true; // Enclosed Alphanumerics
            }
            else if(b >= 0x2500 && b <= 0x257f)
            {
                r = true; // Box Drawing
            }
            else if(b >= 0x2580 && b <= 0x259f)
            {
                r = true; // Block Element
            }
            else if(b >= 0x25a0 && b <= 0x25ff)
            {
                r = true; // Geometric Shapes
            }
            else if(b >= 0x2600 && b <= 0x26ff)
            {
                r = true; // Miscellaneous Symbols
            }
            else if(b >= 0x2700 && b <= 0x27bf)
            {
                r = true; // Dingbats
            }
            else if(b >= 0x27c0 && b <= 0x27ef)
            {
                r = true; // Miscellaneous Mathematical Symbols-A
            }
            else if(b >= 0x27f0 && b <= 0x27ff)
            {
                r = true; // Supplemental Arrows-A
            }
            else if(b >= 0x2800 && b <= 0x28ff)
            {
                r = true; // Braille
            }
            else if(b >= 0x2900 && b <= 0x297f)
            {
                r = true; // Supplemental Arrows-B
            }
            else if(b >= 0x2980 && b <= 0x29ff)
            {
                r = true; // Miscellaneous Mathematical Symbols-B
            }
            else if(b >= 0x2a00 && b <= 0x2aff)
            {
                r = true; // Supplemental Mathematical Operators
            }
            else if(b >= 0x2b00 && b <= 0x2bff)
            {
                r = true; // Miscellaneous Symbols and Arrows
            }
            else if(b >= 0x2c00 && b <= 0x2c5f)
            {
                r = true; // Glagolitic
            }
            else if(b >= 0x2c60 && b <= 0x2c7f)
            {
                r = true; // Latin Extended-C
            }
            else if(b >= 0x2e00 && b <= 0x2e7f)
            {
                r = true; // Supplemental Punctuation
            }
            else if(b >= 0x2ff0 && b <= 0x2fff)
            {
                r = true; // Ideographic Description Characters
            }
            else if(b >= 0x3000 && b <= 0x303f)
            {
                r = true; // CJK Symbols and Punctuation
            }
            else if(b >= 0x3100 && b <= 0x312f)
            {
                r = true; // Bopomofo
            }
            else if(b >= 0x3130 && b <= 0x318f)
            {
                r = true; // Hangul Compatibility Jamo
            }
            else if(b >= 0x3190 && b <= 0x319f)
            {
                r = true; // Kanbun
            }
            else if(b >= 0x31a0 && b <= 0x31bf)
            {
                r = true; // Bopomofo Extended
            }
            else if(b >= 0x31c0 && b <= 0x31ef)
            {
                r = true; // CJK Strokes
            }
            else if(b >= 0x3200 && b <= 0x32ff)
            {
                r = true; // Enclosed CJK Letters and Months
            }
            else if(b >= 0x4dc0 && b <= 0x4dff)
            {
                r = true; // Yijing Hexagram Symbols
            }
            else if(b >= 0xa000 && b <= 0xa48f)
            {
                r = true; // Yi Syllables
            }
            else if(b >= 0xa490 && b <= 0xa4cf)
            {
                r = true; // Yi Radicals
            }
            else if(b >= 0xa700 && b <= 0xa71f)
            {
                r = true; // Modifier Tone Letters
            }
            else if(b >= 0xfb00 && b <= 0xfb4f)
            {
                r = true; // Alphabetic Presentation Forms
            }
            else if(b >= 0xfe10 && b <= 0xfe1f)
            {
                r = true; // Vertical Forms
            }
        }
        return r;
    }

    /**
     * ASCII square and round brackets plus the CJK tortoise-shell and lenticular brackets.
     */
    public static boolean isBracket(char b) {
        return b == '[' || b == ']' || b == '(' || b == ')' || b == '〔' || b == '〕' || b == '【' || b == '】';
    }

    /**
     * Returns ch for double- and single-quote forms (ASCII, curly, prime, ditto and diaeresis) and
     * 0 for anything else, so callers test c > 0.
     */
    public static char keepQuote(char ch) {
        if(ch == '"' || ch == '〃' || ch == '“' || ch == '”' || ch == '¨' || ch == '″') {
            return ch;
        }
        else if(ch == '\'' || ch == '‘' || ch == '’' || ch == '′') {
            return ch;
        }
        return 0;
    }

    /**
     * Brackets and angle brackets always pass. Other chars pass only when addspace is set and
     * keepQuote accepts them; everything else maps to 0.
     */
    public static char filterPunct(char ch, boolean addspace) {
        if(TextUtils2.isBracket(ch)) {
            return ch;
        }
        else if(ch == '《' || ch == '》' || ch == '<' || ch == '>' || ch == '〈' || ch == '〉') {
            return ch;
        }
        else {
            if(addspace) {
                ch = TextUtils2.keepQuote(ch);
            } else {
                ch = 0;
            }
            return ch;
        }
    }

    /**
     * Accepts the ASCII, fullwidth and ideographic comma; 0 otherwise.
     */
    public static char keepComma(char ch) {
        if(ch == '，' || ch == ',') {
            return ch;
        }
        else if(ch == '、') {
            return ch;
        }
        return 0;
    }

    /**
     * Accepts the ASCII and ideographic full stop only; fullwidth '．' gives 0.
     */
    public static char keepPeriod(char ch) {
        if(ch == '。' || ch == '.') {
            return ch;
        }
        return 0;
    }

    /**
     * The ellipsis '…' counts here along with the ASCII and fullwidth '!' and '?'.
     */
    public static char keepExclaimQuestion(char ch) {
        if(ch == '！' || ch == '!') {
            return ch;
        }
        else if(ch == '？' || ch == '?') {
            return ch;
        }
        else if(ch == '…') {
            return ch;
        }
        return 0;
    }

    /**
     * Sentence-ending marks only (periods, '!', '?' and '…'); commas are not included.
     */
    public static char keepWordOrSymbol(char ch) {
        char c = TextUtils2.keepPeriod(ch);
        if(c > 0) {
            return ch;
        }
        c = TextUtils2.keepExclaimQuestion(ch);
        if(c > 0) {
            return ch;
        }
        return 0;
    }

    /**
     * flag adds the keepQuote chars to the sentence-ending marks.
     */
    public static boolean isKeepable(char ch, boolean flag) {
        boolean r = false;
        char c = TextUtils2.keepWordOrSymbol(ch);
        if(c > 0) {
            r = true;
        }
        else
        {
            if(flag)
            {
                c = TextUtils2.keepQuote(ch);
                if(c > 0)
                {
                    r = true;
                }
            }
        }
        return r;
    }

    /**
     * Unlike keepQuote, it leaves out '〃' and '¨'. collapseSpaces uses it to turn quotes into
     * spaces.
     */
    public static boolean isQuoteChar(char b) {
        if(b == '\'') {
            return true;
        }
        else if(b == '\"') {
            return true;
        }
        else if(b == '‘') {
            return true;
        }
        else if(b == '’') {
            return true;
        }
        else if(b == '“') {
            return true;
        }
        else if(b == '”') {
            return true;
        }
        else if(b == '′') {
            return true;
        }
        else if(b == '″') {
            return true;
        }
        return false;
    }

    /**
     * Tests the char at offset itself, not the one before it. Offset 0 and out-of-range offsets
     * give false.
     */
    public static boolean isAfterComma(TextBuffer b, int offset) {
        if(b == null || offset <= 0 || offset >= b.size()) {
        }
        else if(TextUtils2.keepComma(b.chars[offset]) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Same rules as isAfterComma, with keepPeriod as the test.
     */
    public static boolean isAfterPeriod(TextBuffer b, int offset) {
        if(b == null || offset <= 0 || offset >= b.size()) {
        }
        else if(TextUtils2.keepPeriod(b.chars[offset]) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Same rules as isAfterComma, with keepExclaimQuestion as the test, so '…' also counts.
     */
    public static boolean isAfterExclaim(TextBuffer b, int offset) {
        if(b == null || offset <= 0 || offset >= b.size()) {
        }
        else if(TextUtils2.keepExclaimQuestion(b.chars[offset]) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Same rules as isAfterComma, with keepQuote as the test.
     */
    public static boolean isAfterQuote(TextBuffer b, int offset) {
        if(b == null || offset <= 0 || offset >= b.size()) {
        }
        else if(TextUtils2.keepQuote(b.chars[offset]) > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when a '.', a comma form or a ':' at offset sits between two ASCII or fullwidth digits,
     * as in "3.14", "1,000" or "12:30". The first and last positions always give false.
     */
    public static boolean isInsideNumber(TextBuffer b, int offset) {
        if(b == null || offset <= 0 || offset+1 >= b.size()) {
        }
        else
        {
            char ch = b.chars[offset];
            if(ch == '.')
            {
                if(TextUtils2.isDigitFull(b.chars[offset-1]) && TextUtils2.isDigitFull(b.chars[offset+1])) {
                    return true;
                }
            }
            else if(TextUtils2.isAfterComma(b,offset))
            {
                if(TextUtils2.isDigitFull(b.chars[offset-1]) && TextUtils2.isDigitFull(b.chars[offset+1])) {
                    return true;
                }
            }
            else if(ch == ':')
            {
                if(TextUtils2.isDigitFull(b.chars[offset-1]) && TextUtils2.isDigitFull(b.chars[offset+1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for every offset where isInsideNumber is false, including offsets outside the buffer.
     */
    public static boolean isNotInWord(TextBuffer b, int offset) {
        return TextUtils2.isInsideNumber(b,offset) == false;
    }

    /**
     * Runs normalizeAll on a copy. If it reports false, for an empty buffer or an exception, the
     * original string is returned.
     */
    public static String normalizeNullTerm(String sample, boolean skiptag) {
        if(sample == null || sample.isEmpty()) {
            return "";
        }
        TextBuffer str = new TextBuffer(sample);
        return TextUtils2.normalizeAll(str, skiptag) ? str.asString() : sample;
    }

    /**
     * CR is removed before the swap, so CRLF becomes a single '|'. Text without '\n' is returned
     * as is even if it holds CR. A '|' already in the text turns into a line break on the way back
     * through pipeToNewline.
     */
    public static String newlineToPipe(String sample) {
        String r = sample;
        try {
            if(sample == null || sample.isEmpty()) {
                r = "";
            } else if(sample.contains("\n") == false) {
                r = sample;
            } else {
                TextBuffer str = new TextBuffer(sample);
                str.removeChar(0,(char)0x0d,false);
                str.replaceAllChars(0,'\n','|',false,false);
                r = str.asString();
            }
        }
        catch (Exception e) {
        }
        return r;
    }

    /**
     * Also removes every CR, but only when the text contains a '|'.
     */
    public static String pipeToNewline(String sample) {
        String r = sample;
        try {
            if(sample == null || sample.isEmpty()) {
                r = "";
            } else if(sample.contains("|") == false) {
                r = sample;
            } else {
                TextBuffer str = new TextBuffer(sample);
                str.removeChar(0,(char)0x0d,false);
                str.replaceAllChars(0,'|','\n',false,false);
                r = str.asString();
            }
        }
        catch (Exception e) {
        }
        return r;
    }

    /**
     * body is true, so convertCore clears the store before parsing.
     */
    public static boolean convertDefault(Context context, ReaderSession config, HtmlParser.ImageTextTracker counter, BookFormat book, TextBuffer c, TextBuffer write, String text, String name, String ext)
    {
        return TextUtils2.convertWith(context, config, counter, book, true, c, write, text, name, ext);
    }

    /**
     * The buffer named c here is passed as convertSafely's write (output) buffer, and write is
     * passed as its read (input) buffer.
     */
    public static boolean convertWith(Context context, ReaderSession config, HtmlParser.ImageTextTracker counter, BookFormat book, boolean body, TextBuffer c, TextBuffer write, String text, String name, String ext)
    {
        // convertSafely reads c.readOnly itself rather than its safe argument; both come from the
        // same field.
        boolean safe = config.readOnly;
        return convertSafely(context, config, counter, book, safe, body, c, write, text, name, ext);
    }

    /**
     * Turns OutOfMemoryError and exceptions into false. The style rules and the book store are
     * taken from the session.
     */
    public static boolean convertSafely(Context context, ReaderSession c, HtmlParser.ImageTextTracker counter, BookFormat b, boolean safe, boolean body, TextBuffer write, TextBuffer read, String text, String name, String ext)
    {
        boolean r = false;
        try {
            r = convertCore(context, c, counter, b, c.readOnly, body, c.getStyleRules(), c.getStore(), write, read, text, name, ext);
        }
        catch (OutOfMemoryError e1) {
            r = false;
        }
        catch (Exception e) {
            r = false;
        }
        return r;
    }

    /**
     * After a successful parse, write is normalized. Text longer than 50 chars has its blank lines
     * collapsed and "\n\n\n" appended. Shorter text that holds exactly one image marker is cut
     * down to its plain chars and that marker. Any failure, including OutOfMemoryError, gives
     * false.
     */
    public static boolean convertCore(Context context, ReaderSession c, HtmlParser.ImageTextTracker counter, BookFormat book, boolean safe, boolean body, CssParser css, BookContext image, TextBuffer write, TextBuffer read, String text, String name, String ext)
    {
        boolean r = false;
        if(write != null && read != null) {
            try {
                // With body set, the store is cleared before parsing, so entries from an earlier
                // parse do not carry over.
                if(body && image != null) {
                    image.clear();
                }
                // CharUtil is reset before each parse so marker state starts fresh.
                CharUtil.reset();
                ParseOptions option = new ParseOptions();
                ComputedStyle style = new ComputedStyle();
                HtmlParser parser = new HtmlParser(c);
                parser.init(counter,style,option,safe,css,image,write,read,text,name,ext);
                parser.setBookFormat(book);
                r = parser.parse(context);
                if(r) {
                    write.normalize();
                    if(write.size() > 50) {
                        TextUtils2.collapseBlankLines(write);
                        write.appendString("\n\n\n"); // 텍스트를 마무리 해 준다.
                    } else {
                        // A short text holding a single image marker is reduced to it
                        TextBuffer orig = new TextBuffer();
                        int images = 0;
                        int b = 0;
                        while(b < write.size()) {
                            // Image markers and plain chars go to orig; other marker kinds are
                            // dropped.
                            CharUtil kind = CharUtil.typeAt(write,b);
                            if(kind != CharUtil.NONE) {
                                if(kind == CharUtil.IMG) {
                                    images++;
                                    orig.appendRange(write.chars, b, CharUtil.LENGTH);
                                }
                                b = b+CharUtil.LENGTH;
                            }
                            else
                            {
                                orig.append(write.chars[b]);
                                b++;
                            }
                        }
                        orig.normalize();
                        // write is replaced only when exactly one image marker was seen and the
                        // kept text is at most 40 chars. Otherwise write keeps its normalized
                        // content, markers included.
                        if(images == 1 && orig.size() <= 40) {
                            write.assignFrom(orig);
                        }
                    }
                }
            }
            catch(OutOfMemoryError e1) {
                r = false;
            }
            catch (Exception e) {
                r = false;
            }
        }
        return r;
    }

    public static boolean convertRuby(Context context, ReaderSession config, BookContext store, TextBuffer source, TextBuffer read, TextParseMode mode, BookFormat book)
    {
        boolean r = false;
        try {
            // AUTO becomes HTML_TAG when hasRubyTag finds markup in read. If it does not, AUTO
            // falls into the last else below and gets all four bracket pairs.
            if(mode == TextParseMode.AUTO) {
                if(HtmlParser.hasRubyTag(read)) {
                    mode = TextParseMode.HTML_TAG;
                }
            }

            if(mode == TextParseMode.HTML_TAG) {
                // The HTML path stores the app-wide read-only setting on config, and convertWith
                // then reads it back.
                config.setReadOnly(MyApp.settings.isHtmlReadOnly());
                // Following convertWith's argument order, source becomes the output buffer and
                // read the input.
                r = convertDefault(context, config, new HtmlParser.ImageTextTracker(), book, source, read, "","","");
            }
            else { // Ruby 태그 변환
                // prefix and suffix are parallel lists, so entry i of one pairs with entry i of
                // the other.
                List<String> prefix = new ArrayList<String>(), suffix = new ArrayList<String>();
                if(mode == TextParseMode.YOMIGANA) { // Prefix, suffix 순서로 처리 한다.
                    prefix.add("（"); suffix.add("）");
                    prefix.add("("); suffix.add(")");
                }
                else if(mode == TextParseMode.HWP) { // HWP.
                    prefix.add("(덧말:"); suffix.add(")");
                }
                else if(mode == TextParseMode.DEFAULT) {
                    prefix.add("《"); suffix.add("》");
                }
                else {
                    // In every list that holds both, the fullwidth parentheses come before the
                    // ASCII ones.
                    prefix.add("《"); suffix.add("》");
                    prefix.add("(덧말:"); suffix.add(")");
                    prefix.add("（"); suffix.add("）");
                    prefix.add("("); suffix.add(")");
                }
                r = convertWithPairs(config,store,source,read,prefix,suffix);
            }
        }
        catch (Exception e) {
            r = false;
        }
        return r;
    }

    /**
     * Resets CharUtil, hands the pairs to setReplacements and returns applyReplacements' result;
     * any exception gives false.
     */
    private static boolean convertWithPairs(ReaderSession context, BookContext store, TextBuffer c, TextBuffer write, List<String> open, List<String> ends)
    {
        boolean r = false;
        try {
            CharUtil.reset();
            HtmlParser parser = new HtmlParser(context);
            parser.setReplacements(store,c,write,open,ends);
            r = parser.applyReplacements();
        }
        catch (Exception e) {
        }
        return r;
    }

    /**
     * Compares up to len bytes of s1 from offset with s2 from index 0, as signed bytes. If all len
     * bytes match the result is 0; if either array ends first, the next byte of each, or 0 past
     * its end, decides. Example: s1 "abc", offset 1, s2 "bc", len 3 matches two bytes, then gives
     * 0 - 0 = 0; with s2 "bcd" it gives 0 - 'd'.
     */
    public static int compareBytesAt(byte[] s1, int offset, byte[] s2, int len) {
        int l1 = s1.length;
        int l2 = s2.length;
        byte zero = 0;
        int matched = 0;
        for(int i = 0; i < len && i < l1 - offset && i < l2; i++) {
            int r = s1[i + offset] - s2[i];
            if(r != 0) {
                return r;
            }
            matched++;
        }
        if(matched == len) {
            return 0;
        }
        // A shorter s1 tail gives a negative result and a shorter s2 a positive one, because each
        // side past its end counts as 0.
        return (offset + matched < l1 ? s1[offset + matched] : zero) - (matched < l2 ? s2[matched] : zero);
    }

    /**
     * Compares from the start of s1.
     */
    public static int compareBytes(byte[] s1, byte[] s2, int len) {
        return compareBytesAt(s1, 0, s2, len);
    }

    /**
     * Needs a '%' at offset and two ASCII letters or digits after it; fewer than two chars left
     * gives false. Letters are not limited to a-f, so "%zz" passes. A null s throws.
     */
    public static boolean isPercentEncodedAt(String s, int offset) {
        if(s.startsWith("%", offset) == false) {
            return false;
        }
        byte[] b = TextUtils2.substringSafe(s, offset+1, offset+3).getBytes();
        if(b.length < 2) {
            return false;
        }
        if(!TextUtils2.isLetter(b[0]) && !TextUtils2.isDigit(b[0])) {
            return false;
        }
        return TextUtils2.isLetter(b[1]) || TextUtils2.isDigit(b[1]);
    }

    /**
     * A null builder, a negative begin or a begin at or past the length gives "".
     */
    public static String builderSubstringFrom(StringBuilder object, int begin)
    {
        String r = "";
        try {
            if(object != null && begin >= 0) {
                int l = object.length();
                if(l > 0 && begin < l) {
                    r = object.substring(begin);
                }
            }
        }
        catch (Exception e) {
        }
        return r;
    }

    /**
     * end is clamped to the length, and begin >= end gives "", which also covers a negative end.
     */
    public static String builderSubstring(StringBuilder object, int begin, int end)
    {
        String r = "";
        try {
            if(object != null && begin >= 0) {
                int l = object.length();
                // Clamping lets callers pass a large end to mean "up to the end".
                if(end > l) { end = l; }
                if(begin >= end) { }
                else {
                    r = object.substring(begin, end);
                }
            }
        }
        catch (Exception e) {
        }
        return r;
    }

    /**
     * Returns "" for null, empty, a negative begin, a begin past the end, or a string longer than
     * 1024*1024*64 chars, which is never copied.
     */
    public static String substringFrom(String object, int begin)
    {
        String r = "";
        try {
            if(object == null || object.isEmpty() || begin < 0) {
            } else {
                int l = object.length();
                // The last char gives "" as well when begin equals the length.
                if(begin >= l) { }
                else if(l > 1024*1024*64) { }
                else {
                    r = object.substring(begin);
                }
            }
        }
        catch (Exception e) {
        }
        return r;
    }

    /**
     * Never throws for out-of-range indices: end is clamped to the length, and an empty or
     * inverted range gives "". decodeUrl and extractNumber rely on it to read one char at a time.
     */
    public static String substringSafe(String object, int begin, int end)
    {
        String r = "";
        try {
            if(object == null || begin < 0) {
                r = "";
            } else {
                int l = object.length();
                if(l == 0) {
                }
                else if(begin >= l) { }
                else {
                    if(end > l) { end = l; }
                    if(begin >= end) { }
                    else {
                        r = object.substring(begin, end);
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return r;
    }

    /**
     * Chars above 255 count as width 2 and the rest as 1. The cut is made at the first char whose
     * total reaches width, and a wide char whose total would reach width is left out unless it is
     * the first char. Example: width 4 and "ab가나de" give "ab".
     */
    public static String truncateToWidth(String object, int width)
    {
        String r = object;
        if(object == null || object.isEmpty()) {
            r = "";
        }
        else {
            TextBuffer b = new TextBuffer(object);
            char[] c = b.toCharArray();
            int len = b.size();
            // The gate compares the char count, not the width, so three wide chars with width 4
            // are returned whole.
            if(len > width) {
                int visual = 0;
                int count = 0;
                for(int i = 0; i < len; i++) {
                    if(c[i] > 255) {
                        int next = visual+2;
                        if(next > 2 && next >= width) {
                            break;
                        }
                        visual = next;
                    }
                    else
                    {
                        visual++;
                    }
                    count = i+1;
                    if(visual >= width) {
                        break;
                    }
                }
                // count equal to len means everything fits, so the input is returned unchanged.
                if((count > 0) && (count < len)) {
                    r = b.substring(0,count);
                }
            }
        }
        return r;
    }

    /**
     * extractNumber with notempty set, so input without digits gives "0".
     */
    public static String digitsOnly(String s) {
        return extractNumber(s, true);
    }

    /**
     * Keeps ASCII digits in order plus a single leading '-' after trim; every other char, '.'
     * included, is dropped. " -1,234.5 " gives "-12345". "abc" gives "0" with notempty and ""
     * without. A lone "-" also gives "0" or "", with no sign. A null s throws.
     */
    public static String extractNumber(String s, boolean notempty)
    {
        StringBuilder value = new StringBuilder();
        String a = "-", b = s.trim();
        a = (b.startsWith("-") ? "-" : "");
        if(b.startsWith("-")) {
            b = b.substring(1);
        }
        String key = "0123456789";
        int i = 0, i2 = b.length();
        while(i < i2) {
            int i1 = i+1;
            String chars = TextUtils2.substringSafe(b,i,i1);
            i = i1;
            if(key.contains(chars)) {
                value.append(chars);
            }
        }
        // The sign is kept only when at least one digit was found.
        b = (value.length() != 0 ? a : "");
        if(value.length() == 0) {
            if(notempty) {
                value = new StringBuilder("0"); }
        }
        if(!b.isEmpty()) { value.insert(0,b); }
        return value.toString();
    }

    /**
     * In each run of ASCII letters the first letter is uppercased and the rest lowercased. Any
     * other char, digits included, starts a new run, so "hELLO wORLD2x" becomes "Hello World2X".
     * Null or empty input gives "".
     */
    public static String capitalizeWords(String s)
    {
        TextBuffer b;
        boolean first = false;
        String r = s;
        if(s == null || s.isEmpty()) {
            r = "";
        } else {
            b = new TextBuffer(s);
            for(int i = 0; i < b.size(); i++) {
                char c = b.chars[i];
                if(c >= 'a' && c <= 'z') {
                    if(first == false)
                    {
                        b.chars[i] = TextUtils2.toUpperAscii(c);
                    }
                    first = true;
                }
                else if(c >= 'A' && c <= 'Z') {
                    if(first)
                    {
                        b.chars[i] = TextUtils2.toLowerAscii(c);
                    }
                    first = true;
                }
                else
                {
                    first = false;
                }
            }
            r = b.asString();
        }
        return r;
    }

    /**
     * Case-sensitive, comparing only the first matchlen chars of s2.
     */
    public static int compareCharsLimit(char[] s1, int s1begin, int s1end, char[] s2, int matchlen)
    {
        return compareCharsFull(s1, s1begin, s1end, s2, matchlen, false);
    }

    /**
     * maxlen -1 compares against all of s2, so a match means s2 is a prefix of s1[s1begin..s1end).
     */
    public static int compareChars(char[] s1, int s1begin, int s1end, char[] s2, boolean caseins) {
        return compareCharsFull(s1, s1begin, s1end, s2, -1, caseins);
    }

    /**
     * A null buf throws; the callers below check for null first.
     */
    public static int compareText(String buf, String b, boolean caseins)
    {
        int r = 0;
        if(caseins) { r = buf.compareToIgnoreCase(b); } else { r = buf.compareTo(b); }
        return r;
    }

    /**
     * Nulls, then empty strings, sort after any text. With missfirst, a string whose first char is
     * non-ASCII sorts before one whose first char is ASCII, whatever follows. invert negates only
     * the final comparison, so nulls and empties stay last and the missfirst order does not flip.
     */
    public static int compareStringsLocale(String v1, String v2, boolean caseins, boolean invert, boolean missfirst)
    {
        if(v1 == null && v2 == null) return 0;
        if(v1 == null) return 1;
        if(v2 == null) return -1;
        if(v1.isEmpty() && v2.isEmpty()) return 0;
        if(v1.isEmpty()) return 1;
        if(v2.isEmpty()) return -1;
        // Only the first char of each string is checked for the ASCII split.
        if(missfirst) {
            // Non-ASCII text sorts before ASCII text
            TextBuffer n1 = new TextBuffer(v1);
            TextBuffer n2 = new TextBuffer(v2);
            char ch1 = n1.chars[0];
            if(ch1 < 0x80 && n2.chars[0] >= 0x80) {
                return 1;
            }
            if(ch1 >= 0x80 && n2.chars[0] < 0x80) {
                return -1;
            }
        }
        int r;
        try
        {
            r = compareText(v1, v2, caseins);
        }
        catch (Exception e) {
            r = new TextBuffer(v1).compareStringAt(0,v2,caseins);
        }
        // Negation happens only here, after all early returns.
        return invert ? -r : r;
    }

    /**
     * Same order as compareStringsLocale without the missfirst split.
     */
    public static int compareStrings(String v1, String v2, boolean caseins, boolean invert)
    {
        if(v1 == null && v2 == null) return 0;
        if(v1 == null) return 1;
        if(v2 == null) return -1;
        if(v1.isEmpty() && v2.isEmpty()) return 0;
        if(v1.isEmpty()) return 1;
        if(v2.isEmpty()) return -1;
        int r;
        try
        {
            r = compareText(v1, v2, caseins);
        }
        catch (Exception e) {
            r = new TextBuffer(v1).compareStringAt(0,v2,caseins);
        }
        return invert ? -r : r;
    }

    /**
     * Same as parseHex, with invalid digits counting as 0.
     */
    public static int hexToInt(String h) {
        return TextUtils2.parseHex(h);
    }

    /**
     * Strips the 6-char "$ezx$_" prefix and URL-decodes the rest. Text without the prefix is
     * returned unchanged; null or empty input gives "".
     */
    public static String decodeEzx(String sample)
    {
        String r = "";
        try {
            if(sample == null || sample.isEmpty()) {
            }
            else if(sample.startsWith("$ezx$_") == false) {
                r = sample;
            }
            else {
                r = decodeUtf8(sample.substring(6));
            }
        }
        catch (Exception e) {
        }
        return r;
    }

    /**
     * Always adds the prefix, so decodeEzx recognises the result.
     */
    public static String encodeEzx(String sample)
    {
        return encodeEzxWith(sample, true);
    }

    /**
     * Output made with withPrefix false has no marker, and decodeEzx returns such text unchanged
     * instead of decoding it.
     */
    public static String encodeEzxWith(String sample, boolean withPrefix)
    {
        String prefix = "$ezx$_", r = "";
        if(sample != null) {
            try {
                if(sample.isEmpty()) {
                }
                else if(sample.startsWith("$ezx$_") == true) {
                    // Already-prefixed text is returned as is, so encoding twice is a no-op.
                    r = sample;
                } else {
                    r = (withPrefix ? prefix : "") + encodeUtf8(sample);
                }
            }
            catch (Exception e) {
                r = "";
            }
        }
        return r;
    }

    /**
     * Form encoding, so spaces become '+'; on failure the input comes back unchanged.
     */
    public static String encodeUtf8(String b)
    {
        try {
            b = URLEncoder.encode(b,"UTF-8"); // Url 기반 인코딩
        }
        catch (Exception e) {
        }
        return b;
    }

    /**
     * '+' becomes a space. Malformed escapes such as "%G1" or a trailing '%' make URLDecoder
     * throw, and the input is returned unchanged; decodeUrl relies on that unchanged result to
     * fall back to its own loop.
     */
    public static String decodeUtf8(String b)
    {
        try {
            b = URLDecoder.decode(b,"UTF-8");
        }
        catch (Exception e) {
        }
        return b;
    }

    /** A character a line may break after: a blank, a line break or an ideographic space. */
    public static boolean isBreakChar(char c) {
        // Unlike isWhitespaceChar, U+00A0 and U+200B are not break chars here.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u3000';
    }

    /** Two paths name the same place: compared without trailing slashes, in any case when ignoreCase. */
    public static boolean equalsPath(String a, String b, boolean ignoreCase) {
        // Two nulls are equal; a single null never equals a string.
        if (a == null || b == null) {
            return a == b;
        }
        while (a.endsWith("/") && a.length() > 1) a = a.substring(0, a.length() - 1);
        while (b.endsWith("/") && b.length() > 1) b = b.substring(0, b.length() - 1);
        // Trailing slashes are stripped but a lone "/" is kept, so "/" and "//" match, and so do
        // "a/b/" and "a/b".
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    /** A character that ends a word: a blank, a line break, or punctuation. */
    public static boolean isWordSeparator(char c) {
        if (isWhitespaceChar(c) || c == '\n' || c == '\r') {
            return true;
        }
        // Character.getType covers punctuation in every script, not only ASCII. Connector
        // punctuation such as '_' is not among these types, so '_' stays inside a word.
        int type = Character.getType(c);
        return type == Character.OTHER_PUNCTUATION || type == Character.START_PUNCTUATION || type == Character.END_PUNCTUATION
                || type == Character.DASH_PUNCTUATION || type == Character.INITIAL_QUOTE_PUNCTUATION || type == Character.FINAL_QUOTE_PUNCTUATION;
    }

    /** convertWith for a chapter of the book the reader has open. */
    public static boolean convertWith(Context context, String source, HtmlParser.ImageTextTracker counter, BookFormat book, boolean body, TextBuffer c, TextBuffer write, String text, String name, String ext) {
        // The ReaderSession comes from FileBrowser.getProgressDialog(), after which this overload
        // follows the same path as the one above.
        return convertWith(context, app.viewer.FileBrowser.getProgressDialog(), counter, book, body, c, write, text, name, ext);
    }

    /** The text as FileUtils.writeTextFile stores it: plain, since EpubLoader reads its text caches back raw (readTextInto). */
    public static String encodeText(String text) {
        // Identity; the text is stored exactly as given.
        return text;
    }

    /**
     * Identity, matching encodeText.
     */
    public static String decodeText(String text) {
        return text;
    }

    /** The text with '\\', line breaks, tabs, '=' and ':' escaped as a properties file writes them. */
    public static String escape(String text) {
        // Null becomes "".
        if (text == null) return "";
        // The 8 extra chars leave room for a few escapes before the builder grows.
        StringBuilder sb = new StringBuilder(text.length() + 8);
        // Each special char becomes a backslash pair, so "a=b\n" becomes the text a\=b\n.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '=': sb.append("\\="); break;
                case ':': sb.append("\\:"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Undoes escape. */
    public static String unescape(String text) {
        // Text without a backslash is returned as is, and null gives "".
        if (text == null || text.indexOf('\\') < 0) return text == null ? "" : text;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A lone trailing backslash is kept as a literal.
            if (c != '\\' || i + 1 >= text.length()) {
                sb.append(c);
                continue;
            }
            char n = text.charAt(++i);
            // Any other escaped char stands for itself, which restores \\, \= and \:; an unknown
            // pair such as \q becomes "q".
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                default: sb.append(n);
            }
        }
        return sb.toString();
    }
}
