package app.text2;

import java.nio.charset.Charset;

/**
 * Text encodings the reader can decode. ttAuto asks for detection; KS is EUC-KR and KSSM the
 * Korean Johab code that TextDecoder maps through its own table.
 */
public enum TextEncoding {
	ttAuto(""),
	ttUTF8("UTF-8"),
	ttUNICODE("UTF-16LE"),
	ttUNICODE_BE("UTF-16BE"),
	ttKS("EUC-KR"),
	ttKSSM("KSSM"),
	ttSJIS("Shift_JIS"),
	ttEUCJP("EUC-JP"),
	ttGB2312("GB2312"),
	ttGBK("GBK"),
	ttGB18030("GB18030"),
	ttBIG5("Big5");

	private final String charsetName;

	TextEncoding(String charsetName) {
		this.charsetName = charsetName;
	}

	public static String getCharsetName(TextEncoding encoding) {
		return encoding == null ? "" : encoding.charsetName;
	}

	/**
	 * Takes a charset name, one of its aliases or a constant's name; anything else is ttAuto.
	 */
	public static TextEncoding fromCharsetName(String name) {
		if (name == null || name.isEmpty()) return ttAuto;
		if (name.equalsIgnoreCase("KS")) return ttKS;
		for (TextEncoding encoding : values()) {
			if (encoding.charsetName.equalsIgnoreCase(name) || encoding.name().equalsIgnoreCase(name)) return encoding;
		}
		try {
			String canonical = Charset.forName(name).name();
			for (TextEncoding encoding : values()) {
				if (encoding.charsetName.equalsIgnoreCase(canonical)) return encoding;
			}
		} catch (Exception e) {
		}
		return ttAuto;
	}
}
