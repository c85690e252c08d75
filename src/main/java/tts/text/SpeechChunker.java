/*
 * Cuts a TextBuffer into pieces for text-to-speech and returns each piece as filtered text.
 * findChunk finds one chunk from a position, ending it at lines, paragraphs, sentence marks,
 * quotes or a length cap, as the preferences choose. scanChunks folds chunks with nothing to speak
 * into the next one. readText and readPrevious join up to TtsManager.getVolume() chunks and pass
 * the span to extractText. The start, end and finished fields are shared: findChunk overwrites
 * them on every call, and callers read them right after.
 */
package tts.text;

import app.html.CharUtil;
import app.text.TextBuffer;
import app.viewer.option.HanjaMode;
import app.viewer.option.PauseMark;
import speech.TtsManager;
import textutil.TextUtils2;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeechChunker {
	/**
	 * A span [start, end) of buffer indexes; -1 means unset, and the readers widen an end of -1 to
	 * the buffer size.
	 */
	public static class Range {
		public int start = -1, end = -1;
	}

	private final int minChunk = 20, minSpan = 20;
	/**
	 * Chunk length cap; clampMaxLength may lower it, and findChunk scans against 1.2, 2 and 5
	 * times this value.
	 */
	private int maxChunk = 256;
	private int start = -1, end = -1;
	/**
	 * findChunk sets this before searching and clears it once it has a span, so true after a call
	 * means nothing is left.
	 */
	private boolean finished = true;
	private boolean skipTags = false;
	private TtsEngine replacer = null;
	private DictionaryData dictionary = null;
	private Locale locale = Locale.ENGLISH;

	public SpeechChunker() {
	}

	public static SpeechChunker create() {
        return new SpeechChunker();
    }

    public SpeechChunker setLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public SpeechChunker setSource(TextBuffer buffer) {
        return this;

    }

    public SpeechChunker setSkipTags(boolean skipTags) {
        this.skipTags = skipTags;
        return this;
    }

	public int getEnd() {
		return end;
	}

	public int getStart() {
		return start;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Maps the HanjaMode preference to spec and hanja flags, with SPEC_HANJA setting both;
	 * numMode, used by countChars, forces spec on.
	 */
	private void configure(TextBuffer buffer, boolean numMode) {
		boolean hanja = false;
		boolean spec = false;
		boolean english = MyApp.prefs.isTtsEnglish();
		HanjaMode hanjaMode = MyApp.prefs.getTtsSpecIgnore();
		if (hanjaMode == HanjaMode.SPEC) {
			spec = true;
		} else if (hanjaMode == HanjaMode.HANJA) {
			hanja = true;
		} else if (hanjaMode == HanjaMode.SPEC_HANJA) {
			spec = true;
			hanja = true;
		}
		if (numMode)
			spec = true;
		applySettings(buffer, spec, hanja, english, skipTags);
	}

	public String readFrom(Context ctx, TextBuffer buffer, int startPos) {
		return readText(ctx, buffer, startPos);
	}

	public String readText(Context ctx, TextBuffer buffer, int startPos) {
		finished = false;
		clampMaxLength();
		Range range = scanChunks(ctx, buffer, startPos);
		if (range == null || isFinished())
			return "";

		int a = range.start;
		int b = range.end;
		// The volume value sets how many chunks are joined: with 3, and chunks from 0 ending at
		// 40, 75 and 120, b moves 40, 75, 120. Each scan starts at the last end and stops at the
		// buffer end or when no chunk is found.
		int volume = TtsManager.getVolume();
		if (volume > 1) {
			for (int i = 1; i < volume; i++) {
				if (b >= buffer.size())
					break;
				finished = false;
				range = scanChunks(ctx, buffer, b);
				if (range == null || isFinished())
					break;
				b = end;
			}
		}
		finished = false;
		if (b < 0)
			b = buffer.size();
		if (a < 0 || a >= b) {
			finished = true;
			return "";
		}
		// Stored again because the extra scans left start and end on the last chunk alone.
		this.start = a;
		this.end = b;
		return extractText(ctx, buffer, a, b);
	}

	public String readPrevious(Context ctx, TextBuffer buffer, int pos) {
		// Finds the chunk ending before pos by scanning forward from an earlier line, since
		// findChunk only works forward. pos must lie in 1..size, or nothing is returned.
		finished = false;
		clampMaxLength();
		List<Range> ranges = new ArrayList<>();
		if (pos <= 0 || pos > buffer.size()) {
			finished = true;
			return "";
		}

		if (buffer.size() > 1 && buffer.chars[pos] == '\n') {
			pos--;
		}

		// Step back up to 100 lines to find a place to start scanning from
		int prev = pos;
		int lineCount = 0;
		while (lineCount < 100) {
			int nl = buffer.lastIndexOfChar(prev, '\n', false);
			// With no earlier newline the scan starts at 0; otherwise prev lands just before the
			// newline found.
			if (nl <= 0) {
				if (prev > 0)
					prev = 0;
				break;
			}
			prev = nl - 1;
			lineCount++;
		}

		for (finished = false; ; finished = false) {
			Range range = findChunk(ctx, buffer, prev);
			if (range == null || isFinished())
				break;
			if (range.start >= pos)
				break;
			ranges.add(range);
			prev = range.end;
		}

		finished = false;
		// Trailing ranges with nothing to speak, or that start at or after pos, are dropped,
		// leaving the last speakable chunk before pos.
		while (true) {
			if (ranges.isEmpty())
				break;
			int idx = ranges.size() - 1;
			if (idx < 0)
				break;
			int count = countChars(buffer, ranges.get(idx).start, ranges.get(idx).end, true);
			if (count <= 0) {
				ranges.remove(idx);
				continue;
			}
			if (ranges.get(idx).start >= pos) {
				ranges.remove(idx);
				continue;
			}
			break;
		}

		if (ranges.isEmpty()) {
			finished = true;
			return "";
		}

		try {
			// The last chunk is taken off the list and read.
			Range last = ranges.get(ranges.size() - 1);
			ranges.remove(ranges.size() - 1);

			int a = last.start;
			int b = last.end;
			this.start = a;
			this.end = b;

			// Above volume 1, earlier ranges are popped, moving a back to each one's start while b
			// stays at the last range's end.
			int volume = TtsManager.getVolume();
			if (volume > 1) {
				for (int i = 1; i < volume; i++) {
					if (ranges.isEmpty() || a <= 0 || a >= buffer.size())
						break;
					last = ranges.get(ranges.size() - 1);
					ranges.remove(ranges.size() - 1);
					a = last.start;
					this.start = a;
					this.end = last.end;
				}
			}

			if (b < 0)
				b = buffer.size();
			if (a < 0 || a >= b) {
				finished = true;
				return "";
			}
			this.start = a;
			this.end = b;
			return extractText(ctx, buffer, a, b);
		} catch (Exception ex) {
			finished = true;
			return "";
		}
	}

	private Range scanChunks(Context ctx, TextBuffer buffer, int pos) {
		// Returns a span from the first chunk's start to the end of the first chunk with speakable
		// chars, so silent chunks are read with the next one. When findChunk finds nothing at pos,
		// its result is returned as is.
		Range result = new Range();
		try {
			finished = false;
			Range first = findChunk(ctx, buffer, pos);
			if (isFinished())
				return first;

			finished = false;
			int currentStart = start;
			Range r = first;
			// Skip chunks that have nothing to speak
			while (r != null && !isFinished()) {
				finished = false;
				int count = countChars(buffer, start, end, true);
				if (count > 0)
					break;
				r = findChunk(ctx, buffer, end);
			}
			// Cleared even when the chunks ran out, so the caller still gets the span, whose end
			// may then be -1.
			finished = false;
			start = currentStart;
			result.start = currentStart;
			result.end = end;
			return result;
		} catch (Exception ex) {
		}
		return result;
	}

	private int countChars(TextBuffer buffer, int a, int b, boolean strict) {
		// Returns the length the text has once markers are dropped, the filter is run with spec on
		// and the buffer is normalized, so a span of filtered-out chars counts 0. The raw count of
		// non-newline chars survives only if an exception cuts this short.
		int count = 0;
		if (a < 0 || b < 0 || b <= a)
			return count;
		try {
			TextBuffer temp = new TextBuffer();
			int idx = a;
			while (idx < buffer.size() && idx < b) {
				if (skipTags && CharUtil.isMarkerStart(buffer.chars, idx, buffer.size())) {
					idx += CharUtil.LENGTH;
					continue;
				}
				temp.append(buffer.chars[idx]);
				char c = buffer.chars[idx];
				if (c != '\n' && c != '\r')
					count++;
				idx++;
			}
			configure(temp, true);
			temp.normalize();
			count = temp.size();
		} catch (Exception ex) {
		}
		return count;
	}

	private String extractText(Context ctx, TextBuffer buffer, int a, int b) {
		// The pre-run preference puts dictionary replacements before or after the punctuation
		// collapse and filter, and newlines then become spaces. An empty result gives "" but
		// leaves finished false, so reading goes past a silent span.
		try {
			TextBuffer temp = new TextBuffer();
			temp.setRange(buffer.chars, a, b - a);
			boolean applyFirst = MyApp.prefs.isTtsPreRun();
			if (applyFirst)
				applyReplacements(ctx, temp);
			collapseSpaces(temp);
			configure(temp, false);
			if (!applyFirst)
				applyReplacements(ctx, temp);
			temp.replaceChar(0, '\n', ' ', false, false);
			if (b < 0) {
				if (a < (end = buffer.size()))
					finished = false;
				return temp.toString();
			}
			if (temp.getLength() <= 0) {
				if (a < b)
					finished = false;
				return "";
			}
			finished = false;
			return new String(temp.chars, 0, temp.size());
		} catch (Exception ex) {
			return "";
		}
	}

	// Collapses each run of punctuation and symbols (isTextChar: not letters, digits or blanks) to
	// its first char
	private void collapseSpaces(TextBuffer buffer) {
		// prev holds the first char of the current run, or 0 if there is none. out never passes c,
		// so in-place writes only hit chars already read: "Hi!!! ok" becomes "Hi! ok".
		char prev = 0;
		int out = 0;
		try {
			for (int c = 0; c < buffer.size(); c++) {
				char ch = buffer.chars[c];
				boolean printable = TextUtils2.isTextChar(ch, false);
				if (printable) {
					if (prev == 0)
						prev = ch;
				} else {
					if (prev != 0) {
						buffer.chars[out] = prev;
						prev = 0;
						out++;
					}
					buffer.chars[out] = ch;
					out++;
				}
			}
			if (prev != 0) {
				buffer.chars[out] = prev;
				out++;
			}
			buffer.length = out;
		} catch (Exception ignored) {
		}
	}

	private void clampMaxLength() {
		try {
			// Only lowers the cap, and a limit of 30 or less is ignored.
			int limit = TextToSpeech.getMaxSpeechInputLength();
			if (limit > 30 && maxChunk > limit)
				maxChunk = limit;
		} catch (Exception ignored) {
		}
	}

	private Range findChunk(Context ctx, TextBuffer buffer, int pos) {
		// finished and end are preset to true and -1 so that every early return reports no chunk;
		// finished is cleared only at the end, once a span is set.
		Range result = new Range();
		PauseMark mode;
		boolean pauseAfterParagraph;
		int chunkEnd = -1;
		try {
			mode = MyApp.prefs.getTtsSplitMode();
			pauseAfterParagraph = mode == PauseMark.PARAGRAPH;
			finished = true;
			end = -1;
			if (pos < 0 || pos >= buffer.size())
				return result;

			start = pos;
			result.start = pos;
			result.end = end;
		} catch (Exception ex) {
			return result;
		}

		try {
			// The chunk and the start field begin at the first non-blank char.
			pos = TextUtils2.skipLeadingSpaces(buffer.chars, pos, buffer.size() - pos);
		} catch (Exception ignored) {
		}

		try {
			if (pos >= buffer.size()) {
				end = -1;
				result.start = start;
				result.end = -1;
				return result;
			}
		} catch (Exception ex) {
			return result;
		}

		// A short line (or paragraph) may be read as one chunk
		try {
			// pos is never negative here, so lineStart is pos, and the line ends after the next
			// newline or at the buffer end.
			int before = pos - 1;
			int lineStart;
			if (pos < 0) {
				if (before > 0) {
					int nl = buffer.lastIndexOfChar(before, '\n', false);
					lineStart = nl >= 0 ? nl + 1 : 0;
				} else {
					lineStart = 0;
				}
			} else {
				lineStart = pos;
			}
			if (lineStart <= 0)
				lineStart = 0;

			if (pos >= lineStart) {
				int nl = buffer.indexOfChar(pos, '\n', false);
				int next;
				if (nl < 0) {
					next = buffer.size();
					nl = next - 1;
				} else {
					next = nl + 1;
				}
				// In PARAGRAPH mode a line under 20 filtered chars is one chunk. A longer line is
				// taken whole unless its char at next - 1 fails both isKeepable and filterPunct;
				// that case clears nl and chunkEnd and leaves the choice to the char scan.
				if (mode == PauseMark.PARAGRAPH && nl >= 0) {
					if (countChars(buffer, lineStart, next, false) < 20) {
						chunkEnd = next;
					} else if (next >= 0) {
						int lastIdx = next - 1;
						try {
							if (lastIdx < buffer.size()) {
								char ch = buffer.chars[lastIdx];
								if (!TextUtils2.isKeepable(ch, true) && TextUtils2.filterPunct(ch, pauseAfterParagraph) <= 0) {
									nl = -1;
									chunkEnd = -1;
								} else {
									chunkEnd = next;
								}
							} else {
								chunkEnd = -1;
							}
						} catch (Exception ignored) {
						}
					} else {
						chunkEnd = -1;
					}
				}
				// nl is negative only after that clearing, since a missing newline sets it to the
				// last index.
				if (nl < 0 && next > pos && next > lineStart) {
					int lastIdx = next - 1;
					boolean keepable;
					if (lastIdx >= 0 && lastIdx < buffer.size()) {
						keepable = TextUtils2.isKeepable(buffer.chars[lastIdx], true);
						if (keepable)
							chunkEnd = next;
					} else {
						keepable = true;
					}
					if (!keepable && countChars(buffer, lineStart, next, false) < 20)
						chunkEnd = next;
				}
				pos = lineStart;
			}
		} catch (Exception ignored) {
		}

		boolean extend;
		try {
			boolean quoteSeen = false;
			if (chunkEnd < 0) {
				boolean exclaimMode = MyApp.prefs.isTtsQuot();
				int iterator = pos;
				int scanChars = 0;
				char quoteChar = 0;
				int runLength = 0;
				while (iterator < buffer.size()) {
					if (skipTags && CharUtil.isMarkerStart(buffer.chars, iterator, buffer.size())) {
						iterator += CharUtil.LENGTH;
						chunkEnd = iterator;
						continue;
					}
					try {
						char ch = buffer.chars[iterator];
						// A newline ends the chunk after it when the text so far is under 20 chars
						// or when it is the last char. Otherwise scanning goes on into the next
						// line, unless a blank line follows, which ends the chunk just before that
						// blank line's newline.
						if (ch == '\n' || ch == '\r') {
							if (countChars(buffer, pos, iterator, false) < 20 || iterator >= buffer.size() - 1) {
								chunkEnd = iterator + 1;
								break;
							}
							chunkEnd = iterator + 1;
							int lineStart = nextLineStart(buffer, chunkEnd, skipTags);
							if (lineStart - 2 >= 0) {
								chunkEnd = lineStart - 1;
								break;
							}
							iterator = chunkEnd;
							continue;
						}

						if (iterator < buffer.size() - 1) {
							boolean quote = TextUtils2.isAfterQuote(buffer, iterator);
							// After a quote the chunk ends only if a blank line follows; otherwise
							// chunkEnd is -1 here and scanning goes on.
							if (quote) {
								chunkEnd = iterator + 1;
								if (chunkEnd >= buffer.size())
									break;
								chunkEnd = nextLineStart(buffer, chunkEnd, skipTags);
								if (chunkEnd >= 0)
									break;
							}

							// Keep quoted text together while it is not too long
							if (exclaimMode) {
								// quoteChar opens only within the first 5 scanned chars and closes
								// at the next quote. While it is open, chars skip the break tests
								// until the run passes (int)(maxChunk * 1.2), which is 307 for a
								// cap of 256.
								if (quote) {
									if (quoteChar == 0) {
										if (scanChars < 5)
											quoteChar = buffer.chars[iterator];
									} else {
										quoteChar = 0;
									}
									quoteSeen = true;
								}
								if (quoteChar > 0) {
									if (runLength > (int) (maxChunk * 1.2F))
										quoteChar = 0;
									if (quoteChar > 0) {
										runLength++;
										scanChars++;
										iterator++;
										chunkEnd = iterator;
										continue;
									}
								} else if (quote) {
									runLength++;
									scanChars++;
									iterator++;
									chunkEnd = iterator;
									continue;
								}
							}

							// A break point ends the chunk after its char unless it follows a
							// comma outside COMMA mode or sits inside a number; a lone '?' or '!'
							// ends it too.
							if (TextUtils2.isBreakAt(buffer, iterator)
									&& (mode == PauseMark.COMMA || !TextUtils2.isAfterComma(buffer, iterator))
									&& !TextUtils2.isInsideNumber(buffer, iterator)
									|| TextUtils2.isSingleChar(buffer, iterator, '?')
									|| TextUtils2.isSingleChar(buffer, iterator, '!')) {
								chunkEnd = iterator + 1;
								break;
							}
							runLength++;
							scanChars++;
						}

						// Cut an overlong run at a space or word edge
						if (runLength > 0 && runLength > (int) (maxChunk * 1.2F)) {
							// Past 1.2 times the cap the run is cut at a space, ideograph or word
							// edge, or anywhere once it reaches 5 times the cap; a newline under
							// 20 chars ahead moves the cut to that newline.
							if (runLength >= maxChunk * 5 || TextUtils2.isSpaceOrIdeographic(buffer.chars[iterator])
									|| TextUtils2.isNotInWord(buffer, iterator)) {
								int limit = buffer.indexOfChar(iterator + 1, '\n', false);
								if (limit >= 0 && limit - iterator < 20 && limit > iterator)
									iterator = limit - 1;
								chunkEnd = iterator + 1;
								break;
							}
						}
						iterator++;
					} catch (Exception ex) {
						iterator++;
					}
					chunkEnd = iterator;
				}
			}

			// Do not end right after a single punctuation mark; run on to the next one
			if (mode != PauseMark.COMMA) {
				// Only the last char, at chunkEnd - 1, can set marker. The run after it stops past
				// the next char that filterPunct accepts, or once count, which includes the
				// chunk's own chars, passes twice the cap.
				int idx = pos;
				char marker = 0;
				int count = 0;
				while (idx < chunkEnd && idx < buffer.size()) {
					if (skipTags && CharUtil.isMarkerStart(buffer.chars, idx, buffer.size())) {
						idx += CharUtil.LENGTH;
						continue;
					}
					char ch = buffer.chars[idx];
					idx++;
					count++;
					char punct = TextUtils2.filterPunct(ch, pauseAfterParagraph);
					if (punct != 0 && idx >= chunkEnd) {
						if (marker > 0) {
							marker = 0;
							continue;
						}
						marker = punct;
					}
				}
				if (marker > 0) {
					while (chunkEnd < buffer.size()) {
						if (skipTags && CharUtil.isMarkerStart(buffer.chars, chunkEnd, buffer.size())) {
							chunkEnd += CharUtil.LENGTH;
							continue;
						}
						char ch = buffer.chars[chunkEnd];
						chunkEnd++;
						count++;
						if (TextUtils2.filterPunct(ch, pauseAfterParagraph) != 0 || count > maxChunk * 2)
							break;
					}
				}
			}

			// If isAfterQuote holds at chunkEnd and only blanks lie between the next char and a
			// newline, the chunk runs past that newline.
			if (chunkEnd >= 0 && chunkEnd < buffer.size() - 1 && TextUtils2.isAfterQuote(buffer, chunkEnd)) {
				int nl = nextLineStart(buffer, chunkEnd + 1, skipTags);
				if (nl >= 0)
					chunkEnd = nl;
			}

			int last = chunkEnd - 1;
			extend = !quoteSeen && last >= 0 && last < buffer.size() - 1;
		} catch (Exception ex) {
			return result;
		}

		if (extend) {
			try {
				// Without a quote, a chunk ending in an isTextChar char takes in the rest of that
				// run, which keeps "?!" together.
				if (TextUtils2.isTextChar(buffer.chars[chunkEnd - 1], false)) {
					while (chunkEnd < buffer.size() && TextUtils2.isTextChar(buffer.chars[chunkEnd], false))
						chunkEnd++;
				}
			} catch (Exception ignored) {
			}
		}

		try {
			start = pos;
			end = chunkEnd;
			result.start = pos;
			result.end = chunkEnd;
			// chunkEnd is still -1 only if no step above set it; the chunk then runs to the buffer
			// end.
			if (chunkEnd < 0) {
				int size = buffer.size();
				end = size;
				if (start < size)
					finished = false;
				result.start = start;
				result.end = size;
				return result;
			}
			finished = false;
		} catch (Exception ignored) {
		}
		return result;
	}

	// Returns the position after the next newline when only whitespace comes before it, else -1
	private int nextLineStart(TextBuffer buffer, int pos, boolean skipTags) {
		// At least two chars must remain from pos; with skipTags, any CharUtil marker type is
		// jumped over.
		if (pos < 0 || pos + 1 >= buffer.size())
			return -1;
		CharUtil none = CharUtil.NONE;
		while (pos < buffer.size()) {
			if (skipTags && CharUtil.typeOf(buffer.chars, pos, buffer.size()) != none) {
				pos += CharUtil.LENGTH;
				continue;
			}
			char ch = buffer.chars[pos];
			pos++;
			if (TextUtils2.isWhitespaceChar(ch))
				continue;
			if (ch == '\n')
				return pos;
			return -1;
		}
		return -1;
	}

	public void reset() {
		setStart(-1);
		setEnd(-1);
	}

	public void setStart(int pos) {
		start = pos;
	}

	public void setEnd(int pos) {
		end = pos;
	}

	private void applyReplacements(Context ctx, TextBuffer target) {
		try {
			// Does nothing unless isTtsUsed, and the replacer loads on first use. In regex mode
			// each enabled entry runs replaceAll in list order, each on the previous one's output,
			// and a bad pattern skips only that entry.
			if (!MyApp.prefs.isTtsUsed())
				return;
			if (replacer == null)
				loadDictionary(ctx);
			if (replacer == null || replacer.isEmpty())
				return;
			if (dictionary != null && MyApp.prefs.isTtsRegex()) {
				String text = target.asString();
				try {
					for (int i = 0; i < dictionary.size(); i++) {
						try {
							Replacement r = dictionary.get(i);
							if (r.enabled)
								text = text.replaceAll(r.pattern, r.replacement);
						} catch (Exception ignored) {
						}
					}
				} catch (Exception ignored) {
				}
				target.setString(text);
			} else {
				replacer.apply(target);
			}
		} catch (Exception ignored) {
		}
	}

	private void applySettings(TextBuffer target, boolean spec, boolean hanja, boolean english, boolean skipTags) {
		SpeechTextFilter.create().spec(spec).hanja(hanja).english(english).locale(locale).skipTags(skipTags).apply(target);
	}

	public void loadDictionary(Context ctx) {
		// The replacer is reused but the dictionary is reread on each call; with the preference
		// off, both are dropped.
		if (MyApp.prefs.isTtsUsed()) {
			if (replacer == null)
				replacer = new TtsEngine();
			dictionary = MyApp.prefs.getTtsDictionary(ctx);
			replacer.setDictionary(dictionary);
		} else {
			replacer = null;
			dictionary = null;
		}
	}

	/** The direction of the last page turn (true: forward). */
	private boolean turnedForward = true;

	/** The reading range is checked: one that ends before it starts is dropped. */
	public void update() {
		if (getEnd() < getStart()) reset();
	}

	public void onPageTurned(boolean forward, boolean animate) {
		turnedForward = forward;
	}

	/** Reading aloud stops: no chunk is current. */
	public void stop() {
		reset();
	}

	// The text reader reads the current chunk as its start and end index.

	public int getStartIndex() {
		// getStartIndex, getSpeakStart and getCurrentIndex all return start, and getEndIndex,
		// getSpeakEnd and getNextIndex return end, which is the last span stored by findChunk or a
		// reader.
		return getStart();
	}

	public int getEndIndex() {
		return getEnd();
	}

	public int getSpeakStart() {
		return getStart();
	}

	public int getSpeakEnd() {
		return getEnd();
	}

	/** The chunk being read starts here. */
	public int getCurrentIndex() {
		return getStart();
	}

	/** The next chunk starts where the current one ends. */
	public int getNextIndex() {
		return getEnd();
	}

	/** Reading goes on from index. */
	public void setIndex(int index) {
		// setIndex and setPosition move only start; end keeps its value.
		setStart(index);
	}

	public void setPosition(int index) {
		setStart(index);
	}

	/** Starts a new reading: no chunk is current. */
	public void start() {
		reset();
	}
}
