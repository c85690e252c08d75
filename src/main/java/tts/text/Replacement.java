package tts.text;

/** One rule of a replace or read-aloud dictionary: what to find, what to put instead, on or off. */
public class Replacement {
	public String source;
	public String target;
	/** The find and put texts as applied (set from source and target). */
	public String pattern;
	public String replacement;
	public boolean enabled = true;

	public Replacement(String source) {
		this(source, "");
	}

	public Replacement(String source, String target) {
		this.source = source == null ? "" : source;
		this.target = target == null ? "" : target;
		this.pattern = this.source;
		this.replacement = this.target;
	}

	public String getPattern() {
		return source;
	}

	public String getReplacement() {
		return target;
	}

	public String getSourceText() {
		return source;
	}

	public String getTargetText() {
		return target;
	}
}
