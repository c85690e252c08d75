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

	/** The second choice of the dictionary editors (spaced entry); kept in the value by toValue. */
	public boolean spaced = false;

	private static final String SPACED_VALUE = "1";

	/** The find text as shown to the user: spaces are stored as DEL (0x7f) and shown as spaces. */
	public String getText() {
		return source.replace('\u007f', ' ');
	}

	public boolean isSpaced() {
		return spaced || SPACED_VALUE.equals(target);
	}

	/** The value an editor stores for the entry: its spaced choice. */
	public static String toValue(Replacement item) {
		return item != null && item.isSpaced() ? SPACED_VALUE : "0";
	}

	/** A find text as a dictionary line can hold it: no '=', CR or LF, no outer blanks. */
	public static String normalize(String text) {
		if (text == null) return "";
		return text.replace("=", "").replace("\r", "").replace("\n", "").trim();
	}
}
