package app.text2;

/**
 * KSSM (Johab): a Hangul syllable is 1 iiiii vvvvv fffff with initial 2-20, vowel 3-7, 10-15,
 * 18-23 or 26-29 and final 1-17 or 19-29. Trails from A1 up are also EUC-KR codes, so only a
 * syllable whose trail lies below A1 counts as the core of this encoding.
 */
public class KssmScorer extends CharScorer {
	@Override
	protected int weigh(int lead, int trail) {
		if (in(lead, 0x84, 0xD3)) {
			int code = lead << 8 | trail;
			int initial = code >> 10 & 31;
			int vowel = code >> 5 & 31;
			int fin = code & 31;
			boolean vowelOk = in(vowel, 3, 7) || in(vowel, 10, 15) || in(vowel, 18, 23) || in(vowel, 26, 29);
			boolean finalOk = in(fin, 1, 17) || in(fin, 19, 29);
			if (in(initial, 2, 20) && vowelOk && finalOk) return trail < 0xA1 ? CORE : VALID;
			return INVALID;
		}
		if (in(lead, 0xD8, 0xDE) || in(lead, 0xE0, 0xF9)) {
			return in(trail, 0x31, 0x7E) || in(trail, 0x91, 0xFE) ? VALID : INVALID;
		}
		return INVALID;
	}

    /** A link-style reference: relative to the document (no scheme, not an absolute path). */
    public static boolean isLink(String s) {
        return s != null && !s.isEmpty() && !s.startsWith("/") && !s.contains("://");
    }

}
