package app.text2;

/**
 * EUC-JP: lead and trail A1-FE, hiragana on row A4, katakana on A5, kanji from B0; 8E starts a
 * half-width katakana (A1-DF) and 8F a three-byte JIS X 0212 code.
 */
public class EucJpScorer extends CharScorer {
	@Override
	protected int weigh(int lead, int trail) {
		if (in(lead, 0xA1, 0xFE) && in(trail, 0xA1, 0xFE)) {
			if (lead == 0xA4 || lead == 0xA5) return CORE;
			if (in(lead, 0xA9, 0xAF) || in(lead, 0xF5, 0xFE)) return NONE;
			return VALID;
		}
		if (lead == 0x8E) return in(trail, 0xA1, 0xDF) ? VALID : INVALID;
		if (lead == 0x8F) return in(trail, 0xA1, 0xFE) ? NONE : INVALID;
		return INVALID;
	}
}
