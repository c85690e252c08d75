package app.text2;

import java.util.Locale;

/**
 * Scores how well a sample reads in one double-byte encoding. TextDecoder feeds it the position of
 * every byte pair that starts with a high byte; each pair adds the weight the encoding gives it:
 * CORE for a character of the script the encoding is mostly used for, VALID for any other
 * character it defines, NONE where the pair is not a double-byte code there, and INVALID for a
 * code the encoding does not have.
 */
public abstract class CharScorer {
	protected static final int CORE = 2;
	protected static final int VALID = 1;
	protected static final int NONE = 0;
	protected static final int INVALID = -2;

	private double total;

	/**
	 * Full scoring (the Korean scorers weighed in whole, KSSM among them) is for a Korean locale.
	 */
	public static boolean isKoreanLocale() {
		return "ko".equalsIgnoreCase(Locale.getDefault().getLanguage());
	}

	public void feed(byte[] bytes, int pos) {
		if (pos < 0 || pos + 1 >= bytes.length) return;
		total += weigh(bytes[pos] & 255, bytes[pos + 1] & 255);
	}

	public double score() {
		return total;
	}

	protected abstract int weigh(int lead, int trail);

	protected static boolean in(int value, int low, int high) {
		return value >= low && value <= high;
	}
}
