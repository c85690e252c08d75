package app.html;

import app.text.TextBuffer;

/**
 * The markers that parsed books carry inside their text. Each marker takes LENGTH (40) chars in
 * the buffer: BEGIN, the kind's code char, 37 data chars (a key, a path, a ruby gloss or a style
 * code, padded with NUL) and END. The constants are the kinds; NONE means no marker.
 */
public enum CharUtil {
	NONE('\u0000'),
	/** Style of the document root: everything before it is reset. */
	RESET('\u00f1'),
	IMG('\u00f2'),
	RUBY('\u00f3'),
	/** Start of a link (or a note reference); its data is the link key. */
	CMT_BEG('\u00f4'),
	CMT_END('\u00f5'),
	FONT_END('\u00f6'),
	FONT_BEG('\u00f7'),
	/** An anchor: its data is the anchor key. */
	SECTION('\u00f8'),
	ASIDE_BEG('\u00f9'),
	ASIDE_END('\u00fa'),
	EZVIEW_TOC('\u00fb'),
	LINE('\u00fc'),
	IMG_BLANK('\u00fd');

	public static final int LENGTH = 40;
	public static final char BEGIN = '\u000e';
	public static final char END = '\u000f';
	private static final int DATA_LENGTH = LENGTH - 3;

	// The marker whose value was read last, for the draw loops that read one marker many times.
	private static char[] lastSource;
	private static int lastPos = -1;
	private static String lastValue = "";

	public final char code;

	CharUtil(char code) {
		this.code = code;
	}

	public static CharUtil fromCode(char code) {
		if (code == NONE.code) return NONE;
		for (CharUtil kind : values()) {
			if (kind.code == code) return kind;
		}
		return NONE;
	}

	public static boolean isMarkerStart(char[] chars, int pos, int size) {
		if (chars == null || pos < 0) return false;
		if (size < 0 || size > chars.length) size = chars.length;
		return pos + LENGTH <= size && chars[pos] == BEGIN && chars[pos + LENGTH - 1] == END && fromCode(chars[pos + 1]) != NONE;
	}

	/** Whether a marker ends at pos (pos is its last char). */
	public static boolean isMarkerEnd(char[] chars, int pos) {
		if (chars == null || pos >= chars.length) return false;
		int start = pos - LENGTH + 1;
		return start >= 0 && isMarkerStart(chars, start, chars.length);
	}

	/** Whether pos lies inside a marker after its first char. */
	public static boolean isInMarker(char[] chars, int pos, int size) {
		if (chars == null) return false;
		for (int start = pos - 1; start > pos - LENGTH && start >= 0; start--) {
			if (isMarkerStart(chars, start, size)) return true;
		}
		return false;
	}

	public static CharUtil typeOf(char[] chars, int pos, int size) {
		return isMarkerStart(chars, pos, size) ? fromCode(chars[pos + 1]) : NONE;
	}

	public static CharUtil typeOf(char[] chars, int pos) {
		return chars == null ? NONE : typeOf(chars, pos, chars.length);
	}

	public static CharUtil typeAt(TextBuffer buffer, int pos) {
		return buffer == null ? NONE : typeOf(buffer.chars, pos, buffer.size());
	}

	/** The kind of the marker that ends at pos, or NONE. */
	public static CharUtil typeEndingAt(char[] chars, int pos) {
		return isMarkerEnd(chars, pos) ? fromCode(chars[pos - LENGTH + 2]) : NONE;
	}

	/**
	 * The data of the marker at pos, without its padding, also left in scratch (when given). ""
	 * where no marker starts at pos.
	 */
	public static String readValue(TextBuffer scratch, TextBuffer source, int pos) {
		if (scratch != null) scratch.clear();
		if (source == null || !isMarkerStart(source.chars, pos, source.size())) return "";
		String value;
		if (source.chars == lastSource && pos == lastPos) {
			value = lastValue;
		} else {
			int end = pos + 2;
			while (end < pos + 2 + DATA_LENGTH && source.chars[end] != '\u0000') end++;
			value = new String(source.chars, pos + 2, end - pos - 2);
			lastSource = source.chars;
			lastPos = pos;
			lastValue = value;
		}
		if (scratch != null) scratch.appendString(value);
		return value;
	}

	/** Forgets the marker value read last (the buffer behind it is being replaced). */
	public static void reset() {
		lastSource = null;
		lastPos = -1;
		lastValue = "";
	}

	/** Appends a marker of the kind with the given code char; data past 37 chars is cut. */
	public static void writeMarker(TextBuffer buffer, char type, char[] data) {
		if (buffer == null) return;
		char[] marker = new char[LENGTH];
		marker[0] = BEGIN;
		marker[1] = type;
		if (data != null) System.arraycopy(data, 0, marker, 2, Math.min(data.length, DATA_LENGTH));
		marker[LENGTH - 1] = END;
		buffer.appendRange(marker, 0, LENGTH);
	}

	public static void writeMarkerText(TextBuffer buffer, char type, String text) {
		writeMarker(buffer, type, toMarkerData(text));
	}

	public static void writeEmptyMarker(TextBuffer buffer, char type) {
		writeMarker(buffer, type, null);
	}

	public static char[] toMarkerData(String text) {
		return text == null ? new char[0] : text.toCharArray();
	}
}
