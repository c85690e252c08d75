package app.text2;

/**
 * Big5: leads A1-F9 with trails 40-7E and A1-FE; frequent Hanzi on A440-C67E, less frequent on
 * C940-F9D5. A trail below 7F is what sets Big5 apart from the EUC codes.
 */
public class Big5Scorer extends CharScorer {
	@Override
	protected int weigh(int lead, int trail) {
		if (in(lead, 0xA1, 0xF9) && (in(trail, 0x40, 0x7E) || in(trail, 0xA1, 0xFE))) {
			if (in(lead, 0xC6, 0xC8) && lead != 0xC6) return NONE;
			if (trail <= 0x7E && (in(lead, 0xA4, 0xC6) || in(lead, 0xC9, 0xF9))) return CORE;
			return VALID;
		}
		return INVALID;
	}
}
