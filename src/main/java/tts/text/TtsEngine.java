package tts.text;

import app.text.TextBuffer;

/** Applies a dictionary's enabled rules to a text, in list order. */
public class TtsEngine {
	private DictionaryData dictionary;

	public TtsEngine() {
	}

	public TtsEngine(DictionaryData dictionary) {
		this.dictionary = dictionary;
	}

	public void setDictionary(DictionaryData dictionary) {
		this.dictionary = dictionary;
	}

	public boolean isEmpty() {
		return dictionary == null || dictionary.isEmpty();
	}

	/** Plain text rules, replaced in the buffer. */
	public void apply(TextBuffer target) {
		if (isEmpty() || target == null) return;
		for (int i = 0; i < dictionary.size(); i++) {
			Replacement r = dictionary.get(i);
			if (!r.enabled || r.pattern.isEmpty()) continue;
			target.replaceAllStrings(0, r.pattern, r.replacement, false, false);
		}
	}

	/** Rules holding '[' are character classes and go as patterns, the others as plain text. */
	public void replace(TextBuffer target) {
		if (isEmpty() || target == null) return;
		String text = target.asString();
		for (int i = 0; i < dictionary.size(); i++) {
			Replacement r = dictionary.get(i);
			if (!r.enabled || r.pattern.isEmpty()) continue;
			try {
				if (r.pattern.contains("[")) text = text.replaceAll(r.pattern, r.replacement);
				else text = text.replace(r.pattern, r.replacement);
			} catch (Exception ignored) {
			}
		}
		target.setString(text);
	}
}
