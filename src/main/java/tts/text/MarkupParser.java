/*
 * Splits two strings into lists of TextChunk, where plain text becomes NONE chunks and bracketed
 * one-letter tags such as [N] or [K2] become typed chunks. The constructor runs parseAll, which
 * parses each string into its own list with parse and then gives every tag chunk in first the text
 * "0". parse reuses the two shared buffers, so calls must not overlap. reset later blanks tag text
 * and zeroes pos in first.
 */
package tts.text;

import app.text.TextBuffer;
import textutil.TextUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MarkupParser {
    /**
     * Raw lists holding only TextChunk objects; parse clears and refills these same instances.
     */
    public final List first, second;
    public final TextBuffer firstBuffer;
    /**
     * Scratch buffers: firstBuffer holds the input being parsed, tagBuffer the plain text gathered
     * since the last tag.
     */
    public final TextBuffer tagBuffer;

    public MarkupParser(String a, String b) {
        this.first = new ArrayList();
        this.second = new ArrayList();
        this.firstBuffer = new TextBuffer();
        this.tagBuffer = new TextBuffer();
        parseAll(a, b);
    }

    /**
     * Any letter not listed gives NONE, which makes parse keep the bracket as literal text.
     */
    private CharType typeOf(char c) {
        CharType t = CharType.NONE;
        if (c == 'N') { t = CharType.NUMBER; }
        else if (c == 'A') { t = CharType.ALPHA; }
        else if (c == 'S') { t = CharType.SPEC; }
        else if (c == 'K') { t = CharType.HANGUL; }
        else if (c == 'J') { t = CharType.JAPAN; }
        else if (c == 'Z') { t = CharType.HANJA; }
        else if (c == 'R') { t = CharType.RUSSIA; }
        return t;
    }

    /**
     * Plain chars gather in tagBuffer and are flushed as one NONE chunk when a tag or the end is
     * reached, so "ab[N]cd" gives NONE "ab", NUMBER "", NONE "cd". An exception ends parsing
     * silently and keeps the chunks added so far.
     */
    public void parse(List list, String text) {
        try {
            list.clear();
            this.firstBuffer.clear();
            this.tagBuffer.clear();
            this.firstBuffer.setString(text);

            CharType prevOpenType = CharType.NONE;
            int pos = 0;
            while (pos < this.firstBuffer.size()) {
                // Three-char tag such as [N]
                if (pos < this.firstBuffer.size() - 2
                        && this.firstBuffer.chars[pos] == '['
                        && this.firstBuffer.chars[pos + 2] == ']') {
                    // The bound above keeps pos + 2 in range. With an unknown letter only '[' is
                    // kept as text, and the four-char form is not tried at this pos.
                    CharType type = typeOf(this.firstBuffer.chars[pos + 1]);
                    if (type != CharType.NONE) {
                        if (prevOpenType == CharType.NONE && this.tagBuffer.size() > 0) {
                            list.add(new TextChunk(prevOpenType, this.tagBuffer.asString()));
                        }
                        this.tagBuffer.clear();
                        pos += 3;
                        TextChunk tagChunk = new TextChunk(type, "");
                        list.add(tagChunk);
                        prevOpenType = type;
                    } else {
                        prevOpenType = CharType.NONE;
                        this.tagBuffer.append(this.firstBuffer.chars[pos]);
                        pos++;
                    }
                }
                // Four-char tag such as [N1] that carries a digit
                else if (pos < this.firstBuffer.size() - 3
                        && this.firstBuffer.chars[pos] == '['
                        && this.firstBuffer.chars[pos + 3] == ']') {
                    CharType type = typeOf(this.firstBuffer.chars[pos + 1]);
                    if (type != CharType.NONE) {
                        if (prevOpenType == CharType.NONE && this.tagBuffer.size() > 0) {
                            list.add(new TextChunk(prevOpenType, this.tagBuffer.asString()));
                        }
                        // The digit is stored zero-based: '1' gives 0 and '9' gives 8, while '0'
                        // gives -1 and a non-digit gives 0, both ending as 0; so [N3] yields a
                        // NUMBER chunk with text "2".
                        int digit = 0;
                        if (TextUtils2.isDigit(this.firstBuffer.chars[pos + 2])) {
                            digit = this.firstBuffer.chars[pos + 2] - '1';
                        }
                        if (digit < 0) digit = 0;
                        if (digit > 9) digit = 9;
                        this.tagBuffer.clear();
                        pos += 4;
                        TextChunk tagChunk = new TextChunk(type, String.valueOf(digit));
                        list.add(tagChunk);
                        prevOpenType = type;
                    } else {
                        prevOpenType = CharType.NONE;
                        this.tagBuffer.append(this.firstBuffer.chars[pos]);
                        pos++;
                    }
                }
                else {
                    prevOpenType = CharType.NONE;
                    this.tagBuffer.append(this.firstBuffer.chars[pos]);
                    pos++;
                }
            }
            if (prevOpenType == CharType.NONE && this.tagBuffer.size() > 0) {
                list.add(new TextChunk(prevOpenType, this.tagBuffer.asString()));
            }
        } catch (Exception e) {
        }
    }

    public void reset() {
        resetList(this.first);
    }

    /**
     * A null list is ignored, and every element must be a TextChunk or the cast throws. Plain
     * chunks keep their text.
     */
    public void resetList(List list) {
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                TextChunk chunk = (TextChunk) it.next();
                chunk.pos = 0;
                if (chunk.type != CharType.NONE) {
                    chunk.text = "";
                }
            }
        }
    }

    public void parseAll(String aText, String bText) {
        parse(this.first, aText);
        parse(this.second, bText);
        // Only first is touched here; second keeps its tag chunks with the text and length that
        // parse gave them.
        for (int i = 0; i < this.first.size(); i++) {
            TextChunk chunk = (TextChunk) this.first.get(i);
            if (chunk.type != CharType.NONE) {
                chunk.text = "0";
                chunk.length = 0;
            }
        }
    }
}
