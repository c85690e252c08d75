package app.config;

import app.text.TextBuffer;
import textutil.TextUtils2;

import java.util.Locale;

/**
 * Utility to build a natural sort key for a file or folder name.
 *
 * <p>The generated key splits the string into:</p>
 * <ul>
 *   <li>a base name built from the name without its extension,</li>
 *   <li>a numeric part padded so that numbers sort naturally,</li>
 *   <li>and an optional extension used only when {@code splitExt}
 *       is {@code true}.</li>
 * </ul>
 *
 * <p>This key is typically used internally to sort files in a more
 * intuitive way (e.g. {@code file2.txt} before {@code file10.txt}).</p>
 */
public abstract class NaturalKeys {
    /**
     * Reusable buffers to avoid repeatedly allocating arrays when converting
     * text into the simplified natural-key representation used for sorting.
     * The static buffers are primarily used by the convenience overloads of
     * {@link #naturalKey(String, boolean, boolean)}.
     */
    private static final TextBuffer primaryBuf = new TextBuffer();
    private static final TextBuffer secondaryBuf = new TextBuffer();
    private static final TextBuffer tertiaryBuf = new TextBuffer();

    /**
     * Builds a natural sort key from the given name.
     *
     * <p>Numeric groups are zero-padded so that they sort numerically.</p>
     *
     * @param name the original file or folder name
     * @param splitExt if {@code true}, the extension is moved to the end
     *                 of the key; if {@code false}, the key is plain text
     * @return the natural sort key used for ordering
     */
    public static String naturalKey(String name, boolean splitExt, boolean ignoreCase) {
        return buildNaturalKey(ignoreCase, name, -1, splitExt, primaryBuf, secondaryBuf, tertiaryBuf);
    }

    /**
     * Default key does not split off the extension and sorts names
     * case-insensitively.
     */
    public static String naturalKeyDefault(String name) {
        return naturalKeyWithCase(name, true);
    }

    /**
     * Key without extension splitting and with configurable case sensitivity.
     */
    public static String naturalKeyWithCase(String name, boolean ignoreCase) {
        return naturalKey(name, false, ignoreCase);
    }

    /**
     * Formats an integer so that it uses up to 20 digits and ends with
     * ".000" (e.g. "00000000000000000123.000"). Zero padding guarantees
     * the numeric part is sorted as an integer when applying plain
     * lexicographic order afterwards.
     */
    private static void appendInteger(TextBuffer sb, TextBuffer digits) {
        try {
            final int maxDigits = 20;
            int len = digits.size();
            if (len < maxDigits) {
                int pad = maxDigits - len;
                for (int p = 0; p < pad; p++) sb.append('0');
            }
            if (len > 0) sb.appendRange(digits.chars, 0, len);
            // Three extra zeroes after the decimal point
            sb.append('.').append('0').append('0').append('0');
        } catch (Exception e) {
            sb.append('0').append('0').append('0');
        }
    }

    /**
     * Formats the digits so that the integer part and the fractional part
     * are each left-padded with zeroes to 20 digits, separated by a dot.
     */
    private static void appendDecimal(TextBuffer sb, TextBuffer digits) {
        final int maxDigits = 20;
        try {
            int dot = digits.indexOfChar(0, '.', false);
            if (dot < 0) {
                appendInteger(sb, digits);
                return;
            }

            int iLen = dot;
            if (iLen < maxDigits) {
                int pad = maxDigits - iLen;
                for (int p = 0; p < pad; p++) sb.append('0');
            }
            if (iLen > 0) sb.appendRange(digits.chars, 0, iLen);

            sb.append('.');

            int fLen = digits.size() - dot - 1;
            if (fLen < maxDigits) {
                int pad = maxDigits - fLen;
                for (int p = 0; p < pad; p++) sb.append('0');
            }
            if (fLen > 0 && dot + 1 < digits.size()) {
                sb.appendRange(digits.chars, dot + 1, fLen);
            }
        } catch (Exception e) {
            sb.append('0').append('0').append('0');
        }
    }

    /** Create a lowercase key with the extension split off. */
    public static String naturalKeyFolded(String name) {
        return naturalKeyPlain(name, true);
    }

    /** Builds a lowercase natural sort key with a padded index appended, reusing the provided buffers. */
    public static String naturalKeyWithIndex(String name, int index, boolean splitExt,
                                             TextBuffer bd, TextBuffer bw, TextBuffer bt) {
        return buildNaturalKey(true, name, index, splitExt, bd, bw, bt);
    }

    /**
     * Builds a lowercase natural sort key, optionally splitting off the extension.
     */
    public static String naturalKeyPlain(String name, boolean splitExt) {
        return naturalKeyLowerCase(name, splitExt, true);
    }

    /**
     * Builds a natural sort key reusing provided buffers.
     */
    public static String naturalKeyWithBuffers(String name, boolean splitExt,
                                               TextBuffer bd, TextBuffer bw, TextBuffer bt) {
        return naturalKeyWithBuffersFlag(true, name, splitExt, bd, bw, bt);
    }

    /**
     * Builds a natural sort key with lowercase output.
     */
    public static String naturalKeyLowerCase(String name, boolean splitExt, boolean ignoreCase) {
        return buildNaturalKey(ignoreCase, name, -1, splitExt, primaryBuf, secondaryBuf, tertiaryBuf).toLowerCase();
    }

    public static String buildNaturalKey(boolean splitExt, String name, int pos,
                              boolean splitLetters, TextBuffer bufA,
                              TextBuffer bufB, TextBuffer bufC) {
        if (name == null) return null;
        if (name.isEmpty()) return name;
		if (name.startsWith(".")) return name;
        try {
            if (splitExt) name = name.toLowerCase();
            String extension = "";
            String base = name;
            if (splitLetters) {
                try {
                    int extPos = name.lastIndexOf('.');
                    if (extPos > 0) {
                        extension = TextUtils2.substringFrom(name, extPos);
                        base = TextUtils2.substringSafe(name, 0, extPos);
                        extension = "      " + extension;
                    }
                } catch (Exception ex) {
                    return name;
                }
            }
            try {
                bufA.setString(base);
                if (bufA.size() <= 0) return base;

                bufA.replaceAllChars(0, '\t', '\u0007', false, false);
                bufA.replaceAllChars(0, '/', '\u0007', false, false);
                int lastSlash = bufA.lastIndexOfChar(0, '\u0007', false);

                bufB.reserve(0);
                bufC.reserve(0);
                boolean decimal = false;
                for (int i = 0; i < bufA.size(); i++) {
                    char ch = bufA.chars[i];
                    if (ch >= '0' && ch <= '9') {
                        bufC.append(ch);
                    } else if (ch == '.' && i + 1 < bufA.size() &&
                            bufA.chars[i + 1] >= '0' && bufA.chars[i + 1] <= '9') {
                        bufC.append(bufA.chars[i]);
                        decimal = true;
                    } else {
                        if (bufC.size() > 0) {
                            appendNumberRun(bufB, bufC, decimal);
                            bufC.reserve(0);
                            // Separate the number from following text, but not from a following digit
                            if (i + 1 < bufA.size()) {
                                if (bufA.chars[i + 1] < '0' || bufA.chars[i + 1] > '9') {
                                    bufB.append(' ');
                                }
                            } else {
                                bufB.append(' ');
                            }
                            decimal = false;
                        }
                        if (bufA.chars[i] == '.') bufB.append(' ');
                        bufB.append(bufA.chars[i]);
                        if (bufA.chars[i] == '\u0007') {
                            if (lastSlash >= 0 && i != lastSlash) bufB.append('1');
                            else bufB.append('0');
                            bufB.append('_');
                        }
                    }
                }
                if (bufC.size() > 0) {
                    appendNumberRun(bufB, bufC, decimal);
                    bufC.reserve(0);
                }

                if (pos >= 0) {
                    bufB.appendString(String.format(Locale.getDefault(), "%08d", pos));
                }

                bufB.append(' ')
                    .appendString(extension)
                    .append(' ')
                    .append('#')
                    .appendString(name);

                return bufB.asString();
            } catch (Exception e) {
                return base;
            }
        } catch (Exception e) {
            return name;
        }
    }

    /**
     * Builds a natural sort key, optionally splitting off the extension.
     */
    public static String naturalKeyWithBuffersFlag(boolean splitExt, String name, boolean splitLetters,
                                                   TextBuffer bd, TextBuffer bw, TextBuffer bt) {
        return buildNaturalKey(splitExt, name, -1, splitLetters, bd, bw, bt);
    }

    private static void appendNumberRun(TextBuffer out, TextBuffer digits, boolean decimal) {
        appendDecimal(out, digits);
    }

    /** The natural sort key of a name (case ignored, extension kept), as naturalKeyDefault gives. */
    public static String transformString(String name) {
        return naturalKeyDefault(name);
    }
}
