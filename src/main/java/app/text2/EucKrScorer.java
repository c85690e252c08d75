package app.text2;

/**
 * EUC-KR (KS X 1001, with the CP949 extension): lead and trail A1-FE, Hangul syllables on rows
 * B0-C8, Hanja on CA-FD; CP949 adds syllables with leads 81-C6 and trails 41-5A, 61-7A, 81-FE.
 */
public class EucKrScorer extends CharScorer {
	@Override
	protected int weigh(int lead, int trail) {
		if (in(lead, 0xA1, 0xFE) && in(trail, 0xA1, 0xFE)) {
			if (in(lead, 0xB0, 0xC8)) return CORE;
			if (lead == 0xC9 || lead == 0xFE) return NONE;
			return VALID;
		}
		if (in(lead, 0x81, 0xC6) && (in(trail, 0x41, 0x5A) || in(trail, 0x61, 0x7A) || in(trail, 0x81, 0xFE))) return VALID;
		return INVALID;
	}
}
