package app.text2;

/**
 * GB2312 with the GBK and GB18030 extensions: GB2312 has lead and trail A1-FE (symbols A1-A9,
 * Hanzi B0-F7); GBK adds leads 81-FE with trails 40-7E and 80-FE; GB18030 four-byte codes have a
 * digit 30-39 as second byte.
 */
public class GbScorer extends CharScorer {
	@Override
	protected int weigh(int lead, int trail) {
		if (in(lead, 0xA1, 0xF7) && in(trail, 0xA1, 0xFE)) {
			if (in(lead, 0xAA, 0xAF)) return NONE;
			return VALID;
		}
		if (in(lead, 0x81, 0xFE) && (in(trail, 0x40, 0x7E) || in(trail, 0x80, 0xFE))) return VALID;
		if (in(lead, 0x81, 0xFE) && in(trail, 0x30, 0x39)) return NONE;
		return INVALID;
	}
}
