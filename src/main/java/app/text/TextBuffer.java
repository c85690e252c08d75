/*
 * A growable character buffer with an explicit length: text lives in the first length slots of
 * chars, and each edit either writes into that array in place or builds a scratch TextBuffer and
 * then copies or adopts its contents. Appends grow the array through growFor and
 * computeNewCapacity in blockSize steps, while clear only resets length and keeps the array.
 * Searches funnel into searchSequence and compareCharsAt, and the marker-aware methods step over
 * spans that CharUtil recognises, each CharUtil.LENGTH chars long. Text enters through
 * String.toCharArray, stringToChars or bytesToChars and leaves through charsToString or
 * toCharArray. The static extractClean and extractFormatted chain several of these edits to turn a
 * slice into a one-line String.
 */
package app.text;

import android.content.Context;

import app.html.CharUtil;
import app.text2.TextDecoder;
import textutil.TextUtils2;

import java.util.Arrays;

/**
 * No method is synchronised, and all state sits in public fields that callers may also write
 * directly, so the relations described below hold only while outside code keeps them too.
 */
public class TextBuffer {

    /**
     * Only indices below length hold text; slots past it may keep stale characters after clear,
     * truncate or a trim. Each method here that swaps in a new array also sets capacity to that
     * array's length.
     */
    public char[] chars;
    /**
     * Set true by clear and by wrap of an empty array, set false by the append and insert paths;
     * truncate, removeChar and the partial trims change length without touching it, so
     * isZeroLength reads length instead.
     */
    public boolean empty;
    /**
     * Count of characters in use; size() and getLength() both return it.
     */
    public int length;
    /**
     * Compared against length plus the incoming count to decide when growFor must enlarge chars.
     */
    public int capacity;

    /**
     * Growth step for growFor and the floor for reserve; zero or below is turned into 16384 by
     * setBlockSize and computeNewCapacity.
     */
    public int blockSize;
    /**
     * Size of the array a new buffer starts with and the size release shrinks back to.
     */
    public final int initialCapacity = 512;

    /**
     * Starts with a 512-char array although blockSize is 16384, so the first append past 512 chars
     * grows the array to 16896 (see computeNewCapacity).
     */
    public TextBuffer() {
        blockSize = 16384;
        chars = new char[initialCapacity];
        capacity = initialCapacity;
        length = 0;
        empty = true;
    }

    /**
     * Goes through setString and so through String.toCharArray, with no charset conversion.
     */
    public TextBuffer(String data) {
        this();
        setString(data);
    }

    /**
     * Copies the whole array into this buffer's own storage; data is not kept.
     */
    public TextBuffer(char[] data) {
        this();
        setChars(data);
    }

    /**
     * reserve raises the request to at least blockSize, so new TextBuffer(100) gets a 16384-char
     * array and length 0, not a 100-char array.
     */
    public TextBuffer(int size) {
        this();
        reserve(size);
    }

    /**
     * Decodes the first length bytes with bytesToChars; -1 decodes the whole array.
     */
    public TextBuffer(byte[] data, int length) {
        this();
        setBytesLength(data, length);
    }

    public TextBuffer setCharsLength(char[] data, int length) {
        // Resetting length first makes the append below write from index 0 over the old text.
        clear();
        return appendChars(data, length);
    }

    public TextBuffer setBytesLength(byte[] data, int length) {
        clear();
        return appendBytes(data, length);
    }

    /**
     * Replaces the content; a null or empty string leaves the buffer empty.
     */
    public TextBuffer setString(String data) {
        clear();
        return appendString(data);
    }

    public TextBuffer setChars(char[] data) {
        clear();
        // -1 makes appendRange copy the whole array.
        return appendChars(data, -1);
    }

    public TextBuffer setBytes(byte[] data) {
        clear();
        return appendBytes(data, -1);
    }

    /**
     * Replaces the content with data[offset, offset+length); an out-of-range slice leaves the
     * buffer empty, because clear has already run before appendRange rejects it.
     */
    public TextBuffer setRange(char[] data, int offset, int length) {
        clear();
        return appendRange(data, offset, length);
    }

    /**
     * A negative length means the whole array.
     */
    public TextBuffer appendChars(char[] data, int length) {
        return appendRange(data, 0, length);
    }

    public TextBuffer appendRange(char[] data, int offset, int len) {
        // Null input is ignored, not reported.
        if (data == null) {
            return this;
        }

        try {
            // A negative count stands for the full array length and ignores offset, so with a
            // nonzero offset the bound check below then rejects the call and nothing is appended.
            if (len < 0) {
                len = data.length;
            }

            if (len <= 0) {
                return this;
            }

            // Slices that run past the end of data are dropped whole, not shortened.
            if (offset + len > data.length) {
                return this;
            }

            // Example: length 500, len 100 and capacity 512 need 600 slots, so growFor(600)
            // returns 16896 and the array is copied to that size.
            if (length + len > capacity) {
                capacity = growFor(length + len);
                chars = Arrays.copyOf(chars, capacity);
            }

            // System.arraycopy throws on a negative offset; the catch swallows that, leaving
            // length unchanged, though the array may already have grown.
            System.arraycopy(data, offset, chars, length, len);
            length += len;
            empty = false;
        } catch (Exception ex) {
        }

        return this;
    }

    /**
     * Decimal digits from String.valueOf, with a leading '-' for negatives.
     */
    public TextBuffer appendLong(long value) {
        return appendString(String.valueOf(value));
    }

    public TextBuffer appendBytes(byte[] data, int length) {
        // A zero length appends nothing, while a negative one decodes the whole array; a null
        // result from bytesToChars is ignored by appendChars.
        if (data == null || length == 0) {
            return this;
        }
        return appendChars(bytesToChars(data, length), -1);
    }

    public TextBuffer appendBoolean(boolean value) {
        // Writes the digit '1' for true and '0' for false, not the words.
        return append(value ? '1' : '0');
    }

    public TextBuffer appendString(String data) {
        if (data == null || data.isEmpty()) {
            return this;
        }
        try {
            // Uses the string's own chars directly, unlike the String-taking search helpers, which
            // convert through stringToChars.
            char[] chars = data.toCharArray();
            return appendChars(chars, chars.length);
        } catch (Exception ex) {
            return this;
        }
    }

    public TextBuffer appendInt(int value) {
        return appendString(String.valueOf(value));
    }

    /**
     * Grows by the same growFor step as appendRange, so one char added to a full 512-char buffer
     * yields a 16896-char array.
     */
    public TextBuffer append(char c) {
        try {
            if (this.length + 1 > this.capacity) {
                capacity = growFor(this.length + 1);
                chars = Arrays.copyOf(chars, capacity);
            }
            chars[length] = c;
            length++;
            empty = false;
        } catch (Exception ex) {
        }
        return this;
    }

    public int extractBetweenStrings(
            TextBuffer out,
            int from,
            String startMarker,
            String endMarker,
            boolean caseIgnore
    ) {
        // A null marker string becomes null and makes extractBetweenChars return -1.
        char[] start = stringToChars(startMarker);
        char[] end = stringToChars(endMarker);
        return extractBetweenChars(out, from, start, end, caseIgnore);
    }

    public int extractBetweenChars(
            TextBuffer out,
            int from,
            char[] startMarker,
            char[] endMarker,
            boolean caseIgnore
    ) {
        // Copies the first start-to-end span at or after from, both markers included, into out and
        // returns where it begins, or -1. Example: in "a<b>x</b>" with "<b>" and "</b>",
        // startIndex is 1, the end search starts at 4 and finds 5, so extractLen = 5 + 4 - 1 = 8
        // and out holds "<b>x</b>".
        if (startMarker == null || endMarker == null) {
            return -1;
        }

        try {
            int startIndex = indexOfCharsFrom(from, startMarker, caseIgnore);
            if (startIndex < 0) {
                return -1;
            }

            int contentStart = startIndex + startMarker.length;
            // Searching after the start marker keeps a marker text used for both ends from
            // matching itself.
            int endIndex = indexOfCharsFrom(contentStart, endMarker, caseIgnore);

            if (endIndex < 0) {
                return -1;
            }

            int extractLen = (endIndex + endMarker.length) - startIndex;
            if (extractLen <= 0) {
                return -1;
            }

            // setRange clears out first, so anything it held is replaced; this buffer is only
            // read.
            out.setRange(chars, startIndex, extractLen);
            return startIndex;
        } catch (Exception ex) {
            return -1;
        }
    }

    public int indexOfChar(
            int from,
            char needle,
            boolean caseIgnore
    ) {
        // -1 as the span means search to the end of the text.
        return indexOfCharIn(from, -1, needle, caseIgnore);
    }

    public int indexOfCharIn(
            int from,
            int len,
            char needle,
            boolean caseIgnore
    ) {
        // A NUL needle is never found.
        if (needle == '\0') {
            return -1;
        }

        // Finds needle in [from, from+len), where len is a count clamped so the range stays inside
        // length.
        if (from < 0) {
            return -1;
        }

        try {
            if (from >= length) {
                return -1;
            }

            if (len < 0) {
                len = length;
            }

            // Example: length 10, from 4, len 20 gives 4 + 20 >= 10, so len becomes 6 and indices
            // 4 to 9 are scanned.
            if (from + len >= length) {
                len = length - from;
            }

            if (len <= 0) {
                return -1;
            }

            int to = from + len;

            if (caseIgnore) {
                // Both sides are folded by TextUtils2.toLowerIfNeeded, so which characters match
                // depends on that helper.
                char lowerNeedle = (char) TextUtils2.toLowerIfNeeded(needle, caseIgnore);

                for (int i = from; i < length; i++) {
                    // The loop bound is length; this check ends the scan at the range limit
                    // instead.
                    if (i >= to) {
                        break;
                    }

                    char lowerCurrent = (char) TextUtils2.toLowerIfNeeded(chars[i], caseIgnore);
                    if (lowerCurrent == lowerNeedle) {
                        return i;
                    }
                }
            } else {
                for (int i = from; i < length; i++) {
                    if (i >= to) {
                        break;
                    }

                    if (chars[i] == needle) {
                        return i;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return -1;
    }

    public int indexOfString(
            int from,
            int len,
            String token,
            boolean ignoreCase
    ) {
        // len is the span count searchSequence uses: only start positions in [from, from+len) are
        // tried.
        char[] chars = stringToChars(token);
        return indexOfSequenceDefault(from, len, chars, ignoreCase);
    }

    public int indexOfSequence(
            int from,
            int to,
            char[] pattern,
            int len,
            boolean caseIgnore
    ) {
        // The to parameter is a span length, not an end index; searchSequence adds it to from.
        return searchSequence(from, to, pattern, len, caseIgnore);
    }

    public int indexOfSequenceDefault(
            int from,
            int to,
            char[] pattern,
            boolean ignoreCase
    ) {
        // -1 pattern length means the whole pattern is compared.
        return indexOfSequence(from, to, pattern, -1, ignoreCase);
    }

    public int indexOfStringFrom(
            int from,
            String token,
            boolean ignoreCase
    ) {
        // A null token gives -1 through searchSequence's null check.
        char[] chars = stringToChars(token);
        return indexOfCharsFrom(from, chars, ignoreCase);
    }

    public int indexOfCharsFrom(
            int from,
            char[] chars,
            boolean ignoreCase
    ) {
        // -1 span searches to the end of the text.
        return indexOfSequenceDefault(from, -1, chars, ignoreCase);
    }

    public TextBuffer insertString(
            int where,
            String token
    ) {
        // A null token becomes null, which insertChars ignores.
        return insertChars(where, stringToChars(token), -1);
    }

    public TextBuffer insertChars(
            int where,
            char[] data,
            int len
    ) {
        // Inserts the first len chars of data at where; out-of-range positions append at the end.
        if (data == null) {
            return this;
        }

        try {
            if (len < 0) {
                len = data.length;
            }

            if (len <= 0) {
                return this;
            }

            // Negative positions mean append, not counting back from the end.
            if (where < 0) {
                where = length;
            }

            if (where > length) {
                where = length;
            }

            if (len > data.length) {
                return this;
            }

            // A new array is always allocated, and growFor adds at least one blockSize over the
            // current capacity, so each insert grows capacity even when the text would fit.
            // Example: length 10, capacity 512, len 3 gives growFor(13) = 16896.
            int totalLength = length + len;
            int newCapacity = growFor(totalLength);
            char[] newChars = new char[newCapacity];

            System.arraycopy(chars, 0, newChars, 0, where);
            System.arraycopy(data, 0, newChars, where, len);

            // The tail after where moves right by len; inserting at the end leaves no tail to
            // move.
            if (length > where) {
                System.arraycopy(chars, where, newChars, where + len, length - where);
            }

            capacity = newCapacity;
            chars = newChars;
            length += len;
            empty = false;
        } catch (Exception ex) {
        }

        return this;
    }

    public TextBuffer insertChar(
            int where,
            char c
    ) {
        try {
            // Uses a fresh scratch buffer on each call; insertCharInto does the work.
            TextBuffer current = new TextBuffer();
            return insertCharInto(where, c, current);
        } catch (Exception ex) {
            return this;
        }
    }

    public TextBuffer insertCharInto(
            int where,
            char c,
            TextBuffer current
    ) {
        // Inserts c at where by snapshotting the text into current, then rebuilding this buffer as
        // prefix, c, suffix. Example: "abc", where 1, 'X': current holds "abc", the rebuild writes
        // "a", then 'X', then "bc" from current, giving "aXbc".
        if (current == null) {
            return this;
        }

        // char is unsigned, so this only rejects NUL.
        if (c <= 0) {
            return this;
        }

        try {
            if (where < 0) {
                where = length;
            }

            if (where > length) {
                where = length;
            }

            int left = where;

            // The snapshot is required because writing c at where would overwrite chars[where]
            // before the suffix is copied; whatever current held before is lost.
            current.setCharsLength(chars, size());

            clear();

            if (left > 0) {
                // setRange clears and refills this buffer's own array, so it is reallocated only
                // if too small.
                setRange(current.chars, 0, left);
                length = left;
            }

            append(c);

            // When where was the end the count is 0, and appendRange adds nothing.
            appendRange(current.chars, left, current.size() - left);
        } catch (Exception ex) {
        }

        return this;
    }

    public boolean deleteRange(int from, int to) {
        // Removes [from, to) by copying the text before from and from to onward into a new array.
        // Example: "abcdef", from 1, to 3: len is 2, and the new array gets "a" then "def", so
        // length is 4. Returns false for a negative from, to below from, or a span longer than the
        // text.
        if (from < 0 || to < from) {
            return false;
        }

        int len = to - from;

        if (size() < len) {
            return false;
        }

        // A span as long as the whole text just clears the buffer and keeps the old array.
        if (size() == len) {
            clear();
            return true;
        }

        try {
            // Leaves one blockSize of free room after the remaining text.
            int newSize = (size() - len) + blockSize;
            char[] newChars = chars;
            char[] newBuffer = new char[newSize];
            int j = 0;

            if (from > 0) {
                System.arraycopy(newChars, 0, newBuffer, 0, from);
                j = from;
            }

            if (to < size()) {
                System.arraycopy(newChars, to, newBuffer, j, size() - to);
            }

            length = size() - len;
            capacity = newSize;
            chars = newBuffer;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public int replaceChar(
            int from,
            char oldChar,
            char newChar,
            boolean ignoreCase,
            boolean skipMarkers
    ) {
        // skipMarkers picks the variant that steps over CharUtil marker spans; both replace one
        // occurrence and return the index just after it, or length when there is none.
        if (skipMarkers) {
            return replaceNextChar(from, oldChar, newChar, ignoreCase);
        }

        return replaceFirstChar(from, oldChar, newChar, ignoreCase);
    }

    public int replaceFirstChar(
            int from,
            char oldChar,
            char newChar,
            boolean ignoreCase
    ) {
        // Replaces the first oldChar at or after from in place. Example: "a\nb", from 0, '\n' to '
        // ' sets chars[1] to ' ' and returns 2.
        try {
            // A from at or past the end reports length, the same value as no match.
            if (from >= length) {
                return length;
            }

            if (ignoreCase) {
                char lowerOldChar = (char) TextUtils2.toLowerIfNeeded(oldChar, ignoreCase);
                for (int i = from; i < length; i++) {
                    char current = (char) TextUtils2.toLowerIfNeeded(chars[i], ignoreCase);
                    if (current == lowerOldChar) {
                        chars[i] = newChar;
                        return i + 1;
                    }
                }
            } else {
                for (int i = from; i < length; i++) {
                    if (chars[i] == oldChar) {
                        chars[i] = newChar;
                        return i + 1;
                    }
                }
            }

            // A miss returns length, the same value a match in the last slot returns, so the
            // result only tells where the next search should start.
            return length;
        } catch (Exception ex) {
            return length;
        }
    }

    public int replaceNextChar(
            int from,
            char oldChar,
            char newChar,
            boolean ignoreCase
    ) {
        // Same search as replaceFirstChar, but each span CharUtil.isMarkerStart recognises is
        // jumped over whole, so characters inside it are never replaced.
        try {
            if (from >= length) {
                return length;
            }

            if (ignoreCase) {
                char lowerOldChar = (char) TextUtils2.toLowerIfNeeded(oldChar, ignoreCase);
                int i = from;
                while (i < length) {
                    if (CharUtil.isMarkerStart(chars, i, size())) {
                        // The jump may land past length; the while condition then ends the scan.
                        i = i + CharUtil.LENGTH;
                        continue;
                    }

                    char current = (char) TextUtils2.toLowerIfNeeded(chars[i], ignoreCase);
                    if (current == lowerOldChar) {
                        chars[i] = newChar;
                        return i + 1;
                    }

                    i++;
                }
            } else {
                int i = from;
                while (i < length) {
                    if (CharUtil.isMarkerStart(chars, i, size())) {
                        i = i + CharUtil.LENGTH;
                        continue;
                    }

                    if (chars[i] == oldChar) {
                        chars[i] = newChar;
                        return i + 1;
                    }

                    i++;
                }
            }

            return length;
        } catch (Exception ex) {
            return length;
        }
    }

    public int replaceChars(
            int from,
            char[] oldChars,
            int oldLength,
            char[] newChars,
            int newLength,
            boolean caseIgnore,
            boolean strictMarkup
    ) {
        // Replaces the first occurrence of oldChars[0, oldLength) at or after from with
        // newChars[0, newLength) and returns its index, or -1. Example: "foo bar", old "bar", new
        // "baz": found is 4, and the rebuild is "foo " + "baz" with no tail, giving "foo baz" and
        // returning 4.
        if (oldChars == null) {
            return -1;
        }

        if (oldLength < 0) {
            oldLength = oldChars.length;
        }

        if (newLength < 0) {
            // A null, empty or NUL-led newChars counts as an empty replacement, so the match is
            // deleted.
            newLength = (newChars == null || newChars.length <= 0 || newChars[0] == '\0') ? 0 : newChars.length;
        }

        // -1 as the span searches to the end of the text.
        int found = indexOfSequence(from, -1, oldChars, oldLength, caseIgnore);

        if (found < 0) {
            return -1;
        }

        try {
            int left = found;

            int totalLength = length + newLength;

            int newCapacity;

            if (totalLength > capacity) {
                newCapacity = growFor(totalLength);
            } else {
                newCapacity = capacity;
            }

            // The scratch buffer's constructor goes through reserve, which raises this size to at
            // least blockSize.
            TextBuffer current = new TextBuffer(newCapacity);

            if (left > 0) {
                current.appendRange(chars, 0, left);
            }

            if (newLength > 0 && newChars != null) {
                current.appendRange(newChars, 0, newLength);
            }

            int afterFound = found + oldChars.length;

            if (afterFound <= length) {
                // rest counts the chars after the match; when the match ends at length it is 0 and
                // appendRange adds nothing.
                int rest = length - (found + oldLength);
                current.appendRange(chars, found + oldLength, rest);
            }

            // setChars copies the result back into this buffer's own array instead of adopting
            // current's.
            setChars(current.toCharArray());
        } catch (Exception ex) {
        }

        return found;
    }

    public TextBuffer removeChar(
            int from,
            char needle,
            boolean caseIgnore
    ) {
        try {
            // Deletes every needle at or after from in place, shifting the kept chars left.
            // Example: "a\rb\r" with '\r' keeps "ab", sets length to 2 and writes 0 at index 2.
            // The needle is folded once, each text char the same way.
            needle = (char) TextUtils2.toLowerIfNeeded(needle, caseIgnore);
            int readIndex = from;
            int writeIndex = from;

            while (readIndex < length) {
                char current = (char) TextUtils2.toLowerIfNeeded(chars[readIndex], caseIgnore);

                if (current != needle) {
                    chars[writeIndex] = chars[readIndex];
                    writeIndex++;
                }

                readIndex++;
            }

            // The NUL written after the new end only tidies the array; length alone bounds the
            // text.
            if (writeIndex < length) {
                chars[writeIndex] = 0;
            }

            length = writeIndex;
        } catch (Exception ex) {
        }

        return this;
    }

    public int searchSequence(
            int from,
            int to,
            char[] pattern,
            int len,
            boolean caseIgnore
    ) {
        // Returns the first index in [from, from+to) where the first len chars of pattern match,
        // or -1. Here to is a span length: -1 means to the end, and a span past the text is cut to
        // length - from. Only the start position is bounded by the span; compareCharsAt checks the
        // match against the whole text.
        if (pattern == null) {
            return -1;
        }

        try {
            // A len of 0 or below means the whole pattern; an empty pattern still gives 0 and is
            // rejected below.
            if (len <= 0) {
                len = pattern.length;
            }

            if (from < 0) {
                return -1;
            }

            if (from >= length) {
                return -1;
            }

            if (to < 0) {
                to = length;
            }

            // Example: length 20, from 5, to -1 first becomes 20, then 5 + 20 >= 20 cuts it to 15,
            // so starts 5 to 19 are tried.
            if (from + to >= length) {
                to = length - from;
            }

            if (to <= 0) {
                return -1;
            }

            // A pattern longer than the span cannot start inside it, so it is rejected before
            // scanning.
            if (len > to) {
                return -1;
            }

            if (len > length) {
                return -1;
            }

            if (from + len > length) {
                return -1;
            }

            int end = from + to;
            int start = from;

            if (len <= 0) {
                return -1;
            }

            // Testing the first char first skips the full compare at most positions.
            int firstPatternChar = TextUtils2.toLowerIfNeeded(pattern[0], caseIgnore);

            for (int i = start; i < length; i++) {
                if (i >= end) {
                    return -1;
                }

                int firstTextChar = TextUtils2.toLowerIfNeeded(chars[i], caseIgnore);
                int diff = firstTextChar - firstPatternChar;

                // A one-char pattern is settled by the first-char test alone.
                if (len == 1 && diff == 0) {
                    return i;
                }

                if (diff == 0) {
                    // A result of 0 means a match, as every caller in this class reads it.
                    int compare = compareCharsAt(
                            i,
                            pattern,
                            len,
                            caseIgnore
                    );

                    if (compare == 0) {
                        return i;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return -1;
    }

    public int replaceRange(
            int from,
            int to,
            String data
    ) {
        // Replaces chars [from, to) with data and returns from, or -1 for a negative from or to
        // below from. Example: "hello world", from 0, to 5, "HEY" builds "HEY" + " world". A null
        // or empty data deletes the range.
        if (from < 0 || to < from) {
            return -1;
        }

        try {
            int dataLength;

            if (data != null && !data.isEmpty()) {
                dataLength = data.length();
            } else {
                dataLength = 0;
            }

            int newCapacity;

            if (length + dataLength > capacity) {
                newCapacity = growFor(length + dataLength);
            } else {
                newCapacity = capacity;
            }

            // Building into a fresh buffer keeps the prefix and suffix readable from the unchanged
            // array.
            TextBuffer current = new TextBuffer(newCapacity);

            if (from > 0) {
                current.appendRange(chars, 0, from);
            }

            if (dataLength > 0 && data != null) {
                current.appendString(data);
            }

            // A to at or past length drops the whole tail.
            if (to >= 0 && to < length) {
                current.appendRange(chars, to, length - to);
            }

            // copyStateFrom adopts current's array directly rather than copying it; current is not
            // used afterwards.
            copyStateFrom(current);
        } catch (Exception ex) {
        }

        return from;
    }

    public int replaceAllChars(
            int from,
            char oldChar,
            char newChar,
            boolean ignoreCase,
            boolean nextMatch
    ) {
        // Calls replaceChar repeatedly, each time from the index it returned, and returns the
        // number of calls. Example: "a\nb\nc" with '\n' to ' ' calls at 0, 2 and 4; the last finds
        // nothing and returns 5, so the loop stops with count 3 after two chars were replaced.
        int index = from;
        int count = 0;

        while (index < length) {
            int nextMatchIndex = replaceChar(index, oldChar, newChar, ignoreCase, nextMatch);
            if (nextMatchIndex >= 0) {
                index = nextMatchIndex;
            } else {
                index++;
            }

            count++;
        }

        return count;
    }

    public int replaceAllSequences(
            int from,
            char[] oldChars,
            int oldLength,
            char[] newChars,
            int newLength,
            boolean caseIgnore,
            boolean strictMarkup
    ) {
        // Rebuilds the text left to right, keeping chars before from and replacing each
        // non-overlapping match of oldChars[0, oldLength) with newChars[0, newLength); returns the
        // number of replacements or -1. Example: "a   b" with three spaces, old "  ", new " ": the
        // match at 1 jumps to 3, where " b" does not match, giving "a  b" and 1.
        if (oldChars == null) {
            return -1;
        }

        if (from < 0) {
            return -1;
        }

        if (from >= length) {
            return -1;
        }

        if (oldLength <= 0) {
            return -1;
        }

        int replacements = 0;

        int i = 0;
        // The scratch buffer asks for one blockSize more than the current array, which reserve
        // rounds to a multiple of 64.
        TextBuffer current = new TextBuffer(capacity + blockSize);
        current.clear();

        while (i < size()) {
            if (i < from) {
                current.append(chars[i]);
                i++;
                continue;
            }

            if (compareCharsAt(i, oldChars, oldLength, caseIgnore) == 0) {
                // A newLength of 0 deletes each match.
                if (newLength > 0) {
                    current.appendChars(newChars, newLength);
                }

                // Skipping past the match keeps matches from overlapping and keeps inserted text
                // from being scanned again.
                i += oldLength;
                replacements++;
            } else {
                current.append(chars[i]);
                i++;
            }

            if (i >= size()) {
                break;
            }
        }

        // setRange copies the result back into this buffer's array, growing it if needed.
        setRange(current.chars, 0, current.size());

        return replacements;
    }

    public int compareCharsAt(
            int from,
            char[] pattern,
            int len,
            boolean caseIgnore
    ) {
        // Compares the first len chars of pattern with the text at from, bounded by size(); 0
        // means equal, and how a negative len is read is up to TextUtils2.compareCharsFull.
        return compareAt(
                chars,
                from,
                size(),
                pattern,
                len,
                caseIgnore
        );
    }

    public int compareFrom(
            int from,
            char[] pattern,
            int len,
            boolean caseIgnore
    ) {
        int result = compareAt(
                chars,
                from,
                size(),
                pattern,
                len,
                caseIgnore
        );
        // On a match returns size() - len, for example 10 - 3 = 7 on a 10-char text; otherwise the
        // nonzero compare result is passed through.
        return result == 0 ? size() - len : result;
    }

    public int compareStringAt(
            int from,
            String token,
            int len,
            boolean ignoreCase
    ) {
        // The token is converted with stringToChars, so a null token reaches the comparison as
        // null.
        char[] chars = stringToChars(token);
        return compareCharsAt(from, chars, len, ignoreCase);
    }

    public int replaceAllStrings(
            int from,
            String oldToken,
            String newToken,
            boolean caseIgnore,
            boolean strictMarkup
    ) {
        // Both tokens go through stringToChars; a null newToken becomes null and means each match
        // is deleted.
        return replaceAllSequencesChecked(from, stringToChars(oldToken), stringToChars(newToken), caseIgnore, strictMarkup);
    }

    public int replaceAllSequencesChecked(
            int from,
            char[] oldChars,
            char[] newChars,
            boolean caseIgnore,
            boolean strictMarkup
    ) {
        // Checks the arguments and takes both lengths from the arrays; a null newChars gives
        // length 0, so matches are deleted.
        if (oldChars == null) {
            return -1;
        }

        if (from < 0) {
            return -1;
        }

        if (from >= length) {
            return -1;
        }

        if (oldChars.length <= 0) {
            return -1;
        }

        return replaceAllSequences(from, oldChars, oldChars.length, newChars, newChars != null ? newChars.length : 0, caseIgnore, strictMarkup);
    }

    public int replaceAllBetweenStrings(
            int from,
            String startMarker,
            String endMarker,
            String newToken,
            boolean caseIgnore
    ) {
        // All three strings go through stringToChars; a null marker makes the call return -1.
        char[] start = stringToChars(startMarker);
        char[] end = stringToChars(endMarker);
        char[] replacement = stringToChars(newToken);
        return replaceAllBetweenChars(from, start, end, replacement, caseIgnore);
    }

    public int replaceAllBetweenChars(
            int from,
            char[] startMarker,
            char[] endMarker,
            char[] replacement,
            boolean caseIgnore
    ) {
        // Repeatedly finds a start-to-end span from from, then replaces every later copy of that
        // exact span text, markers included, with replacement. Returns -1 only for the argument
        // checks, otherwise 0, whether or not anything changed. Example: "x[a]y[b]" with "[", "]"
        // and "?": pass one gives "x?y[b]" and moves from to 2, pass two gives "x?y?", and from 4
        // equals length, ending the loop.
        if (startMarker == null || endMarker == null) {
            return -1;
        }

        if (from < 0 || from >= length) {
            return -1;
        }

        if (startMarker.length <= 0) {
            return -1;
        }

        if (endMarker.length <= 0) {
            return -1;
        }

        int replacementLen = 0;

        if (replacement != null && replacement.length > 0) {
            replacementLen = replacement.length;
        }

        // Holds each extracted span and is reused across passes.
        TextBuffer pair = new TextBuffer();

        do {
            int start = indexOfCharsFrom(from, startMarker, caseIgnore);

            if (start < 0) {
                return 0;
            }

            int extracted = extractBetweenChars(
                    pair,
                    start,
                    startMarker,
                    endMarker,
                    caseIgnore
            );

            if (extracted < 0) {
                return 0;
            }

            // The span text itself is the pattern, so identical spans further on are replaced in
            // the same pass.
            int replaced = replaceAllSequences(
                    start,
                    pair.chars,
                    pair.size(),
                    replacement,
                    replacementLen,
                    caseIgnore,
                    false
            );

            if (replaced <= 0) {
                return 0;
            }

            // Restarting just past the inserted replacement keeps a replacement that contains the
            // start marker from being matched again.
            from = start + replacementLen;
        } while (from < length);

        return 0;
    }

    public int replaceBetweenStrings(
            int from,
            String startMarker,
            String endMarker,
            String newToken,
            boolean caseIgnore
    ) {
        char[] start = stringToChars(startMarker);
        char[] end = stringToChars(endMarker);
        char[] replacement = stringToChars(newToken);
        // A null newToken becomes null and makes replaceBetweenChars return -1.
        return replaceBetweenChars(from, start, end, replacement, caseIgnore);
    }

    public int replaceBetweenChars(
            int from,
            char[] startMarker,
            char[] endMarker,
            char[] replacement,
            boolean caseIgnore
    ) {
        // Unlike the replace-all variant, a null replacement is rejected instead of meaning
        // deletion; only the first span at or after from is replaced, and its index is returned.
        if (startMarker == null || endMarker == null || replacement == null) {
            return -1;
        }

        if (from < 0) {
            return -1;
        }

        try {
            if (from >= length) {
                return -1;
            }

            if (startMarker.length <= 0) {
                return -1;
            }

            if (endMarker.length <= 0) {
                return -1;
            }

            int startIndex = indexOfCharsFrom(from, startMarker, caseIgnore);

            if (startIndex < 0) {
                return -1;
            }

            int contentStart = startIndex + startMarker.length;
            int endIndex = indexOfCharsFrom(contentStart, endMarker, caseIgnore);

            if (endIndex < 0) {
                return -1;
            }

            int replaceEnd = endIndex + endMarker.length;
            int replaceLen = replaceEnd - startIndex;

            if (replaceLen <= 0) {
                return -1;
            }

            // replaceChars searches again from from; because the span begins with the start marker
            // and startIndex is the first marker at or after from, that search lands on this same
            // span.
            char[] oldChars = new char[replaceLen];
            System.arraycopy(chars, startIndex, oldChars, 0, replaceLen);

            return replaceChars(
                    from,
                    oldChars,
                    replaceLen,
                    replacement,
                    replacement.length,
                    caseIgnore,
                    false
            );
        } catch (Exception ex) {
            return -1;
        }
    }

    public int compareCharsAt(
            int from,
            char[] needle,
            boolean caseIgnore
    ) {
        // -1 leaves the compare length to TextUtils2.compareCharsFull.
        return compareCharsAt(from, needle, -1, caseIgnore);
    }

    public int compareStringAt(
            int from,
            String token,
            boolean caseIgnore
    ) {
        // A null token reaches the comparison as null.
        char[] needle = stringToChars(token);
        return compareCharsAt(from, needle, caseIgnore);
    }

    public TextBuffer assignFrom(TextBuffer src) {
        // Copies src's text into this buffer's own array, unlike copyStateFrom, which shares src's
        // array.
        clear();
        return setCharsLength(src.chars, src.length);
    }

    public int getLength() {
        return length;
    }

    public int size() {
        return this.length;
    }

    /**
     * Reads length, not the empty flag.
     */
    public boolean isZeroLength() {
        return size() <= 0;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        // Zero or below falls back to 16384.
        if (blockSize <= 0) {
            this.blockSize = 16384;
        } else {
            this.blockSize = blockSize;
        }
    }

    public void clear() {
        // The array and its old chars are kept; only length and empty change, so capacity never
        // drops here.
        this.length = 0;
        this.empty = true;
    }

    /** Gives back the memory of a large text: the buffer is empty and small again. */
    public void release() {
        // The old array is no longer referenced by this buffer, though a buffer that shared it
        // through copyStateFrom or copyStateTo keeps it.
        this.chars = new char[initialCapacity];
        this.capacity = initialCapacity;
        clear();
    }

    public TextBuffer appendBuffer(TextBuffer other) {
        // Copies only other's in-use chars; other is not changed.
        return other == null ? this : appendRange(other.chars, 0, other.size());
    }

    private static boolean isBlankAt(char c) {
        // A fixed set: space, tab, CR, LF and the ideographic space U+3000; the trims further down
        // use TextUtils2.isSpaceOrTab instead.
        return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\u3000';
    }

    /** The first character in [from, to] that is not a blank (nor, with tags, inside a marker); -1 when none. */
    public int findContentStart(int from, int to, boolean tags) {
        // to is inclusive and clamped to the last index, so a to past the end is allowed.
        int end = Math.min(to, length - 1);
        for (int i = Math.max(0, from); i <= end; i++) {
            if (tags && app.html.CharUtil.isMarkerStart(chars, i, length)) {
                // Adding LENGTH - 1 here plus the loop's i++ moves i exactly past the marker.
                i += app.html.CharUtil.LENGTH - 1;
                continue;
            }
            if (!isBlankAt(chars[i])) return i;
        }
        return -1;
    }

    /** Where aligned text starts in [from, to): the first content character; -1 when none. */
    public int findAlignStart(int from, int to, boolean keepBlanks, boolean tags) {
        // With keepBlanks the range start is used as it is, if the range is not empty.
        if (keepBlanks) return from < to ? from : -1;
        // findContentStart takes an inclusive end, hence to - 1.
        return findContentStart(from, to - 1, tags);
    }

    /** How many characters from start up to to are aligned: trailing blanks are left out; -1 when start is not inside. */
    public int countAlignLength(int start, int to, boolean keepBlanks, boolean tags) {
        // Example: "ab  " with start 0 and to 4 gives end 4; the two trailing blanks are dropped
        // and 2 is returned.
        int end = Math.min(to, length);
        if (start < 0 || start >= end) return -1;
        if (!keepBlanks) {
            while (end > start && isBlankAt(chars[end - 1])) end--;
        }
        return end - start;
    }

    /** How many records a reader of this buffer stepped over (a marker counts once). */
    public int steps;

    /**
     * Adds one to steps and returns this so calls can chain.
     */
    public TextBuffer advance() {
        steps++;
        return this;
    }

    public char[] toCharArray() {
        try {
            // A new array exactly length chars long, so later edits to the buffer do not show in
            // it.
            return Arrays.copyOf(chars, length);
        } catch (Exception ex) {
            return null;
        }
    }

    public String asString() {
        // A buffer whose chars[0] is NUL reads as "" through charsToString, whatever its length.
        return sliceToString(chars, size(), size());
    }

    @Override
    public String toString() {
        return asString();
    }

    public String substring(int from, int len) {
        // len -1 takes the rest of the text: on 10 chars, substring(3, -1) gives the 7 chars from
        // index 3. A negative from is read as 0.
        return charsToString(
                null,
                chars,
                size(),
                from,
                len,
                false
        );
    }

    public int replaceSequenceString(
            int from,
            String oldToken,
            String newToken,
            boolean ignoreCase,
            boolean nextLine
    ) {
        // Replaces only the first match of oldToken at or after from, through replaceChars, and
        // returns its index or -1.
        return replaceSequenceAll(from, stringToChars(oldToken), stringToChars(newToken), ignoreCase, nextLine);
    }

    public int replaceSequenceAll(
            int from,
            char[] oldChars,
            char[] newChars,
            boolean ignoreCase,
            boolean nextLine
    ) {
        // -1 lengths make replaceChars use both arrays whole.
        return replaceChars(from, oldChars, -1, newChars, -1, ignoreCase, nextLine);
    }

    public int lastIndexOfChar(int from, char needle, boolean ignoreCase) {
        // Scans from from down to 0; a from at or past size() ends at once with -1 instead of
        // starting at the last char.
        try {
            if (ignoreCase) {
                char lowerNeedle = (char) TextUtils2.toLowerIfNeeded(needle, ignoreCase);

                for (int i = from; i >= 0; i--) {
                    if (i >= size()) {
                        break;
                    }

                    int currentChar = TextUtils2.toLowerIfNeeded(chars[i], ignoreCase);
                    if (currentChar == lowerNeedle) {
                        return i;
                    }
                }
            } else {
                for (int i = from; i >= 0; i--) {
                    if (i >= size()) {
                        break;
                    }

                    if (chars[i] == needle) {
                        return i;
                    }
                }
            }
        } catch (Exception ex) {
        }

        return -1;
    }

    public TextBuffer copyStateFrom(TextBuffer data) {
        // Shares data's array instead of copying it, so both buffers see each other's in-place
        // writes until one of them swaps its array.
        this.capacity = data.capacity;
        this.length = data.length;
        this.chars = data.chars;
        this.empty = data.empty;
        return this;
    }

    public TextBuffer copyStateTo(TextBuffer data) {
        // Hands this buffer's array to data without copying, so the two then share storage.
        data.capacity = this.capacity;
        data.length = this.length;
        data.chars = this.chars;
        data.empty = this.empty;
        return data;
    }

    public TextBuffer removeSpecialSegments() {
        // Drops every span CharUtil.isMarkerStart finds, trims outer white space with normalize,
        // and copies the result back through assignFrom.
        if (size() <= 0) {
            return this;
        }

        try {
            // TextBuffer(size()) reserves at least blockSize chars and starts empty.
            TextBuffer out = new TextBuffer(size());

            int i = 0;
            while (i < length) {
                if (CharUtil.isMarkerStart(chars, i, size())) {
                    i = i + CharUtil.LENGTH;
                    continue;
                }

                out.append(chars[i]);
                i++;
            }

            out.normalize();
            assignFrom(out);
        } catch (Exception ex) {
        }

        return this;
    }

    public TextBuffer normalizeMarkup(boolean archiveMode) {
        if (size() <= 0) {
            return this;
        }

        try {
            TextBuffer out = new TextBuffer(size());

            int i = 0;
            while (i < length) {
                CharUtil markup = CharUtil.typeOf(chars, i, size());

                if (markup != CharUtil.NONE) {
                    if (archiveMode && markup == CharUtil.IMG) {
                        out.appendRange(chars, i, CharUtil.LENGTH);
                    }

                    i = i + CharUtil.LENGTH;
                    continue;
                }

                out.append(chars[i]);
                i++;
            }

            if (archiveMode) {
                out.trimLeadingWhitespace();
                out.trimTrailingBreaks();
            } else {
                out.normalize();
            }

            assignFrom(out);
        } catch (Exception ex) {
        }

        return this;
    }

    public static char[] stringToChars(String data) {
        // Encodes with String.getBytes, which uses the platform default charset, then turns the
        // bytes into chars through bytesToChars. An empty string gives an empty array, where
        // bytesToChars would give null. setString and appendString use String.toCharArray instead.
        if (data == null) {
            return null;
        }

        try {
            if (data.isEmpty()) {
                return new char[0];
            }

            byte[] bytes = data.getBytes();
            return bytesToChars(bytes, -1);
        } catch (Exception ex) {
            return null;
        }
    }

    // Decodes the bytes and joins each little-endian byte pair into one char.
    public static char[] bytesToChars(
            byte[] data,
            int len
    ) {
        // Returns null for null input, for a length of 0 or below after the -1 default, and for
        // any failed conversion.
        if (data == null) {
            return null;
        }

        try {
            if (len < 0) {
                len = data.length;
            }

            if (len <= 0) {
                return null;
            }

            // A single byte is not decoded; it becomes the char with the same unsigned value.
            if (len <= 1) {
                char[] out = new char[1];
                out[0] = (char) (data[0] & 0xff);
                return out;
            }

            byte[] utf16 = TextDecoder.decodeUtf16(null, data, len);

            // A null result from TextDecoder.decodeUtf16 is passed on as null.
            if (utf16 == null) {
                return null;
            }

            // Integer division drops an odd trailing byte.
            int outLength = utf16.length / 2;
            if (outLength <= 0) {
                return null;
            }

            char[] out = new char[outLength];

            for (int i = 0; i < out.length; i++) {
                int src = i * 2;
                // Example: bytes 0x41 and 0x00 give 0x41 + 0x00 * 256 = 65, the char 'A'.
                int value = (utf16[src] & 0xff) + ((utf16[src + 1] & 0xff) * 256);
                out[i] = (char) value;
            }

            return out;
        } catch (Exception ex) {
            return null;
        }
    }

    public static String extractClean(
            TextBuffer data,
            int from,
            int len
    ) {
        // Returns a cleaned copy of data[from, from+len) as one line without changing data: CRs
        // removed, LFs turned into spaces, double spaces collapsed, markers dropped and outer
        // white space trimmed; any failure gives "".
        if (data == null || data.size() <= 0) {
            return "";
        }

        try {
            TextBuffer out = new TextBuffer();

            // A len running past the end is cut to the rest of the text.
            if (data.size() < from + len) {
                len = data.size() - from;
            }

            if (len <= 0) {
                return "";
            }

            out.setRange(data.chars, from, len);
            out.removeChar(0, '\r', false);
            out.replaceAllChars(0, '\n', ' ', false, false);
            // One pass turns each pair of spaces into one and leaves an odd space behind, so runs
            // shrink roughly by half; two passes bring runs of up to four spaces down to one.
            out.replaceAllStrings(0, "  ", " ", false, false);
            out.replaceAllStrings(0, "  ", " ", false, false);
            out.removeSpecialSegments();
            return out.asString();
        } catch (Exception ex) {
            return "";
        }
    }

    public static String extractFormatted(
            boolean archiveMode,
            TextBuffer data,
            int from,
            int len
    ) {
        // Same cleanup as extractClean, but normalizeMarkup handles the markers, so archiveMode
        // can keep IMG spans and picks the trim.
        if (data == null || data.size() <= 0) {
            return "";
        }

        try {
            TextBuffer out = new TextBuffer();

            if (data.size() < from + len) {
                len = data.size() - from;
            }

            if (len <= 0) {
                return "";
            }

            out.setRange(data.chars, from, len);
            out.removeChar(0, '\r', false);
            out.replaceAllChars(0, '\n', ' ', false, false);
            out.replaceAllStrings(0, "  ", " ", false, false);
            out.replaceAllStrings(0, "  ", " ", false, false);
            out.normalizeMarkup(archiveMode);
            return out.asString();
        } catch (Exception ex) {
            return "";
        }
    }

    public TextBuffer normalize() {
        trimLeadingWhitespace();
        trimTrailing();
        return this;
    }

    public TextBuffer trimLeadingWhitespace() {
        int head = 0;

        try {
            // Counts the leading blanks by TextUtils2.isSpaceOrTab plus CR and LF.
            while (head < length &&
                    (TextUtils2.isSpaceOrTab(chars[head])
                            || chars[head] == '\r'
                            || chars[head] == '\n')) {
                head++;
            }

            if (head > 0) {
                int newLen = length - head;

                if (newLen <= 0) {
                    // All blank: reserve clears the buffer and may allocate a blockSize array if
                    // the current one is smaller.
                    reserve(0);
                    return this;
                }

                // The kept text goes to a temporary array and back through setChars, which writes
                // it from index 0 of this buffer's array.
                char[] next = new char[newLen];
                System.arraycopy(chars, head, next, 0, newLen);
                setChars(next);
            }
        } catch (Exception ex) {
        }

        return this;
    }

    public TextBuffer trimTrailingBreaks() {
        try {
            // Cuts trailing space, tab, CR and LF by lowering length. Example: "ab \n" ends the
            // loop with end 2, so chars[2] is set to 0 and length becomes 2.
            int end = length;
            int splitPos = -1;
            int i = length - 1;

            while (i >= 0) {
                char current = chars[i];

                if (TextUtils2.isSpaceOrTab(current) || current == '\r' || current == '\n') {
                    end--;
                    splitPos = i;
                    i--;
                } else {
                    break;
                }
            }

            // No trailing blank: the text is left alone.
            if (splitPos < 0) {
                return this;
            }

            // All blank: the buffer is emptied through reserve(0).
            if (end <= 0 || splitPos == 0) {
                reserve(0);
                return this;
            }

            chars[end] = 0;
            length = end;
        } catch (Exception ex) {
        }

        return this;
    }

    public TextBuffer trimTrailing() {
        try {
            int end = length;
            int splitPos = -1;
            int i = length - 1;

            while (i >= 0) {
                char current = chars[i];

                if (TextUtils2.isSpaceOrTab(current) || current == '\r' || current == '\n' || current == '\u00FF') {
                    end--;
                    splitPos = i;
                    i--;
                } else {
                    break;
                }
            }

            if (splitPos < 0) {
                return this;
            }

            if (end <= 0 || splitPos == 0) {
                reserve(0);
                return this;
            }

            chars[end] = 0;
            length = end;
        } catch (Exception ex) {
        }

        return this;
    }

    public int measureForward(int from, int to, boolean archiveMode) {
        // Markers are considered only when archiveMode is set, since rawMode is off.
        return measureForwardFlagged(from, to, archiveMode, false);
    }

    public int measureForwardFlagged(
            int from,
            int to,
            boolean archiveMode,
            boolean rawMode
    ) {
        try {
            // Walks from from toward to over leading white space and returns the first position
            // not skipped, or -1 for bad bounds; to must be an index below length. Example: " x "
            // from 0 to 2 counts one space and stops at 'x', returning 1.
            if (to < 0 || to >= length || from < 0 || from > to) {
                return -1;
            }

            int out = from;
            int i = from;

            // The scan stops before to, so a white-space run reaching to caps the result at to.
            while (i < to) {
                if (i >= length) {
                    break;
                }

                if ((rawMode || archiveMode) && CharUtil.isMarkerStart(chars, i, length)) {
                    CharUtil markup = CharUtil.typeOf(chars, i);

                    // Each skipped span adds LENGTH to the result, except IMG and LINE spans in
                    // archiveMode without rawMode, which add nothing, so the result can trail the
                    // scan index.
                    if (rawMode || (markup != CharUtil.IMG && markup != CharUtil.LINE)) {
                        out = out + CharUtil.LENGTH;
                    }

                    i = i + CharUtil.LENGTH;
                    continue;
                }

                if (!TextUtils2.isSpaceOrTab(chars[i])
                        && chars[i] != '\r'
                        && chars[i] != '\n') {
                    break;
                }

                out++;
                i++;
            }

            return out;
        } catch (Exception ex) {
        }

        return -1;
    }

    public int measureBackward(
            int from,
            int to,
            boolean archiveMode,
            boolean rawMode
    ) {
        try {
            // Counts the chars of [from, to] left after stripping trailing white space and, in
            // archive or raw mode, trailing marker spans; -1 for bad bounds. Unlike
            // measureForward, to may equal length and is clamped to the last index.
            if (to < 0 || to > length || from < 0 || from > to) {
                return -1;
            }

            if (to >= length) {
                to = length - 1;
            }

            // Example: "ab  " with from 0 and to 4 clamps to to 3, starts at 4, drops two spaces
            // and returns 2.
            int stored = to - from + 1;

            if (stored < 0) {
                return -1;
            }

            int i = to;

            while (i >= from) {
                // CharUtil.isMarkerEnd treats i as the last char of a span, so the scan jumps back
                // by LENGTH; an IMG span in archiveMode without rawMode is passed but stays in the
                // count.
                if ((archiveMode || rawMode) && CharUtil.isMarkerEnd(chars, i)) {
                    CharUtil markup = CharUtil.typeEndingAt(chars, i);

                    if (rawMode || markup != CharUtil.IMG) {
                        stored = stored - CharUtil.LENGTH;
                    }

                    i = i - CharUtil.LENGTH;
                    continue;
                }

                if (TextUtils2.isSpaceOrTab(chars[i])
                        || chars[i] == '\r'
                        || chars[i] == '\n') {
                    i--;
                    stored--;
                    continue;
                } else {
                    break;
                }
            }

            return stored;
        } catch (Exception ex) {
        }

        return -1;
    }

    public int measureBackwardSkipping(
            int from,
            int to,
            boolean archiveMode,
            boolean rawMode
    ) {
        try {
            // Returns the index of the last char in [from, to] that is neither trailing white
            // space nor a counted marker span, or -1 for bad bounds. Example: "ab  " with to 3
            // steps back over two spaces and returns 1, the 'b'.
            if (to < 0 || to > length || from < 0 || from > to) {
                return -1;
            }

            if (to >= length) {
                to = length - 1;
            }

            int out = to;
            int i = to;

            while (i >= from) {
                if (i < 0) {
                    break;
                }

                if (archiveMode || rawMode) {
                    if (CharUtil.isMarkerEnd(chars, i)) {
                        CharUtil markup = CharUtil.typeEndingAt(chars, i);

                        // In archiveMode without rawMode an IMG span ends the walk at once with
                        // the current index, and a LINE span is passed without moving the result.
                        if (!rawMode && (markup == CharUtil.IMG || markup == CharUtil.LINE)) {
                            if (markup == CharUtil.IMG) {
                                return out;
                            }

                            i = i - CharUtil.LENGTH;
                            continue;
                        }

                        // Other marker kinds move the result back by the span length along with
                        // the scan.
                        out = out - CharUtil.LENGTH;
                        i = i - CharUtil.LENGTH;
                        continue;
                    }
                }

                if (TextUtils2.isSpaceOrTab(chars[i])
                        || chars[i] == '\r'
                        || chars[i] == '\n') {
                    i--;
                    out--;
                    continue;
                } else {
                    break;
                }
            }

            return out;
        } catch (Exception ex) {
        }

        return -1;
    }

    public TextBuffer truncate(int len) {
        // Shortens the text to len chars and writes NUL at the new end; a len at or past length
        // changes nothing.
        try {
            if (length <= 0) {
                return this;
            }

            if (capacity <= 0) {
                return this;
            }

            if (len >= length) {
                return this;
            }

            chars[len] = 0;
            length = len;
        } catch (Exception ex) {
        }

        return this;
    }

    public TextBuffer wrap(char[] data) {
        // Adopts data as the backing array without copying, with capacity equal to its length, so
        // the first append reallocates and in-place edits until then write into the caller's
        // array. A null data empties the buffer and keeps the old array.
        if (data == null) {
            clear();
            return this;
        }

        this.length = data.length;
        this.capacity = this.length;
        this.chars = data;
        this.empty = this.length <= 0;
        return this;
    }

    private int growFor(int requiredLength) {
        // Normalises blockSize first, so a zero or negative value set directly on the field still
        // gives a positive step.
        setBlockSize(blockSize);
        return computeNewCapacity(requiredLength, blockSize, capacity);
    }

    public static int computeNewCapacity(
            int requiredLen,
            int blockSize,
            int oldCapacity
    ) {
        // Rounds requiredLen + blockSize down to a multiple of blockSize, which always stays above
        // requiredLen, then raises it to at least oldCapacity + blockSize. Example: required 600,
        // block 16384, old 512: 16984 rounds to 16384, below 16896, so 16896 is returned; the
        // result need not be a multiple of blockSize.
        if (blockSize <= 0) {
            blockSize = 16384;
        }

        int newLen = requiredLen + blockSize;
        newLen = (newLen / blockSize) * blockSize;

        if (newLen < oldCapacity + blockSize) {
            newLen = oldCapacity + blockSize;
        }

        return newLen;
    }

    public TextBuffer reserve(int len) {
        // Empties the buffer and makes sure the array holds at least max(blockSize, len) rounded
        // up to a multiple of 64; an array already large enough is kept, and the text is dropped
        // either way. Example: len 20000, blockSize 16384: 20000 + 63 = 20063, divided by 64 gives
        // 313, times 64 is 20032.
        try {
            clear();
            int newCapacity = Math.max(blockSize, len);
            newCapacity += 63;
            newCapacity = (newCapacity / 64) * 64;

            if (capacity < newCapacity) {
                chars = null;
                chars = new char[newCapacity];
                capacity = newCapacity;
                this.length = 0;
            }
        } catch (Exception ex) {
        }

        return this;
    }

    public static int indexOf(
            TextBuffer data,
            int from,
            char[] pattern,
            boolean caseIgnore,
            boolean strictMarkup
    ) {
        // Forward search from from for the whole pattern, compared by TextUtils2.compareChars,
        // which takes no length; with strictMarkup a marker span met at its first char is jumped
        // over whole, so no match is tried inside it.
        if (pattern == null) {
            return -1;
        }

        if (from < 0) {
            return -1;
        }

        if (from >= data.size()) {
            return -1;
        }

        if (pattern.length == 0) {
            return -1;
        }

        int firstChar;

        if (strictMarkup) {
            firstChar = TextUtils2.toLowerIfNeeded(pattern[0], caseIgnore);

            while (from < data.size()) {
                if (CharUtil.isMarkerStart(data.chars, from, data.size())) {
                    from = from + CharUtil.LENGTH;
                    continue;
                }

                int firstDiff = (TextUtils2.toLowerIfNeeded(data.chars[from], caseIgnore) - firstChar);

                if (firstDiff == 0 && TextUtils2.compareChars(
                        data.chars,
                        from,
                        data.size(),
                        pattern,
                        caseIgnore
                ) == 0) {
                    return from;
                }

                from++;
            }
        } else {
            firstChar = TextUtils2.toLowerIfNeeded(pattern[0], caseIgnore);

            while (from < data.size()) {
                int firstDiff = (TextUtils2.toLowerIfNeeded(data.chars[from], caseIgnore) - firstChar);

                if (firstDiff == 0 && TextUtils2.compareChars(
                        data.chars,
                        from,
                        data.size(),
                        pattern,
                        caseIgnore
                ) == 0) {
                    return from;
                }

                from++;
            }
        }

        return -1;
    }

    public static int lastIndexOf(
            TextBuffer data,
            int from,
            char[] pattern,
            boolean caseIgnore,
            boolean strictMarkup
    ) {
        // Backward scan from from down to 0 with the same first-char test; with strictMarkup a
        // span that ends at the current index is jumped back over whole.
        if (pattern == null) {
            return -1;
        }

        if (from < 0) {
            return -1;
        }

        if (from >= data.size()) {
            return -1;
        }

        if (pattern.length == 0) {
            return -1;
        }

        int firstChar;

        if (strictMarkup) {
            firstChar = TextUtils2.toLowerIfNeeded(pattern[0], caseIgnore);

            while (from >= 0) {
                if (CharUtil.isMarkerEnd(data.chars, from)) {
                    from = from - CharUtil.LENGTH;
                    continue;
                }

                int firstDiff = TextUtils2.toLowerIfNeeded(data.chars[from], caseIgnore) - firstChar;

                if (firstDiff == 0 && TextUtils2.compareChars(
                        data.chars,
                        from,
                        data.size(),
                        pattern,
                        caseIgnore
                ) == 0) {
                    return from;
                }

                from--;
            }
        } else {
            firstChar = TextUtils2.toLowerIfNeeded(pattern[0], caseIgnore);

            while (from >= 0) {
                int firstDiff = TextUtils2.toLowerIfNeeded(data.chars[from], caseIgnore) - firstChar;

                if (firstDiff == 0 && TextUtils2.compareChars(
                        data.chars,
                        from,
                        data.size(),
                        pattern,
                        caseIgnore
                ) == 0) {
                    return from;
                }

                from--;
            }
        }

        return -1;
    }

    public static int compareAt(
            char[] data,
            int from,
            int to,
            char[] pattern,
            int len,
            boolean caseIgnore
    ) {
        // to is the limit within data, and callers in this class read 0 as a match.
        return TextUtils2.compareCharsFull(
                data,
                from,
                to,
                pattern,
                len,
                caseIgnore
        );
    }

    public static String charsToString(
            Context context,
            char[] data,
            int length,
            int from,
            int len,
            boolean useBomCache
    ) {
        // Builds a String from data[from, from+len) within the first length chars; len -1 means up
        // to length, and out-of-range parts are clamped or give "".
        if (data == null) {
            return "";
        }

        if (from < 0) {
            from = 0;
        }

        if (length <= 0) {
            return "";
        }

        if (from >= length) {
            return "";
        }

        if (len < 0) {
            len = length;
        }

        if (len <= 0) {
            return "";
        }

        try {
            // A NUL in data[0] yields "" even when from points past it.
            if (data[0] == 0) {
                return "";
            }

            if (from >= length) {
                return "";
            }

            if (from + len > length) {
                len = length - from;
            }

            if (len <= 0) {
                return "";
            }

            // TextDecoder.resetBomLength runs before each String is built.
            TextDecoder.resetBomLength();

            return new String(
                    data,
                    from,
                    len
            );
        } catch (Exception ex) {
            return "";
        }
    }

    public static String sliceToString(
            char[] data,
            int length,
            int len
    ) {
        // Takes len chars from index 0.
        return charsToString(
                null,
                data,
                length,
                0,
                len,
                false
        );
    }

    public static String sliceToStringFlagged(
            char[] data,
            int length,
            int from,
            int len,
            boolean useBomCache
    ) {
        // Same as charsToString with no Context.
        return charsToString(
                null,
                data,
                length,
                from,
                len,
                useBomCache
        );
    }

    /** Reads the buffer as plain text: markup normalised, outer white space trimmed. */
    public TextBuffer parse() {
        // With archiveMode false every marker span is dropped before the outer trim.
        normalizeMarkup(false);
        return normalize();
    }

    /** The step the buffer grows by (the room a read sets aside at once). */
    public int getMaxLength() {
        return getBlockSize();
    }

    public void setMaxLength(int length) {
        // Sets blockSize; zero or below falls back to 16384.
        setBlockSize(length);
    }

    public String getText() {
        // Same text as toString and asString.
        return toString();
    }
}
