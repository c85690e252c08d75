/*
 * Picks a charset for raw text bytes, decodes them into char arrays or a TextBuffer, and
 * classifies chars by script for layout. Detection checks byte order marks first, then UTF-8
 * validity, then feeds every high byte pair to six scorers for Korean, Japanese and Chinese
 * encodings, weights their scores by locale, and finally consults UniversalDetector. File reading
 * runs resolveCharset, then readStreamInto, decodeStream, and DataReader or decodeKssm. All state
 * is in static fields shared by every caller with no locking: bomLength written by each detection,
 * the lazily loaded hanjaMap, scoreScale and two flags for measureCharUnit. The decode methods set
 * an ErrorCodeHolder code before steps that can fail and 0 on success, so after a failure the code
 * tells which step was reached.
 */
package app.text2;

import app.files.AssetLoader;
import app.files.FileExtensions;
import app.files.FileType;
import app.files.FileUtils;
import app.config.ErrorCodeHolder;
import app.text.DataReader;
import app.text.TextBuffer;
import textutil.TextUtils2;
import org.mozilla.universalchardet.UniversalDetector;

import android.content.Context;
import android.os.Build;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Holds only static members and is never instantiated here; every method works on its arguments
 * plus the static fields below.
 */
public abstract class TextDecoder {
	/**
	 * Signed form of the bytes FF FE, the little-endian UTF-16 byte order mark.
	 */
	public static final byte[] utf16LeBom = new byte[] { -1, -2 };
	/**
	 * Signed form of FE FF, the big-endian UTF-16 byte order mark.
	 */
	public static final byte[] utf16BeBom = new byte[] { -2, -1 };
	/**
	 * Signed form of EF BB BF, the UTF-8 byte order mark; its length (3) is what bomLength takes
	 * when it matches.
	 */
	public static final byte[] utf8Bom = new byte[] { -17, -69, -65 };
	/**
	 * One entry per UTF-16 code unit; loadHanjaMap fills it with the identity and then overlays
	 * the asset table, and mapIdeographChar and mapKanaChar index it directly with a char.
	 */
	private static final char[] hanjaMap = new char[65536];
	/**
	 * When true, measureCharUnit never joins sequences: an ASCII char counts as 1 and any other as
	 * its code point's char count.
	 */
	public static boolean preferSingleByte = false;
	/**
	 * Enables the look-ahead loop in measureCharUnit that joins up to 12 following code points
	 * into one unit.
	 */
	public static boolean lookAhead = true;
	// Length of the byte order mark found by the last detection
	private static int bomLength = 0;
	/**
	 * Stays false when loadHanjaMap gets a null context, so the next lookup loads again.
	 */
	private static boolean hanjaMapLoaded = false;
	/**
	 * Multiplies only the GB18030 score in both detection methods; 1.0 leaves it as scored.
	 */
	private static float scoreScale = 1.0F;

	/**
	 * Tests U+0901 to U+09FE and, when includeArabic is set, U+0600 to U+07A5; bounds are
	 * inclusive.
	 */
	public static boolean isIndicScript(char ch, boolean includeArabic) {
		if (ch >= 2305 && ch <= 2558) {
			return true;
		} else if (includeArabic && ch >= 1536 && ch <= 1957) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Says whether measureCharUnit must stop joining at this block. Besides the CJK and kana
	 * blocks it also answers true for Basic Latin, Latin-1 Supplement, Cuneiform, a null block and
	 * any exception, so an ASCII space after a joined run ends it. Extensions E to G are compared
	 * only on API level 34 and above.
	 */
	private static boolean isCjkBlock(Character.UnicodeBlock block) {
		try {
			if (block == null) {
				return true;
			} else if (block == Character.UnicodeBlock.HANGUL_SYLLABLES) {
				return true;
			} else if (block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO) {
				return true;
			} else if (block == Character.UnicodeBlock.HIRAGANA) {
				return true;
			} else if (block == Character.UnicodeBlock.KATAKANA) {
				return true;
			} else if (block == Character.UnicodeBlock.BASIC_LATIN) {
				return true;
			} else if (block == Character.UnicodeBlock.CUNEIFORM) {
				return true;
			} else if (block == Character.UnicodeBlock.LATIN_1_SUPPLEMENT) {
				return true;
			} else if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
				return true;
			} else if (block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) {
				return true;
			} else if (block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION) {
				return true;
			} else if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) {
				return true;
			} else if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B) {
				return true;
			} else if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C) {
				return true;
			} else if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D) {
				return true;
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_E) {
						return true;
					}

					if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_F) {
						return true;
					}

					if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_G) {
						return true;
					}
				}

				return false;
			}
		} catch (Exception e) {
			return true;
		}
	}

	public static boolean isUnicodeEncoding(TextEncoding encoding) {
		return encoding == TextEncoding.ttUTF8 || encoding == TextEncoding.ttUNICODE || encoding == TextEncoding.ttUNICODE_BE;
	}

	public static boolean isAsciiLetter(char ch) {
		return TextUtils2.isAsciiOrFullwidthLetter(ch, false);
	}

	/**
	 * Covers the compatibility jamo U+3131 to U+318E and the precomposed syllables U+AC00 to
	 * U+D7A3.
	 */
	public static boolean isHangulChar(char ch) {
		if (ch >= 'ㄱ' && ch <= 'ㆎ') {
			return true;
		} else {
			return ch >= '가' && ch <= '힣';
		}
	}

	/**
	 * Accepts U+2E80 to U+2FD5, U+3400 to U+9FD5 and U+F900 to U+FA2D, all inclusive.
	 */
	public static boolean isHanjaChar(char ch) {
		if (ch >= 11904 && ch <= 12245) {
			return true;
		} else if (ch >= 13312 && ch <= 40917) {
			return true;
		} else {
			return ch >= '豈' && ch <= 64045;
		}
	}

	/**
	 * U+3041 to U+30F6 spans Hiragana and Katakana; U+30FC is added separately because it lies
	 * past that range.
	 */
	public static boolean isKanaChar(char ch) {
		if (ch >= 12353 && ch <= 12534) {
			return true;
		} else {
			return ch == 12540;
		}
	}

	/**
	 * Marks emoji-bearing blocks; a true result makes measureCharUnit treat the char as a sequence
	 * start and check each follower with isSameEmojiRun. The supplemental block is compared only
	 * on API level 34 and above.
	 */
	private static boolean isSymbolBlock(Character.UnicodeBlock block) {
		if (block == Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS) {
			return true;
		} else if (block == Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_PICTOGRAPHS) {
			return true;
		} else if (block == Character.UnicodeBlock.EMOTICONS) {
			return true;
		} else if (block == Character.UnicodeBlock.DINGBATS) {
			return true;
		} else if (block == Character.UnicodeBlock.TRANSPORT_AND_MAP_SYMBOLS) {
			return true;
		} else {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && block == Character.UnicodeBlock.SUPPLEMENTAL_SYMBOLS_AND_PICTOGRAPHS;
		}
	}

	/**
	 * U+0410 to U+044F, the basic Cyrillic capitals and lowercase letters; Ё and other extended
	 * letters fall outside.
	 */
	public static boolean isCyrillicChar(char ch) {
		return ch >= 1040 && ch <= 1103;
	}

	/**
	 * Checks single code points U+00B7, U+037E, U+0384, U+0387 and U+318D, the ranges U+2010 to
	 * U+2BEF, U+3200 to U+33FF and U+FF01 to U+FF65, the ASCII punctuation runs with space, and
	 * U+3000; anything else is left to TextUtils2.isSplittable.
	 */
	public static boolean isPunctuationChar(char ch) {
		if (ch == 183) {
			return true;
		} else if (ch == 894) {
			return true;
		} else if (ch == 900) {
			return true;
		} else if (ch == 903) {
			return true;
		} else if (ch == 12685) {
			return true;
		} else if (ch >= 8208 && ch <= 11247) {
			return true;
		} else if (ch >= 12800 && ch <= 13311) {
			return true;
		} else if (ch >= 65281 && ch <= 65381) {
			return true;
		} else if (ch >= 32 && ch <= 47) {
			return true;
		} else if (ch >= 58 && ch <= 64) {
			return true;
		} else if (ch >= 91 && ch <= 96) {
			return true;
		} else if (ch >= 123 && ch <= 126) {
			return true;
		} else if (ch == 12288) {
			return true;
		} else {
			return TextUtils2.isSplittable(ch);
		}
	}

	/**
	 * Walks the bytes one sequence at a time, stopping at length or at the first zero byte, and
	 * rejects bad lead or continuation bytes, values above U+10FFFF, surrogates and overlong
	 * forms. Example: E2 82 AC gives lead 2, then 2<<6|2 = 130, then 130<<6|44 = 8364, which is
	 * U+20AC in the three-byte range, so it passes; C0 80 decodes to 0 with length 2 and fails the
	 * overlong check. A sequence running past the array end throws, and the catch returns false.
	 */
	private static boolean isValidUtf8(byte[] bytes, int length) {
		try {
			if (length >= utf8Bom.length && TextUtils2.compareBytes(bytes, utf8Bom, utf8Bom.length) == 0) {
				return true;
			} else {
				int pos = 0;
				int count = 0;

				// count grows once per accepted sequence; a zero byte ends the scan early and
				// everything after it is never checked.
				for(; pos < length && bytes[pos] != 0; ++count) {
					int codePoint;
					int sequenceLength;
					if ((bytes[pos] & 128) == 0) {
						codePoint = (bytes[pos] & 127) << 0;
						sequenceLength = 1;
					} else if ((bytes[pos] & 224) == 192) {
						codePoint = (bytes[pos] & 31) << 0;
						sequenceLength = 2;
					} else if ((bytes[pos] & 240) == 224) {
						codePoint = (bytes[pos] & 15) << 0;
						sequenceLength = 3;
					} else {
						if ((bytes[pos] & 248) != 240) {
							return false;
						}

						codePoint = (bytes[pos] & 7) << 0;
						sequenceLength = 4;
					}

					++pos;

					// pos advances per continuation byte while index counts them, so after the
					// loop pos is at the next lead byte.
					for(int index = 1; index < sequenceLength; ++pos) {
						if ((bytes[pos] & 192) != 128) {
							return false;
						}

						codePoint = codePoint << 6 | (bytes[pos] & 63) << 0;
						++index;
					}

					// 1114111 is U+10FFFF, the highest Unicode code point.
					if (codePoint > 1114111) {
						return false;
					}

					// U+D800 to U+DFFF are surrogate values, which UTF-8 may not encode.
					if (codePoint >= 55296 && codePoint <= 57343) {
						return false;
					}

					// These four checks reject overlong forms: each code point range must use
					// exactly its shortest sequence length.
					if (codePoint <= 127 && sequenceLength != 1) {
						return false;
					}

					if (codePoint >= 128 && codePoint <= 2047 && sequenceLength != 2) {
						return false;
					}

					if (codePoint >= 2048 && codePoint <= '\uffff' && sequenceLength != 3) {
						return false;
					}

					if (codePoint >= 65536 && codePoint <= 2097151 && sequenceLength != 4) {
						return false;
					}
				}

				// An empty sample, or one whose first byte is zero, decodes no sequence and so is
				// not UTF-8.
				return count != 0;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Decodes bytes as EUC-KR and re-encodes the string with String.getBytes(), which uses the
	 * platform default charset. bomLength is reset to 0 first, so no mark is skipped and the copy
	 * starts at index 0. A negative length means the whole array; a length of zero or less after
	 * clipping, or one at or above 2^27, yields null with code -100 or -102 left set.
	 */
	public static byte[] decodeEucKr(Context context, byte[] bytes, int length) {
		bomLength = 0;
		ErrorCodeHolder.setCode(-100);
		if (length < 0) {
			length = bytes.length - bomLength;
		}

		if (length > bytes.length - bomLength) {
			length = bytes.length - bomLength;
		}

		if (length <= 0) {
			return null;
		} else {
			ErrorCodeHolder.setCode(-102);
			if (length >= 134217728) {
				return null;
			} else {
				try {
					ErrorCodeHolder.setCode(-2);
					byte[] copy = new byte[length];
					System.arraycopy(bytes, bomLength, copy, 0, length);
					copy = (new String(copy, "EUC-KR")).getBytes();
					ErrorCodeHolder.setCode(0);
					return copy;
				} catch (OutOfMemoryError | Exception e) {
					return null;
				}
			}
		}
	}

	/**
	 * Decodes UTF-8 through decodeUtf8Into and writes each resulting char as two bytes, low byte
	 * first, with no mark added. Example: U+AC00 (44032) gives 44032 % 256 = 0 and 44032 / 256 =
	 * 172, so the bytes 00 AC. Returns null when decoding fails or throws.
	 */
	public static byte[] decodeUtf16(Context context, byte[] bytes, int length) {
		try {
			bomLength = detectBomLength(bytes, bytes.length);
			ErrorCodeHolder.setCode(-100);
			TextBuffer buffer = new TextBuffer();
			// decodeUtf8Into recomputes bomLength itself and skips that many bytes, so a leading
			// mark never appears in the output.
			if (!decodeUtf8Into(context, buffer, bytes, length)) {
				return null;
			} else {
				byte[] result = new byte[buffer.size() * 2];

				for(int index = 0; index < result.length / 2; ++index) {
					result[index * 2] = (byte)(buffer.chars[index] % 256 & 255);
					result[index * 2 + 1] = (byte)(buffer.chars[index] / 256 & 255);
				}

				ErrorCodeHolder.setCode(0);
				return result;
			}
		} catch (OutOfMemoryError | Exception e) {
			return null;
		}
	}

	/**
	 * Fills the identity table before loading so code points the asset leaves untouched map to
	 * themselves. The flag is set before the load and cleared when the load throws, so a failed
	 * load is retried on the next lookup.
	 */
	public static void loadHanjaMap(Context context) {
		try {
			if (!hanjaMapLoaded) {
				for(int index = 0; index < hanjaMap.length; ++index) {
					hanjaMap[index] = (char)index;
				}

				if (context != null) {
					hanjaMapLoaded = true;
					AssetLoader.loadCharTable(context, "han/cahanja.ezx", hanjaMap);
				}
			}
		} catch (Exception e) {
			hanjaMapLoaded = false;
		}

	}

	/**
	 * Builds a fresh 65536-entry table on every call; it starts as the identity and is overlaid
	 * from the asset when a context is given. Exceptions are swallowed, so the caller always gets
	 * a table, with identity entries wherever loading did not reach.
	 */
	public static char[] loadKssmMap(Context context) {
		char[] table = new char[65536];

		try {
			for(int index = 0; index < 65536; ++index) {
				table[index] = (char)index;
			}

			if (context != null) {
				AssetLoader.loadCharTable(context, "han/cakssm.ezx", table);
			}
		} catch (Exception e) {
		}

		return table;
	}

	/**
	 * Affects only detections that run after this call, since both detectors read the static value
	 * each time.
	 */
	public static void setScoreScale(float scale) {
		scoreScale = scale;
	}

	/**
	 * Reads the whole file as UTF-8 with no charset detection and no limit; false when the file
	 * cannot be opened or decoding fails. The stream is closed on both the normal and the throwing
	 * path, and a close error is attached to the original one as a suppressed exception.
	 */
	public static boolean loadFileText(Context context, TextBuffer buffer, String path) {
		ErrorCodeHolder.setCode(-100);
		buffer.clear();

		try {
			FileInputStream stream = FileUtils.openInputStream(context, path);
			if (stream == null) {
				if (stream != null) {
					stream.close();
				}

				return false;
			}

			boolean loaded;
			try {
				loaded = readStreamInto(context, buffer, path, stream, "UTF-8", -1);
			} catch (Throwable e) {
				try {
					stream.close();
				} catch (Throwable closeError) {
					e.addSuppressed(closeError);
				}

				throw e;
			}

			stream.close();
			return loaded;
		} catch (Exception e) {
			return false;
		}
	}

	public static String readTextFile(Context context, TextBuffer buffer, String path, String charset) {
		// A limit of -1 reads the whole file.
		return readTextFileLimited(context, buffer, path, charset, -1);
	}

	/**
	 * Returns the charset name the text was read with, or "" when detection, opening or decoding
	 * fails; buffer is cleared first and holds the text only on success. charset must not be null:
	 * pass "" or the ttAuto name to have it detected. limit is handed to DataReader, with -1 for
	 * no limit.
	 */
	public static String readTextFileLimited(Context context, TextBuffer buffer, String path, String charset, int limit) {
		ErrorCodeHolder.setCode(-100);
		buffer.clear();
		charset = resolveCharset(context, path, charset);
		// EPUB files detected or given as UTF-8 or UTF-16LE are read as UTF-8.
		if (FileExtensions.getDocumentType(path) == FileType.EPUB && (charset.equalsIgnoreCase("UTF-8") || charset.equalsIgnoreCase("UTF-16LE"))) {
			charset = "UTF-8";
		}

		if (charset.isEmpty()) {
			return "";
		} else {
			try {
				FileInputStream stream = FileUtils.openInputStream(context, path);
				if (stream == null) {
					if (stream != null) {
						stream.close();
					}

					return "";
				}

				boolean loaded;
				try {
					loaded = readStreamInto(context, buffer, path, stream, charset, limit);
				} catch (Throwable e) {
					if (stream != null) {
						try {
							stream.close();
						} catch (Throwable closeError) {
							e.addSuppressed(closeError);
						}
					}

					throw e;
				}

				stream.close();
				return loaded ? charset : "";
			} catch (Exception e) {
				return "";
			}
		}
	}

	/**
	 * Same BOM test as inside isValidUtf8, so a marked sample is accepted without scanning.
	 */
	private static boolean isUtf8Text(byte[] bytes, int length) {
		return length >= utf8Bom.length && TextUtils2.compareBytes(bytes, utf8Bom, utf8Bom.length) == 0 ? true : isValidUtf8(bytes, length);
	}

	/**
	 * Returns ttAuto for every input, so both detectors always continue to the UTF-8 check and the
	 * scorers.
	 */
	private static TextEncoding detectDefault(byte[] bytes, int length) {
		try {
			return TextEncoding.ttAuto;
		} catch (Exception e) {
			return TextEncoding.ttAuto;
		}
	}

	/**
	 * Returns the encoding for bytes, looking at most sampleLength bytes (10240 when 0 or less)
	 * past the byte order mark checks, which read the array start. Each byte of 128 or more starts
	 * a pair fed to every scorer, and the pair is skipped as a whole. Scores are then weighted by
	 * locale and compared against a threshold, and a Korean winner other than a clear EUC-KR one
	 * is checked against UniversalDetector. Any exception yields ttUTF8.
	 */
	public static TextEncoding detectEncoding(byte[] bytes, int sampleLength) {
		try {
			bomLength = 0;
			int length = bytes.length;
			if (sampleLength <= 0) {
				sampleLength = 10240;
			}

			if (length < sampleLength) {
				sampleLength = length;
			}

			if (length >= utf8Bom.length && TextUtils2.compareBytes(bytes, utf8Bom, utf8Bom.length) == 0) {
				bomLength = utf8Bom.length;
				return TextEncoding.ttUTF8;
			} else {
				if (length >= 2 && TextUtils2.compareBytes(bytes, utf16LeBom, utf16LeBom.length) == 0) {
					bomLength = 2;
					return TextEncoding.ttUNICODE;
				}

				if (length >= 2 && TextUtils2.compareBytes(bytes, utf16BeBom, utf16BeBom.length) == 0) {
					bomLength = 2;
					return TextEncoding.ttUNICODE_BE;
				}

				TextEncoding result = detectDefault(bytes, sampleLength);
				if (result != TextEncoding.ttAuto) {
					return result;
				}

				if (isUtf8Text(bytes, sampleLength)) {
					return TextEncoding.ttUTF8;
				}

				EucKrScorer eucKrScorer = new EucKrScorer();
				KssmScorer kssmScorer = new KssmScorer();
				SjisScorer sjisScorer = new SjisScorer();
				EucJpScorer eucJpScorer = new EucJpScorer();
				CharScorer gbScorer = new GbScorer();
				CharScorer big5Scorer = new Big5Scorer();
				boolean fullScoring = CharScorer.isKoreanLocale();
				int pos = 0;
				int highBytes = 0;
				int pairCount = 0;

				// ASCII bytes advance by one and are never scored; a high byte at the last sample
				// position ends the scan unscored.
				while(pos < sampleLength) {
					if ((bytes[pos] & 255) < 128) {
						++pos;
					} else {
						++highBytes;
						++pairCount;
						if (pos + 1 >= sampleLength) {
							break;
						}

						eucKrScorer.feed(bytes, pos);
						if (fullScoring) {
							kssmScorer.feed(bytes, pos);
						}

						sjisScorer.feed(bytes, pos);
						eucJpScorer.feed(bytes, pos);
						gbScorer.feed(bytes, pos);
						big5Scorer.feed(bytes, pos);
						pos += 2;
					}
				}

				// Korean locale: KSSM is scored and the Japanese scores are cut to 80%. Otherwise
				// Korean scores are cut to 35%, truncated to whole numbers.
				double ksScore = eucKrScorer.score();
				double kssmScore = kssmScorer.score();
				double sjisScore = sjisScorer.score();
				double eucJpScore = eucJpScorer.score();
				double gbScore = gbScorer.score() * (double)scoreScale;
				double big5Score = big5Scorer.score();
				if (!fullScoring) {
					ksScore = (double)(int)(ksScore * 0.35F);
					kssmScore = (double)(int)(kssmScore * 0.35F);
				} else {
					sjisScore = (double)(int)(sjisScore * 0.8F);
					eucJpScore = (double)(int)(eucJpScore * 0.8F);
				}

				// Example: with a Korean locale and 400 high bytes the threshold is 400 / 4 = 100,
				// capped at 50; otherwise 200 high bytes give (int)(200 × 0.35) = 70.
				int threshold;
				if (fullScoring) {
					threshold = highBytes / 4;
					if (threshold > 50) {
						threshold = 50;
					}
				} else {
					threshold = (int)(highBytes * 0.35F);
				}

				// highBytes and pairCount grow together, so this cap only holds the threshold to
				// the number of pairs counted.
				if (threshold > pairCount) {
					threshold = pairCount;
				}

				// Stays UTF-8 when no score beats the threshold.
				result = TextEncoding.ttUTF8;
				double minimum = (double)threshold;
				double best = 0.0D;
				// Each candidate must beat the threshold and every earlier winner
				if (eucJpScore > minimum && eucJpScore > 0.0D) {
					result = TextEncoding.ttEUCJP;
					best = eucJpScore;
				}

				if (sjisScore > minimum && sjisScore > best) {
					result = TextEncoding.ttSJIS;
					best = sjisScore;
				}

				if (gbScore > minimum && gbScore > best) {
					result = TextEncoding.ttGB18030;
					best = gbScore;
				}

				if (big5Score > minimum && big5Score > best) {
					result = TextEncoding.ttBIG5;
					best = big5Score;
				}

				if (kssmScore > minimum && kssmScore > best) {
					result = TextEncoding.ttKSSM;
					best = kssmScore;
				}

				if (ksScore > minimum && ksScore > best) {
					result = TextEncoding.ttKS;
				}

				// KSSM is returned without a second opinion; EUC-KR also skips the detector when
				// its score is more than twice the EUC-JP score.
				if (result == TextEncoding.ttKSSM) {
					return result;
				} else if (!result.equals(TextEncoding.ttKS) || !(ksScore > eucJpScore * 2.0D)) {
					try {
						// The detector sees the same sample; an empty answer or a US- name keeps
						// the score result, known Unicode, Korean, Japanese and Chinese names
						// override it, and any other name keeps it.
						UniversalDetector detector = new UniversalDetector();
						detector.handleData(bytes, 0, sampleLength);
						detector.dataEnd();
						String detected = detector.getDetectedCharset();
						String name = detected != null ? detected : "";
						if (name.isEmpty()) {
							return result;
						}

						if (name.startsWith("US-")) {
							return result;
						}

						if (name.equalsIgnoreCase("UTF-8")) {
							return TextEncoding.ttUTF8;
						}

						if (name.endsWith("-KR")) {
							return TextEncoding.ttKS;
						}

						if (name.endsWith("-JP")) {
							return TextEncoding.ttEUCJP;
						}

						if (name.equalsIgnoreCase("SHIFT_JIS")) {
							return TextEncoding.ttSJIS;
						}

						if (name.equalsIgnoreCase("GB18030")) {
							return TextEncoding.ttGB18030;
						}

						if (name.equalsIgnoreCase("GB2312")) {
							return TextEncoding.ttGB2312;
						}

						if (name.equalsIgnoreCase("GBK")) {
							return TextEncoding.ttGBK;
						}

						return result;
					} catch (Exception e) {
						return result;
					}
				} else {
					return result;
				}
			}
		} catch (Exception e) {
			return TextEncoding.ttUTF8;
		}
	}

	/**
	 * Returns the hint unchanged unless it is ttAuto, in which case up to 8192 bytes are run
	 * through detectEncoding. A null array or an empty one gives ttAuto; a length at or above 2^27
	 * gives ttAuto with code -102. The code is set to 0 only when the answer is not ttAuto.
	 */
	public static TextEncoding detectEncodingWithHint(Context context, byte[] bytes, int length, TextEncoding encoding) {
		ErrorCodeHolder.setCode(-100);
		resetBomLength();
		if (bytes == null) {
			return TextEncoding.ttAuto;
		} else {
			try {
				if (length < 0) {
					length = bytes.length;
				}

				if (length > bytes.length) {
					length = bytes.length;
				}

				if (length >= 134217728) {
					ErrorCodeHolder.setCode(-102);
					return TextEncoding.ttAuto;
				} else if (length == 0) {
					return TextEncoding.ttAuto;
				} else {
					int sampleLength = 8192;
					if (8192 > length) {
						sampleLength = length;
					}

					TextEncoding auto = TextEncoding.ttAuto;
					if (encoding == auto) {
						resetBomLength();
						encoding = detectEncoding(bytes, sampleLength);
					}

					if (encoding != auto) {
						ErrorCodeHolder.setCode(0);
					}

					return encoding;
				}
			} catch (Exception e) {
				ErrorCodeHolder.setCode(-1);
				return TextEncoding.ttAuto;
			}
		}
	}

	/**
	 * Says whether a code point in nextBlock continues an emoji sequence whose last code point was
	 * in block. Emoticons and Dingbats continue into pictographs, symbols or general punctuation,
	 * which holds the zero width joiner. Tags continue only into tags. Any pair not listed
	 * continues only when nextBlock is Miscellaneous Symbols and Pictographs. Below API level 34,
	 * general punctuation followed by any supplementary code point also continues.
	 */
	private static boolean isSameEmojiRun(Character.UnicodeBlock block, Character.UnicodeBlock nextBlock, int codePoint) {
		if (block != Character.UnicodeBlock.EMOTICONS && block != Character.UnicodeBlock.DINGBATS || nextBlock != Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_PICTOGRAPHS && nextBlock != Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS && nextBlock != Character.UnicodeBlock.GENERAL_PUNCTUATION) {
			if (block == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
				if (nextBlock == Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS) {
					return true;
				} else if (nextBlock == Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_PICTOGRAPHS) {
					return true;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					if (nextBlock == Character.UnicodeBlock.SUPPLEMENTAL_SYMBOLS_AND_PICTOGRAPHS) {
						return true;
					}
				} else if (Character.isSupplementaryCodePoint(codePoint)) {
					return true;
				}

				return false;
			} else if (block == Character.UnicodeBlock.TAGS) {
				return nextBlock == Character.UnicodeBlock.TAGS;
			} else if (block == Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_PICTOGRAPHS && (nextBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION || nextBlock == Character.UnicodeBlock.VARIATION_SELECTORS || nextBlock == Character.UnicodeBlock.TAGS)) {
				return true;
			} else if (block == Character.UnicodeBlock.VARIATION_SELECTORS) {
				return nextBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION;
			} else if (block == Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS && nextBlock == Character.UnicodeBlock.VARIATION_SELECTORS) {
				return true;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && block == Character.UnicodeBlock.SUPPLEMENTAL_SYMBOLS_AND_PICTOGRAPHS && nextBlock == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
				return true;
			} else {
				return nextBlock == Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_PICTOGRAPHS;
			}
		} else {
			return true;
		}
	}

	/**
	 * Fills buffer with the chars decodeStream returns and reports success; on null or any
	 * throwable the buffer is cleared, so callers never see partial text.
	 */
	public static boolean readStreamInto(Context context, TextBuffer buffer, String path, InputStream stream, String charset, int limit) {
		try {
			char[] chars = decodeStream(context, path, stream, charset, limit);
			if (chars == null) {
				buffer.clear();
				return false;
			} else {
				buffer.wrap(chars);
				return true;
			}
		} catch (OutOfMemoryError | Exception e) {
			buffer.clear();
			return false;
		}
	}

	/**
	 * Same contract as readStreamInto, for a slice of a byte array decoded by decodeBytes.
	 */
	public static boolean decodeBytesInto(Context context, TextBuffer buffer, byte[] bytes, int offset, int length, String charset) {
		try {
			char[] chars = decodeBytes(context, bytes, offset, length, charset);
			if (chars == null) {
				buffer.clear();
				return false;
			} else {
				buffer.wrap(chars);
				return true;
			}
		} catch (OutOfMemoryError | Exception e) {
			buffer.clear();
			return false;
		}
	}

	public static TextEncoding detectFileEncoding(Context context, TextBuffer buffer, String path, TextEncoding encoding) {
		return detectFileEncodingLimited(context, buffer, path, encoding, -1);
	}

	/**
	 * ttAuto becomes "" so readTextFileLimited detects the charset; the name it reports is turned
	 * back into an encoding, and an empty name gives ttAuto.
	 */
	public static TextEncoding detectFileEncodingLimited(Context context, TextBuffer buffer, String path, TextEncoding encoding, int limit) {
		TextEncoding auto = TextEncoding.ttAuto;
		String charset = readTextFileLimited(context, buffer, path, encoding != auto ? TextEncoding.getCharsetName(encoding) : "", limit);
		return charset.isEmpty() ? auto : TextEncoding.fromCharsetName(charset);
	}

	/**
	 * Decodes stream with charset, up to limit chars (-1 for all); null on failure. When charset
	 * is null, empty or the ttAuto name, the file at path is opened a second time and its first
	 * 8192 bytes go to detectEncoding, so stream itself is not consumed by detection. An empty
	 * first read returns an empty array, and an end-of-file read returns null.
	 */
	public static char[] decodeStream(Context context, String path, InputStream stream, String charset, int limit) {
		try {
			bomLength = 0;
			if (stream == null) {
				return null;
			} else {
				TextEncoding auto = TextEncoding.ttAuto;
				if (TextUtils2.equalsNullable(charset, auto.name(), true)) {
					charset = "";
				}

				if (charset == null || charset.isEmpty()) {
					// Detect the charset from the start of the file
					InputStream probe = FileUtils.openInputStream(context, path);
					if (probe == null) {
						if (probe != null) {
							probe.close();
						}

						return null;
					}

					try {
						byte[] head = new byte[8192];
						int read = probe.read(head);
						if (read < 0) {
							probe.close();
							return null;
						}

						if (read == 0) {
							probe.close();
							return "".toCharArray();
						}

						TextEncoding detected = detectEncoding(head, read);
						if (detected == TextEncoding.ttAuto) {
							probe.close();
							return null;
						}

						ErrorCodeHolder.setCode(0);
						charset = TextEncoding.getCharsetName(detected);
					} catch (Throwable e) {
						try {
							probe.close();
						} catch (Throwable closeError) {
							e.addSuppressed(closeError);
						}

						throw e;
					}

					probe.close();
				}

				if (charset != null && !charset.isEmpty()) {
					// KS is this code's name for EUC-KR, which the Java charset lookup knows; KSSM
					// has no Java charset and is decoded with the local table instead.
					if (charset.equalsIgnoreCase("KS")) {
						charset = "EUC-KR";
					}

					if (charset.equalsIgnoreCase("KSSM")) {
						ErrorCodeHolder.setCode(0);
						return decodeKssm(context, DataReader.readBytes(stream, limit), -1);
					} else {
						ErrorCodeHolder.setCode(0);
						return DataReader.readChars(stream, charset, limit);
					}
				} else {
					return null;
				}
			}
		} catch (OutOfMemoryError | Exception e) {
			ErrorCodeHolder.setCode(-100);
			return null;
		}
	}

	/**
	 * Decodes length bytes from offset with charset; null or the ttAuto name means UTF-8, and a
	 * negative length means the rest of the array. bomLength is taken from the array start, not
	 * from offset, and is not skipped here: callers that want the mark dropped pass an offset past
	 * it, as decodeUtf8Into does. An unknown charset name or bad range throws inside, and null is
	 * returned.
	 */
	public static char[] decodeBytes(Context context, byte[] bytes, int offset, int length, String charset) {
		try {
			if (length < 0) {
				length = bytes.length - offset;
			}

			if (length < 0) {
				return null;
			} else {
				bomLength = detectBomLength(bytes, length);
				if (charset == null || charset.isEmpty()) {
					charset = "UTF-8";
				}

				if (TextUtils2.equalsNullable(charset, TextEncoding.ttAuto.name(), true)) {
					charset = "UTF-8";
				}

				if (charset.equalsIgnoreCase("KS")) {
					charset = "EUC-KR";
				}

				if (charset.equalsIgnoreCase("KSSM")) {
					return decodeKssm(context, Arrays.copyOfRange(bytes, offset, offset + length), -1);
				} else {
					char[] chars = (new String(bytes, offset, length, charset)).toCharArray();
					return chars;
				}
			}
		} catch (OutOfMemoryError | Exception e) {
			return null;
		}
	}

	/**
	 * A null array throws inside and yields null.
	 */
	public static char[] decodeBytesAll(Context context, byte[] bytes, String charset) {
		try {
			return decodeBytes(context, bytes, 0, bytes.length, charset);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Maps code points in U+3400 to U+9F9C and U+F900 to U+FA0B through hanjaMap, loading it on
	 * first use; other chars and a table that could not be loaded return ch unchanged. A zero
	 * entry also keeps ch.
	 */
	public static char mapIdeographChar(Context context, char ch) {
		if (ch >= 13312 && ch <= 40860 || ch >= '豈' && ch <= 64011) {
			if (!hanjaMapLoaded) {
				loadHanjaMap(context);
			}

			if (!hanjaMapLoaded) {
				return ch;
			}

			char mapped = hanjaMap[ch];
			if (mapped != 0) {
				ch = mapped;
			}
		}

		return ch;
	}

	/**
	 * Maps U+3041 to U+30F3 through the same hanjaMap table as mapIdeographChar, with the same
	 * load and zero-entry rules.
	 */
	public static char mapKanaChar(Context context, char ch) {
		if (ch >= 12353 && ch <= 12531) {
			if (!hanjaMapLoaded) {
				loadHanjaMap(context);
			}

			if (!hanjaMapLoaded) {
				return ch;
			}

			char mapped = hanjaMap[ch];
			if (mapped != 0) {
				ch = mapped;
			}
		}

		return ch;
	}

	/**
	 * Decodes the bytes as KSSM whatever they hold, and wraps the result in buffer; false leaves
	 * the buffer cleared.
	 */
	public static boolean decodeBytesToBuffer(Context context, TextBuffer buffer, byte[] bytes, int length) {
		try {
			buffer.clear();
			ErrorCodeHolder.setCode(-100);
			char[] chars = decodeKssm(context, bytes, length);
			if (chars != null) {
				buffer.wrap(chars);
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Decodes KSSM in two passes: the first counts output chars, a byte of 128 or more taking two
	 * bytes and any other one, and the second fills an array of that size. Example: 41 B0 A1 42
	 * counts three chars; B0 A1 becomes code 0xB0A1 and is looked up in the table. A negative
	 * length means the whole array; an empty input or a count above 2^27 gives null.
	 */
	public static char[] decodeKssm(Context context, byte[] bytes, int length) {
		ErrorCodeHolder.setCode(-100);
		bomLength = 0;
		if (length < 0) {
			length = bytes.length;
		}

		if (length > bytes.length) {
			length = bytes.length;
		}

		if (length == 0) {
			return null;
		} else {
			ErrorCodeHolder.setCode(-102);
			// Loads the table from assets on every call, since loadKssmMap does not cache it.
			char[] table = loadKssmMap(context);
			if (table == null) {
				return null;
			} else {
				int pos = 0;
				int scan = 0;
				int charCount = 0;

				for(; scan < length; ++charCount) {
					if ((bytes[scan] & 255) >= 128) {
						scan += 2;
					} else {
						++scan;
					}
				}

				try {
					ErrorCodeHolder.setCode(-2);
					if (charCount > 134217728) {
						return null;
					} else {
						char[] result = new char[charCount];
						ErrorCodeHolder.setCode(-100);
						int outPos = 0;

						while(pos < length) {
							char mapped;
							char code;
							if ((bytes[pos] & 255) < 128) {
								code = (char)(bytes[pos] & 255);
								mapped = code;
								++pos;
							} else {
								// A lone high byte at the end is dropped; it was counted in the
								// first pass, so the last array slot then stays zero.
								if (pos + 1 >= length) {
									break;
								}

								// Lead byte high, trail byte low: B0 A1 gives 0xB0A1 = 45217.
								code = (char)((bytes[pos] & 255) * 256 + (bytes[pos + 1] & 255));
								mapped = table[code];
								pos += 2;
							}

							// Fixed replacements for some KSSM punctuation codes
							if (code == '\ud934') {
								mapped = 183;
							} else if (code == '\ud935') {
								mapped = 8229;
							} else if (code == '\ud936') {
								mapped = 8230;
							} else if (code == '\udaa0') {
								mapped = 8764;
							} else if (code == '\ud4ae') {
								mapped = 8230;
							}

							// A zero mapping is dropped, so the returned array keeps its counted
							// length with zeros at the end in place of dropped chars.
							if (mapped != 0) {
								result[outPos] = mapped;
								++outPos;
								if (outPos >= charCount) {
									break;
								}
							}
						}

						ErrorCodeHolder.setCode(0);
						return result;
					}
				} catch (OutOfMemoryError | Exception e) {
					return null;
				}
			}
		}
	}

	/**
	 * Decodes UTF-8 into buffer after skipping a leading byte order mark. A negative length means
	 * everything after the mark, and longer lengths are clipped to it. Capacity is reserved at 1.4
	 * chars per byte: 100 bytes with a 3-byte mark give 97 and (int)(97 × 1.4) = 135. A capacity
	 * of 2^28 or more, or an empty input, gives false.
	 */
	public static boolean decodeUtf8Into(Context context, TextBuffer buffer, byte[] bytes, int length) {
		try {
			bomLength = detectBomLength(bytes, bytes.length);
			buffer.clear();
			ErrorCodeHolder.setCode(-100);
			if (length < 0) {
				length = bytes.length - bomLength;
			}

			if (length > bytes.length - bomLength) {
				length = bytes.length - bomLength;
			}

			if (length <= 0) {
				return false;
			} else {
				ErrorCodeHolder.setCode(-102);
				int capacity = (int)((float)length * 1.4F);
				if (capacity >= 268435456) {
					return false;
				} else {
					ErrorCodeHolder.setCode(-2);
					buffer.reserve(capacity);
					buffer.clear();
					ErrorCodeHolder.setCode(-100);
					// bomLength is passed as the offset, which is how the mark is left out of the
					// decoded text.
					if (!decodeBytesInto(context, buffer, bytes, bomLength, length, TextEncoding.getCharsetName(TextEncoding.ttUTF8))) {
						return false;
					} else {
						ErrorCodeHolder.setCode(0);
						return true;
					}
				}
			}
		} catch (OutOfMemoryError | Exception e) {
			return false;
		}
	}

	/**
	 * Uses the buffer's size as the end bound, so chars past it are never joined.
	 */
	public static int findCharBoundary(TextBuffer buffer, int start, boolean joinSequences) {
		return measureCharUnit(buffer.chars, start, buffer.size(), joinSequences);
	}

	// Number of chars that form one unit at start, joining emoji and symbol sequences when asked
	public static int measureCharUnit(char[] chars, int start, int end, boolean joinSequences) {
		// The result is at least 1 whenever start < end, so a caller advancing by it always moves
		// forward.
		if (start >= end) {
			return 1;
		} else {
			int count = 1;

			try {
				char first = chars[start];
				// A U+FEFF char is always its own unit.
				if (first == '\ufeff') {
					return 1;
				}

				boolean identifierStart = false;
				boolean asciiFirst = false;
				boolean symbol = false;
				// An ASCII first char is a unit of 1 unless joining is on, and then it can absorb
				// only one following combining mark for symbols: '#' followed by U+20E3 gives 2.
				if (first <= 127) {
					if (preferSingleByte || !joinSequences) {
						return 1;
					}

					asciiFirst = true;
				}

				int codePoint = Character.codePointAt(chars, start, end);
				if (!Character.isValidCodePoint(codePoint)) {
					return 1;
				}

				count = Character.charCount(codePoint);
				if (!preferSingleByte && joinSequences) {
					int next = start + count;
					if (next >= end) {
						return count;
					}

					try {
						// A following ASCII char ends the unit at once.
						if (chars[next] <= 127) {
							return count;
						}
					} catch (Exception e) {
					}

					Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
					if (block == null) {
						return count;
					}

					if (asciiFirst) {
						try {
							int nextCodePoint = Character.codePointAt(chars, next, end);
							if (!Character.isValidCodePoint(nextCodePoint)) {
								return count;
							}

							Character.UnicodeBlock nextBlock = Character.UnicodeBlock.of(nextCodePoint);
							if (nextBlock == null) {
								return count;
							}

							if (nextBlock == Character.UnicodeBlock.COMBINING_MARKS_FOR_SYMBOLS) {
								count += Character.charCount(nextCodePoint);
								return count;
							}

							return count;
						} catch (Exception e) {
						}
					}

					try {
						// Letters in CJK and Latin blocks stand alone, so each ideograph or kana
						// is its own unit.
						if (isCjkBlock(block)) {
							return count;
						}

						identifierStart = Character.isUnicodeIdentifierStart(codePoint);

						try {
							symbol = isSymbolBlock(block);
							if (symbol) {
								identifierStart = true;
							}

							// A non-identifier code point that needs a surrogate pair is still
							// allowed to start a sequence.
							if (!identifierStart && count >= 2) {
								identifierStart = true;
							}
						} catch (Exception e) {
						}

						if (!identifierStart) {
							return count;
						}
					} catch (Exception e) {
						return count;
					}

					// Example: a flag of two regional indicators (four chars) gives count 2 for
					// the first, then the loop adds the second for 4, and stops because its block
					// is Enclosed Alphanumeric Supplement. A Devanagari letter keeps absorbing
					// marks and letters until a Basic Latin or other CJK-listed block, or 12
					// steps.
					if (joinSequences && lookAhead && next + 1 < end) {
						for(int step = 0; step < 12; ++step) {
							int pos = start + count;
							if (pos >= end) {
								break;
							}

							try {
								int nextCodePoint = Character.codePointAt(chars, pos, end);
								if (!Character.isValidCodePoint(nextCodePoint)) {
									break;
								}

								Character.UnicodeBlock nextBlock = Character.UnicodeBlock.of(nextCodePoint);
								if (nextBlock == null) {
									break;
								}

								if (symbol && !isSameEmojiRun(block, nextBlock, nextCodePoint)) {
									break;
								}

								// Two BMP code points are joined only when the run involves
								// Miscellaneous Technical, Devanagari, Bengali, a variation
								// selector, general punctuation, tags or pictographs; any other
								// BMP pair stops here.
								if (!Character.isSupplementaryCodePoint(codePoint) && !Character.isSupplementaryCodePoint(nextCodePoint) && block != Character.UnicodeBlock.MISCELLANEOUS_TECHNICAL && block != Character.UnicodeBlock.DEVANAGARI && block != Character.UnicodeBlock.BENGALI && nextBlock != Character.UnicodeBlock.VARIATION_SELECTORS) {
									if (block != Character.UnicodeBlock.GENERAL_PUNCTUATION && nextBlock != Character.UnicodeBlock.GENERAL_PUNCTUATION && block != Character.UnicodeBlock.TAGS && nextBlock != Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS_AND_PICTOGRAPHS) {
										break;
									}
								}

								if (isCjkBlock(nextBlock)) {
									break;
								}

								count += Character.charCount(nextCodePoint);
								// This block holds the regional indicators, so a pair of them is
								// joined and the unit ends.
								if (nextBlock == Character.UnicodeBlock.ENCLOSED_ALPHANUMERIC_SUPPLEMENT) {
									break;
								}

								codePoint = nextCodePoint;
								block = nextBlock;
							} catch (Exception e) {
								break;
							}
						}
					}

					return count;
				} else {
					return count;
				}
			} catch (Exception e) {
				if (count < 1) {
					count = 1;
				}

				return count;
			}
		}
	}

	/**
	 * Same detection as detectEncoding but returns a Java charset name, and UniversalDetector's
	 * own name when it gives one that is not empty and not US-. Before scoring, a zero byte in the
	 * first ten bytes gives UTF-16LE, but only when the UTF-8 check failed: 41 00 42 00 passes as
	 * UTF-8 because the check stops at the zero, while 00 41 fails it and gives UTF-16LE. Any
	 * exception yields "UTF-8".
	 */
	public static String detectCharsetName(byte[] bytes, int sampleLength) {
		try {
			bomLength = 0;
			int length = bytes.length;
			if (sampleLength <= 0) {
				sampleLength = 10240;
			}

			if (length < sampleLength) {
				sampleLength = length;
			}

			if (length >= utf8Bom.length && TextUtils2.compareBytes(bytes, utf8Bom, utf8Bom.length) == 0) {
				bomLength = utf8Bom.length;
				return "UTF-8";
			} else {
				if (length >= 2 && TextUtils2.compareBytes(bytes, utf16LeBom, utf16LeBom.length) == 0) {
					bomLength = 2;
					return "UTF-16LE";
				}

				if (length >= 2 && TextUtils2.compareBytes(bytes, utf16BeBom, utf16BeBom.length) == 0) {
					bomLength = 2;
					return "UTF-16BE";
				}

				TextEncoding preset = detectDefault(bytes, sampleLength);
				if (preset != TextEncoding.ttAuto) {
					if (preset == TextEncoding.ttUNICODE_BE) {
						return "UTF-16BE";
					}

					if (preset == TextEncoding.ttUNICODE) {
						return "UTF-16LE";
					}
				}

				if (isUtf8Text(bytes, sampleLength)) {
					return "UTF-8";
				}

				// A zero byte near the start suggests UTF-16 without a byte order mark
				for(int index = 0; index < length && index < 10; ++index) {
					if ((bytes[index] & 255) == 0) {
						return "UTF-16LE";
					}
				}

				EucKrScorer eucKrScorer = new EucKrScorer();
				KssmScorer kssmScorer = new KssmScorer();
				SjisScorer sjisScorer = new SjisScorer();
				EucJpScorer eucJpScorer = new EucJpScorer();
				CharScorer gbScorer = new GbScorer();
				CharScorer big5Scorer = new Big5Scorer();
				boolean fullScoring = CharScorer.isKoreanLocale();
				int pos = 0;
				int highBytes = 0;
				int pairCount = 0;

				while(pos < sampleLength) {
					if ((bytes[pos] & 255) < 128) {
						++pos;
					} else {
						++highBytes;
						++pairCount;
						if (pos + 1 >= sampleLength) {
							break;
						}

						eucKrScorer.feed(bytes, pos);
						if (fullScoring) {
							kssmScorer.feed(bytes, pos);
						}

						sjisScorer.feed(bytes, pos);
						eucJpScorer.feed(bytes, pos);
						gbScorer.feed(bytes, pos);
						big5Scorer.feed(bytes, pos);
						pos += 2;
					}
				}

				double ksScore = eucKrScorer.score();
				double kssmScore = kssmScorer.score();
				double sjisScore = sjisScorer.score();
				double eucJpScore = eucJpScorer.score();
				double gbScore = gbScorer.score() * (double)scoreScale;
				double big5Score = big5Scorer.score();
				if (!fullScoring) {
					ksScore = (double)(int)(ksScore * 0.35F);
					kssmScore = (double)(int)(kssmScore * 0.35F);
				} else {
					sjisScore = (double)(int)(sjisScore * 0.8F);
					eucJpScore = (double)(int)(eucJpScore * 0.8F);
				}

				int threshold;
				if (fullScoring) {
					threshold = highBytes / 4;
					if (threshold > 50) {
						threshold = 50;
					}
				} else {
					threshold = (int)(highBytes * 0.35F);
				}

				if (threshold > pairCount) {
					threshold = pairCount;
				}

				TextEncoding result = TextEncoding.ttUTF8;
				double minimum = (double)threshold;
				double best = 0.0D;
				if (eucJpScore > minimum && eucJpScore > 0.0D) {
					result = TextEncoding.ttEUCJP;
					best = eucJpScore;
				}

				if (sjisScore > minimum && sjisScore > best) {
					result = TextEncoding.ttSJIS;
					best = sjisScore;
				}

				if (gbScore > minimum && gbScore > best) {
					result = TextEncoding.ttGB18030;
					best = gbScore;
				}

				if (big5Score > minimum && big5Score > best) {
					result = TextEncoding.ttBIG5;
					best = big5Score;
				}

				if (kssmScore > minimum && kssmScore > best) {
					result = TextEncoding.ttKSSM;
					best = kssmScore;
				}

				if (ksScore > minimum && ksScore > best) {
					result = TextEncoding.ttKS;
				}

				// KSSM has no Java charset, so its name is returned as the local label
				// decodeStream and decodeBytes recognize.
				if (result == TextEncoding.ttKSSM) {
					return "KSSM";
				}

				if (result == TextEncoding.ttKS && ksScore > eucJpScore * 2.0D) {
					return "EUC-KR";
				}

				try {
					UniversalDetector detector = new UniversalDetector();
					detector.handleData(bytes, 0, sampleLength);
					detector.dataEnd();
					String detected = detector.getDetectedCharset();
					if (detected != null && !detected.isEmpty() && !detected.startsWith("US-")) {
						return detected;
					}
				} catch (Exception e) {
				}

				// With no usable detector answer the score winner's charset name is returned,
				// UTF-8 when nothing beat the threshold.
				return TextEncoding.getCharsetName(result);
			}
		} catch (Exception e) {
			return "UTF-8";
		}
	}

	/**
	 * Returns charset when it is given, else the charset detected from the first bytes of the
	 * file, else "". charset must not be null; "" or the ttAuto name asks for detection. A null or
	 * empty path returns "". Error codes: -1 for an unopenable file or any exception, -15 for a
	 * negative available count, -102 for 2^27 bytes or more, 0 on success.
	 */
	public static String resolveCharset(Context context, String path, String charset) {
		ErrorCodeHolder.setCode(-100);
		resetBomLength();
		if (path != null && !path.isEmpty()) {
			if (!charset.isEmpty() && TextUtils2.equalsNullable(charset, TextEncoding.ttAuto.name(), true)) {
				charset = "";
			}

			if (!charset.isEmpty()) {
				ErrorCodeHolder.setCode(0);
				return charset;
			} else {
				try {
					FileInputStream stream = FileUtils.openInputStream(context, path);
					// Each break from this block closes the stream and returns "", so only a
					// completed detection reaches the normal return.
					unreadable: {
						try {
							if (stream == null) {
								ErrorCodeHolder.setCode(-1);
								break unreadable;
							}

							long available = (long)stream.available();
							if (available < 0L) {
								ErrorCodeHolder.setCode(-15);
								break unreadable;
							}

							if (available >= 134217728L) {
								ErrorCodeHolder.setCode(-102);
								break unreadable;
							}

							if (available == 0L) {
								break unreadable;
							}

							// At most 8192 bytes are sampled, fewer when available() reports less.
							int size = 8192;
							if (8192L > available) {
								size = (int)available;
							}

							if (size <= 0) {
								break unreadable;
							}

							byte[] head = new byte[size];
							int read = stream.read(head, 0, size);
							if (read <= 0) {
								break unreadable;
							}

							if (charset.isEmpty()) {
								resetBomLength();
								charset = detectCharsetName(head, read);
							}

							if (charset.isEmpty()) {
								break unreadable;
							}

							ErrorCodeHolder.setCode(0);
						} catch (Throwable e) {
							if (stream != null) {
								try {
									stream.close();
								} catch (Throwable closeError) {
									e.addSuppressed(closeError);
								}
							}

							throw e;
						}

						stream.close();
						return charset;
					}

					if (stream != null) {
						stream.close();
					}

					return "";
				} catch (Exception e) {
					ErrorCodeHolder.setCode(-1);
					return "";
				}
			}
		} else {
			return "";
		}
	}

	/**
	 * Returns 3 for a UTF-8 mark, 2 for either UTF-16 mark and 0 otherwise, storing the result in
	 * bomLength. The UTF-16 tests run after the UTF-8 one, but their first bytes differ, so at
	 * most one matches. Example: EF BB BF 41 gives 3; FF FE 41 00 gives 2.
	 */
	public static int detectBomLength(byte[] bytes, int length) {
		bomLength = 0;
		if (length >= utf8Bom.length && TextUtils2.compareBytes(bytes, utf8Bom, utf8Bom.length) == 0) {
			bomLength = utf8Bom.length;
		}

		if (length >= 2 && TextUtils2.compareBytes(bytes, utf16LeBom, utf16LeBom.length) == 0) {
			bomLength = 2;
		} else if (length >= 2 && TextUtils2.compareBytes(bytes, utf16BeBom, utf16BeBom.length) == 0) {
			bomLength = 2;
		}

		return bomLength;
	}

	public static void resetBomLength() {
		bomLength = 0;
	}

	/**
	 * Tests only U+0901 to U+09FE; the Arabic range is left out.
	 */
	public static boolean isIndicChar(char ch) {
		return isIndicScript(ch, false);
	}

	/** A new run of text is decoded: the byte order mark found last no longer applies. */
	public static void reset() {
		resetBomLength();
	}

	/** Reads the file into buffer (up to limit characters, -1 for all); the encoding read, ttAuto when nothing could be read. */
	public static TextEncoding readTextLimited(Context context, TextBuffer buffer, String path, TextEncoding encoding, int limit) {
		return detectFileEncodingLimited(context, buffer, path, encoding, limit);
	}

	/**
	 * Reads the whole file; same result rules as readTextLimited.
	 */
	public static TextEncoding readText(Context context, TextBuffer buffer, String path, TextEncoding encoding) {
		return detectFileEncoding(context, buffer, path, encoding);
	}

	/**
	 * Same as decodeStream, including the second open of path when charset is empty.
	 */
	public static char[] decodeChars(Context context, String path, InputStream stream, String charset, int limit) {
		return decodeStream(context, path, stream, charset, limit);
	}

	/** The whole text of a file, its charset detected; null when it cannot be read. */
	public static char[] readChars(String path) {
		if (path == null || path.isEmpty()) return null;
		// The context comes from the application holder, and decodeStream uses it to reopen path
		// for charset detection.
		Context context = app.config.ContextUtils.getCurrentAppContext();
		// Passing "" makes decodeStream detect the charset; the stream is closed by
		// try-with-resources whatever the result.
		try (InputStream in = new FileInputStream(path)) {
			return decodeStream(context, path, in, "", -1);
		} catch (Exception e) {
			return null;
		}
	}
}
