package tts;

import android.content.Context;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

import app.html.CharUtil;
import app.text.TextBuffer;
import tts.text.DictionaryData;
import tts.text.Replacement;

/**
 * Finds the headings of a text by the title-list rules the user keeps (the ".text_title_list"
 * dictionary of the chosen preset, edited in TextEditDialog2). In a rule, [N] stands for a number,
 * [S] for a word, [A] for the rest of the line and DEL (0x7f) for a space; a rule marked spaced
 * (value "1") lets each space match any run of blanks. A line is a heading when, with its outer
 * blanks and the markers of a converted book removed, it starts with a rule's text. The first entry
 * is always the start of the text.
 */
public class TitleListLoader {
    /** Longer lines are body text, never headings. */
    private static final int MAX_TITLE_LENGTH = 100;
    private static final long WAIT_STEP_MS = 40;

    private final String rootDir;
    private final boolean includeDisabled;
    private long timeoutMillis = 0;
    private int retryCount = 0;

    /** With includeDisabled, the rules of the default set (shown disabled) are used as well. */
    public TitleListLoader(String rootDir, boolean includeDisabled) {
        this.rootDir = rootDir;
        this.includeDisabled = includeDisabled;
    }

    /** The longest a scan may take; 0 for no limit. */
    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /** How often to wait for a text that is still empty (it may still be loading). */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public List<TitleEntry> load(Context context, TextBuffer text) {
        List<TitleEntry> list = new ArrayList<>();
        if (text == null) return list;
        for (int i = 0; i < retryCount && text.size() == 0; i++) {
            try {
                Thread.sleep(WAIT_STEP_MS);
            } catch (InterruptedException e) {
                return list;
            }
        }
        List<Replacement> rules = new ArrayList<>();
        DictionaryData data = MyApp.instance.getEasyviewSetting(context, ".text_title_list", MyApp.instance.getTitleListPreset(), null);
        if (data != null) {
            for (Replacement r : data.getItems()) {
                if ((r.enabled || includeDisabled) && !r.source.isEmpty()) rules.add(r);
            }
        }
        char[] chars = text.chars;
        int length = Math.min(text.size(), chars == null ? 0 : chars.length);
        long start = System.currentTimeMillis();
        int lineStart = 0;
        boolean first = true;
        while (lineStart < length) {
            int lineEnd = lineStart;
            while (lineEnd < length && chars[lineEnd] != '\n') lineEnd++;
            String line = plainText(chars, lineStart, lineEnd).trim();
            if (!line.isEmpty()) {
                if (first) {
                    list.add(new TitleEntry(0, clip(line)));
                    first = false;
                } else if (line.length() <= MAX_TITLE_LENGTH && matchesAny(rules, line)) {
                    list.add(new TitleEntry(lineStart, line));
                }
            }
            lineStart = lineEnd + 1;
            if (timeoutMillis > 0 && System.currentTimeMillis() - start > timeoutMillis) break;
        }
        return list;
    }

    /** The chars from..to without the markers (styles, images, links) a converted book carries. */
    private static String plainText(char[] chars, int from, int to) {
        StringBuilder sb = new StringBuilder(to - from);
        for (int i = from; i < to; i++) {
            if (CharUtil.isMarkerStart(chars, i, to)) {
                i += CharUtil.LENGTH - 1;
            } else {
                sb.append(chars[i]);
            }
        }
        return sb.toString();
    }

    private static String clip(String line) {
        return line.length() <= MAX_TITLE_LENGTH ? line : line.substring(0, MAX_TITLE_LENGTH);
    }

    private static boolean matchesAny(List<Replacement> rules, String line) {
        for (Replacement rule : rules) {
            if (matches(rule.source, rule.isSpaced(), line)) return true;
        }
        return false;
    }

    /** Whether line starts with the rule (see the class comment for the tags). */
    static boolean matches(String rule, boolean spaced, String line) {
        int r = 0;
        int p = 0;
        while (r < rule.length()) {
            if (rule.startsWith("[N]", r)) {
                int from = p;
                while (p < line.length() && isNumberChar(line.charAt(p))) p++;
                if (p == from) return false;
                r += 3;
            } else if (rule.startsWith("[S]", r)) {
                int from = p;
                while (p < line.length() && !Character.isWhitespace(line.charAt(p))) p++;
                if (p == from) return false;
                r += 3;
            } else if (rule.startsWith("[A]", r)) {
                return true;
            } else {
                char c = rule.charAt(r) == '\u007f' ? ' ' : rule.charAt(r);
                if (c == ' ' && spaced) {
                    int from = p;
                    while (p < line.length() && Character.isWhitespace(line.charAt(p))) p++;
                    if (p == from) return false;
                } else {
                    if (p >= line.length() || Character.toLowerCase(line.charAt(p)) != Character.toLowerCase(c)) return false;
                    p++;
                }
                r++;
            }
        }
        return true;
    }

    private static boolean isNumberChar(char c) {
        return Character.isDigit(c) || "〇一二三四五六七八九十百千零".indexOf(c) >= 0
                || "IVXLCDMivxlcdm".indexOf(c) >= 0;
    }
}
