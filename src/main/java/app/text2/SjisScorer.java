package app.text2;

/**
 * Shift_JIS: leads 81-9F and E0-FC with trails 40-7E and 80-FC; hiragana on 82 9F-F1, katakana on
 * 83 40-96. Bytes A1-DF are single half-width katakana, so a pair starting there is no
 * double-byte code.
 */
public class SjisScorer extends CharScorer {
	@Override
	protected int weigh(int lead, int trail) {
		if (in(lead, 0xA1, 0xDF)) return NONE;
		if ((in(lead, 0x81, 0x9F) || in(lead, 0xE0, 0xFC)) && (in(trail, 0x40, 0x7E) || in(trail, 0x80, 0xFC))) {
			if (lead == 0x82 && in(trail, 0x9F, 0xF1)) return CORE;
			if (lead == 0x83 && in(trail, 0x40, 0x96)) return CORE;
			return VALID;
		}
		return INVALID;
	}
}
