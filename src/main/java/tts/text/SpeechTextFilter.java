package tts.text;

import java.util.Locale;

import app.text.TextBuffer;

/**
 * Cleans a text before it is read aloud: markup tags out (skipTags), symbols read as a pause
 * (spec), Hanja left out (hanja), Latin words left out unless English is read (english) or the
 * reading language is English.
 */
public class SpeechTextFilter {
	private boolean spec;
	private boolean hanja;
	private boolean english = true;
	private boolean skipTags;
	private Locale locale = Locale.ENGLISH;

	public static SpeechTextFilter create() {
		return new SpeechTextFilter();
	}

	public SpeechTextFilter spec(boolean on) {
		spec = on;
		return this;
	}

	public SpeechTextFilter hanja(boolean on) {
		hanja = on;
		return this;
	}

	public SpeechTextFilter english(boolean on) {
		english = on;
		return this;
	}

	public SpeechTextFilter locale(Locale l) {
		if (l != null) locale = l;
		return this;
	}

	public SpeechTextFilter skipTags(boolean on) {
		skipTags = on;
		return this;
	}

	public void apply(TextBuffer target) {
		if (target == null) return;
		String text = target.asString();
		if (skipTags) text = text.replaceAll("<[^<>]*>", " ");
		boolean dropLatin = !english && !"en".equals(locale.getLanguage());
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (hanja && Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) continue;
			if (dropLatin && c < 0x250 && Character.isLetter(c)) continue;
			if (spec && isSymbol(c)) {
				out.append(' ');
				continue;
			}
			out.append(c);
		}
		target.setString(out.toString());
	}

	private static boolean isSymbol(char c) {
		switch (Character.getType(c)) {
			case Character.MATH_SYMBOL:
			case Character.CURRENCY_SYMBOL:
			case Character.MODIFIER_SYMBOL:
			case Character.OTHER_SYMBOL:
				return true;
			default:
				return false;
		}
	}
}
