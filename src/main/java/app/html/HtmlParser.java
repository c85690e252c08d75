package app.html;

import android.content.Context;

import app.config.AppUtils;
import app.config.ArgbColor;
import app.doc.ReaderSession;
import app.files.FileType;
import app.text.AttributeMap;
import app.text.StringStack;
import app.text.TextBuffer;
import app.text2.TextDecoder;
import app.viewer.FileBrowser;
import textutil.TextUtils2;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class HtmlParser {
	public static boolean convertTables = true;
	private static class ParseState {
		public boolean inSection = false;
		public boolean inHeader = false;
		public boolean inPre = false;
		public boolean inListItem = false;
		public boolean skipNextSpace = false;
		public int listDepth = 0;
		public int divDepth = 0;
		public int asideDepth = 0;
	}
	private final StringStack tagStack = new StringStack();
	private final ParseState state = new ParseState();
	private final AttributeMap attributes = new AttributeMap();
	private final TextBuffer textBuffer = new TextBuffer(65536);
	private final TextBuffer rubyBuffer = new TextBuffer();
	boolean pendingParagraph = true;
	boolean hasBidiText = false;
	int parsePos = 0;
	private ComputedStyle currentStyle = null;
	private ParseOptions styleSheet = null;
	private BookFormat bookFormat = BookFormat.EPUB;
	private boolean internalLinks = false;
	private CssParser styleRules = null;
	private BookContext bookContext = null;
	private TextBuffer output = null;
	private TextBuffer input = null;
	private String resourceBase = "";
	private String chapterPath = "";
	private String fallbackText = "";
	private List replaceFrom = null;
	private List replaceTo = null;
	private String currentClassSelector = "";
	private boolean hasClassSelector = false;
	private ImageTextTracker imageTracker = null;
	private ReaderSession book = null;
	private boolean imageOnlyFlag = false;

	private boolean inHeading = false;
	private boolean suppressOutput = false;
	private BidiMode bidiState = BidiMode.ZERO_LEFT_RIGHT;
	private BidiMode bidiOverride = BidiMode.NONE;
	private int lastBreakPos = -1;
	private int columnPos = 0;
	private int bidiMarkPos = -1;

	public HtmlParser(ReaderSession book) {
		this.book = book;
	}

	private static void decodeStyle(ComputedStyle style, char[] chars, int offset) {
		try {
			char code = chars[offset + 1];
			if (code != 'z') {
				style.bold = StyleFlag.fromCode(code - 48);
			}
			code = chars[offset];
			if (code != 'z') {
				style.fontSize = StyleFlag.fromCode(code - 48);
			}
			code = chars[offset + 2];
			if (code != 'z') {
				style.italic = StyleFlag.fromCode(code - 48);
			}
			code = chars[offset + 3];
			if (code != 'z') {
				style.decoration = code == '1' ? StyleFlag.UNDERLINE : code == '2' ? StyleFlag.OVERLINE : StyleFlag.FALSE;
			}
			code = chars[offset + 4];
			if (code != 'z') {
				style.strikeThrough = StyleFlag.fromCode(code - 48);
			}
			code = chars[offset + 6];
			if (code != 'z') {
				style.link = StyleFlag.fromCode(code - 48);
			}
			code = chars[offset + 10];
			if (code != 'z') {
				style.highlight = StyleFlag.fromCode(code - 48);
			}
			code = chars[offset + 7];
			if (code != 'z') {
				style.aside = StyleFlag.fromCode(code - 48);
			}
			code = chars[offset + 12];
			if (code != 'z') {
				style.breakAfter = StyleFlag.fromCode(code - 48);
			}
			style.superscript = chars[offset + 11] == '1';
			style.modified = false;
			code = chars[offset + 5];
			if (code != 'z' && code != '0') {
				if (code == '2') {
					style.align = TextAlign.CENTER;
				} else if (code == '3') {
					style.align = TextAlign.RIGHT;
				} else {
					style.align = TextAlign.LEFT;
				}
			}
			try {
				code = chars[offset + 8];
				if (code != 'z') {
					style.fontFace = code - 48;
				}
				if (style.fontFace < 0) {
					style.fontFace = -1;
				}
			} catch (Exception ex) {
			}
			try {
				code = chars[offset + 9];
				if (code != 'z') {
					style.spacing = code - 48;
				}
				if (style.spacing < 0) {
					style.spacing = -1;
				}
			} catch (Exception ex) {
			}
			try {
				code = chars[offset + 13];
				if (code != 'z') {
					style.sizeStep = hexDigitValue(code);
				}
			} catch (Exception ex) {
			}
			style.color = decodeColor(chars, offset + 14, style.color);
			style.backgroundColor = decodeColor(chars, offset + 22, style.backgroundColor);
		} catch (Exception ex) {
		}
	}

	public static String extractSrcUrl(String baseDir, String defaultPage, String tagText) {
		return extractAttributeUrl(baseDir, defaultPage, tagText, "");
	}

	public static String extractAttributeUrl(String baseDir, String defaultPage, String tagText, String attrHint) {
		TextBuffer tagBuffer = new TextBuffer(tagText);
		int valueStart;
		int prefixLength;
		if (attrHint != null && !attrHint.isEmpty()) {
			valueStart = tagBuffer.indexOfStringFrom(0, attrHint + "=", true);
			prefixLength = (attrHint + "=").length();
		} else {
			valueStart = tagBuffer.indexOfStringFrom(0, "src=", true);
			if (valueStart < 0) {
				valueStart = tagBuffer.indexOfStringFrom(0, "xlink:href=", true);
				prefixLength = "xlink:href=".length();
			} else {
				prefixLength = "src=".length();
			}
		}
		if (valueStart < 0) {
			return "";
		}
		valueStart += prefixLength;
		char quote = tagBuffer.chars[valueStart];
		int valueEnd;
		if (quote == '"') {
			valueEnd = tagBuffer.indexOfChar(++valueStart, '"', false);
		} else if (quote == '\'') {
			valueEnd = tagBuffer.indexOfChar(++valueStart, '\'', false);
		} else {
			while (tagBuffer.chars[valueStart] == ' ') {
				++valueStart;
			}
			valueEnd = tagBuffer.indexOfChar(valueStart, ' ', false);
			if (valueEnd < 0) {
				valueEnd = tagBuffer.indexOfStringFrom(valueStart, "/>", false);
			}
		}
		if (valueEnd < 0) {
			return "";
		}
		String url = TextUtils2.decodeUrl(tagBuffer.substring(valueStart, valueEnd - valueStart).trim().replace("\"", "").replace("'", "")).trim();
		if (url.startsWith("http://")) {
			return url;
		} else if (url.startsWith("https://")) {
			return url;
		} else if (url.startsWith("mailto:")) {
			return url;
		} else {
			return resolveUrl(baseDir, defaultPage, url);
		}
	}

	public static String resolveUrl(String baseDir, String defaultPage, String srcPath) {
		return resolveRelativeUrl(baseDir, defaultPage, srcPath);
	}

	private static int hexDigitValue(char digit) {
		return digit >= '0' && digit <= '6' ? digit - 48 : (digit >= 'A' && digit <= 'F' ? -(digit - 64) : 0);
	}

	private static boolean findAttribute(AttributeMatch result, TextBuffer buffer, int startOffset, int searchLength, String attrName) {
		if (result != null && buffer != null && attrName != null && !attrName.isEmpty()) {
			int valueEnd = -1;
			try {
				result.endPos = -1;
				int tagClose = buffer.indexOfCharIn(startOffset, searchLength, '>', false);
				if (tagClose < 0) {
					return false;
				}
				result.endPos = tagClose + 1;
				if (searchLength < 0) {
					searchLength = tagClose - startOffset + 1;
				}
				int tagOpen = buffer.indexOfCharIn(startOffset, searchLength, '<', false);
				if (tagOpen >= 0) {
					int nameStart = tagOpen + 1;
					if (nameStart < buffer.size() && buffer.chars[nameStart] == '/') {
						nameStart = tagOpen + 2;
					}
					int nameEnd = nameStart;
					while (true) {
						if (nameEnd - nameStart < 20 && nameEnd < buffer.size()) {
							char ch = buffer.chars[nameEnd];
							if (ch != '>' && ch != ' ' && ch != '\r' && ch != '\n' && ch != '\t') {
								nameEnd++;
								continue;
							}
						} else {
							nameEnd = -1;
						}
						if (nameEnd >= 0) {
							result.tagName = buffer.substring(nameStart, nameEnd - nameStart);
						}
						break;
					}
				}
				int attrPos = buffer.indexOfString(startOffset, searchLength, attrName, true);
				if (attrPos < 0) {
					return false;
				}
				int equalsPos = buffer.indexOfCharIn(attrPos + attrName.length(), 100, '=', false);
				if (equalsPos < 0) {
					return false;
				}
				int valueStart = equalsPos + 1;
				int scanLimit = (searchLength < 0 ? 2048 : searchLength) + valueStart;
				for (; valueStart < scanLimit && valueStart < buffer.size() && buffer.chars[valueStart] == ' '; valueStart++) {
				}
				char first = buffer.chars[valueStart];
				int quoteType;
				if (first == '"') {
					quoteType = 1;
				} else if (first == '\'') {
					quoteType = 2;
				} else {
					quoteType = 0;
				}
				if (quoteType >= 1) {
					valueStart++;
					valueEnd = buffer.indexOfCharIn(valueStart, 200, quoteType == 1 ? '"' : '\'', false);
					if (valueEnd < 0) {
						return false;
					}
				}
				if (quoteType == 0) {
					if (valueEnd < 0) {
						valueEnd = buffer.indexOfCharIn(valueStart, 200, ' ', false);
					}
					if (valueEnd < 0) {
						valueEnd = buffer.indexOfCharIn(valueStart, 200, '>', false);
					}
				}
				if (valueEnd < 0) {
					return false;
				}
				result.attrValue = buffer.substring(valueStart, valueEnd - valueStart);
				return true;
			} catch (Exception ex) {
				return false;
			}
		} else {
			return false;
		}
	}

	private String currentTagName() {
		if (this.tagStack.isEmpty()) {
			return "";
		} else {
			try {
				StringStack stack = this.tagStack;
				return stack.getKey(stack.size() - 1);
			} catch (Exception ex) {
				return "";
			}
		}
	}

	private int getLastBreakPos() {
		if (this.lastBreakPos < 0) {
			this.lastBreakPos = this.columnPos;
		}
		return this.lastBreakPos;
	}

	private String buildTagPath(int depth) {
		if (depth < 1) {
			depth = 1;
		}
		if (depth > 3) {
			depth = 3;
		}
		if (this.tagStack.size() < depth) {
			return "";
		} else {
			StringStack stack = this.tagStack;
			String path = stack.getKey(stack.size() - 1);
			if (depth >= 2) {
				path = stack.getKey(stack.size() - 2) + ">" + path;
			}
			if (depth >= 3) {
				path = stack.getKey(stack.size() - 3) + ">" + path;
			}
			return path;
		}
	}

	private boolean isRecentTag(String tagName) {
		if (this.tagStack.size() <= 0) {
			return false;
		} else {
			int index;
			for (index = this.tagStack.size() - 1; index >= this.tagStack.size() - 3 && index >= 0; --index) {
				if (this.tagStack.getValue(index).equalsIgnoreCase(tagName)) {
					return true;
				}
			}
			for (index = 1; index <= 3; ++index) {
				if (this.getTagPath(index, false).equalsIgnoreCase(tagName)) {
					return true;
				}
			}
			return false;
		}
	}

	private boolean endsWithNewline() {
		if (this.output.size() > 0) {
			for (int pos = this.output.size() - 1; pos > this.output.size() - 10 && pos >= 0; --pos) {
				char ch = this.output.chars[pos];
				if (ch != ' ' && ch != '\t') {
					return ch == '\n';
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public static boolean hasRubyTag(TextBuffer searchBuffer) {
		boolean hasRuby = false;
		if (searchBuffer == null) {
			return false;
		}
		int searchIndex = searchBuffer.indexOfString(0, 0x5000, "</ruby>", false);
		if (searchIndex >= 0) {
			hasRuby = true;
		}
		return hasRuby;
	}

	public static boolean startsWithTag(String strToCheck) {
		if (strToCheck != null && !strToCheck.isEmpty()) {
			return strToCheck.charAt(0) == '<';
		} else {
			return false;
		}
	}

	public static boolean parseAttributes(TextBuffer textBuffer, AttributeMap attrMap, boolean skipPreProcessing) {
		attrMap.clear();
		if (skipPreProcessing) {
			TextBuffer extracted = new TextBuffer();
			textBuffer.extractBetweenStrings(extracted, 0, "<", ">", false);
			textBuffer = extracted;
		}
		if (textBuffer.size() <= 0) {
			return false;
		} else {
			TextBuffer key = new TextBuffer();
			TextBuffer value = new TextBuffer();
			boolean inQuote = false;
			boolean afterEquals = false;
			for (int pos = 0; pos < textBuffer.size(); ++pos) {
				char ch = textBuffer.chars[pos];
				if (ch == '"') {
					inQuote = !inQuote;
					if (inQuote) {
						continue;
					}
					if (key.getLength() > 0 && value.getLength() > 0) {
						attrMap.put(key.asString(), value.asString());
					}
					key.clear();
					value.clear();
					afterEquals = false;
					continue;
				}
				if (inQuote) {
					value.append(ch);
					continue;
				}
				if (ch == '<') {
					continue;
				}
				if (ch == '>' || ch == ' ' || ch == '\t' || ch == '/' || ch == '\r' || ch == '\n') {
					if (afterEquals && value.getLength() == 0 && (ch == ' ' || ch == '\t')) {
						continue;
					}
					if (afterEquals) {
						if (key.getLength() > 0 && value.getLength() > 0) {
							attrMap.put(key.asString(), value.asString());
						}
						key.clear();
						value.clear();
						afterEquals = false;
						continue;
					}
					if (ch == ' ') {
						key.clear();
						value.clear();
						afterEquals = false;
						continue;
					}
				}
				if (ch == '=') {
					afterEquals = true;
				} else if (!afterEquals) {
					key.append(ch);
				} else {
					value.append(ch);
				}
			}
			return true;
		}
	}

	public static String resolveRelativeUrl(String baseDir, String defaultPage, String srcPath) {
		if (srcPath != null && !srcPath.isEmpty()) {
			if (srcPath.charAt(0) == '/') {
				return srcPath;
			} else {
				String baseTrimmed = AppUtils.trimTrailingSlash(baseDir);
				if (!baseTrimmed.isEmpty() && srcPath.toLowerCase().startsWith(baseTrimmed.toLowerCase() + "/")) {
					return srcPath;
				} else {
					while (srcPath.startsWith("../")) {
						srcPath = TextUtils2.substringFrom(srcPath, 3);
						baseTrimmed = AppUtils.trimTrailingSlash(baseTrimmed.contains("/") ? AppUtils.getParentDirectory(baseTrimmed) : "");
					}
					String finalBase = AppUtils.trimTrailingSlash(baseTrimmed);
					return !finalBase.isEmpty() ? AppUtils.joinPath(finalBase, srcPath) : srcPath;
				}
			}
		} else {
			return "";
		}
	}

	private boolean handleIdAttribute(TextBuffer sourceBuffer, int tagStart, int tagEnd) {
		try {
			if (this.bookContext != null) {
				AttributeMap tagAttributes = new AttributeMap();
				TextBuffer tagText = new TextBuffer();
				tagText.setRange(sourceBuffer.chars, tagStart, tagEnd - tagStart);
				parseAttributes(tagText, tagAttributes, false);
				String id = tagAttributes.get("id");
				if (!id.isEmpty()) {
					this.insertAnchor(this.output, id);
					return true;
				}
			}
		} catch (Exception ex) {
		}
		return false;
	}

	private boolean handleHeadingTag(ComputedStyle style, TextBuffer sourceBuffer, int tagStart, int tagEnd, String fallbackTag) {
		this.currentStyle.setHasImage(false);
		if (sourceBuffer.compareStringAt(tagEnd, "<img ", 5, true) == 0 && sourceBuffer.size() < 2048) {
			TextBuffer strippedBuffer = new TextBuffer();
			strippedBuffer.assignFrom(sourceBuffer);
			strippedBuffer.replaceAllBetweenStrings(0, "<", ">", "", false);
			if (strippedBuffer.size() <= 0) {
				return true;
			}
		}
		if (!this.getState().inHeader && !this.endsWithNewline()) {
			this.ensureNewlines(this.output, 0);
		}
		if (fallbackTag.length() >= 2) {
			try {
				char level = fallbackTag.charAt(1);
				if (!this.getState().inHeader && level <= '3') {
					this.ensureNewlines(this.output, 0);
				}
			} catch (Exception ex) {
			}
		}
		this.applyTagStyles(style, sourceBuffer, tagStart, tagEnd, fallbackTag);
		if (this.isSelfClosing(sourceBuffer, tagEnd)) {
			this.closeHeading(fallbackTag, tagEnd);
		}
		return false;
	}

	private void popMatchingTag(String tagName) {
		if (!this.tagStack.isEmpty()) {
			StringStack stack = this.tagStack;
			if (stack.getKey(stack.size() - 1).equalsIgnoreCase(tagName)) {
				stack.removeAt(stack.size() - 1);
			}
		}
	}

	private void popTag() {
		if (!this.tagStack.isEmpty()) {
			StringStack stack = this.tagStack;
			stack.removeAt(stack.size() - 1);
		}
	}

	private void resetBreakPos() {
		this.lastBreakPos = -1;
	}

	private static void encodeBgColor(char[] buffer, int baseOffset) {
		encodeValue(buffer, 22, baseOffset);
	}

	private void openBlock(HtmlTag tag, ComputedStyle openStyle, TextBuffer outputBuffer) {
		this.styleSheet.pushTag(tag, openStyle);
		openStyle.aside = StyleFlag.TRUE;
		writeStyleMarker(openStyle, outputBuffer, (char) 247);
	}

	private ParseState getState() {
		return this.state;
	}

	private void closeBlock(HtmlTag tag, ComputedStyle closeStyle, TextBuffer outputBuffer) {
		ComputedStyle savedStyle = this.styleSheet.popTag(tag);
		if (savedStyle != null) {
			closeStyle.assign(savedStyle);
		}
		closeStyle.aside = StyleFlag.FALSE;
		writeStyleMarker(closeStyle, outputBuffer, (char) 246);
	}

	private void ensureNewlines(TextBuffer buffer, int minCount) {
		if (minCount <= 0) {
			buffer.append('\n');
		} else {
			int length = buffer.size();
			if (length > minCount) {
				int newlineCount = 0;
				if (minCount < 0) {
					minCount = 0;
				}
				int pos = length - 1;
				while (pos >= 0 && pos >= length - 512 && newlineCount <= minCount) {
					try {
						char ch = buffer.chars[pos];
						if (ch == '\n') {
							++newlineCount;
						} else if (!TextUtils2.isSpaceOrTab(ch)) {
							// skip back over a 40-char style marker
							if (pos - CharUtil.LENGTH >= 0 && CharUtil.isMarkerEnd(buffer.chars, pos)) {
								pos -= CharUtil.LENGTH;
								continue;
							}
							break;
						}
						--pos;
						continue;
					} catch (Exception ex) {
					}
					break;
				}
				if (newlineCount <= minCount) {
					buffer.append('\n');
					this.resetBreakPos();
					++this.columnPos;
				}
			}
		}
	}

	private void writeStyleMarker(ComputedStyle style, TextBuffer buffer, char markerChar) {
		if (buffer != null) {
			if (style != null) {
				if (this.inHeading) {
					if (style.fontSize == StyleFlag.NONE) {
						style.fontSize = StyleFlag.BIG_SIZE;
						style.bold = StyleFlag.TRUE;
					}
				}
				char[] code = new char[40];
				Arrays.fill(code, 'z');
				if (style.fontSize != StyleFlag.NONE) {
					code[0] = (char) (style.fontSize.code() + 48);
				}
				if (style.bold != StyleFlag.NONE) {
					code[1] = (char) (style.bold.code() + 48);
				}
				if (style.italic != StyleFlag.NONE) {
					code[2] = (char) (style.italic.code() + 48);
				}
				if (style.decoration == StyleFlag.UNDERLINE) {
					code[3] = '1';
				} else if (style.decoration == StyleFlag.OVERLINE) {
					code[3] = '2';
				} else if (style.decoration == StyleFlag.FALSE) {
					code[3] = '0';
				}
				if (style.strikeThrough != StyleFlag.NONE) {
					code[4] = (char) (style.strikeThrough.code() + 48);
				}
				if (style.link != StyleFlag.NONE) {
					code[6] = (char) (style.link.code() + 48);
				}
				if (style.highlight != StyleFlag.NONE) {
					code[10] = (char) (style.highlight.code() + 48);
				}
				if (style.aside != StyleFlag.NONE) {
					code[7] = (char) (style.aside.code() + 48);
				}
				if (style.breakAfter != StyleFlag.NONE) {
					code[12] = (char) (style.breakAfter.code() + 48);
				}
				code[11] = !style.superscript ? '0' : '1';
				if (style.fontFace >= 0) {
					code[8] = (char) (style.fontFace + 48);
				}
				if (style.spacing >= 0) {
					code[9] = (char) (style.spacing + 48);
				}
				if (style.sizeStep != -9) {
					code[13] = encodeSmallInt(style.sizeStep);
				}
				if (style.align != TextAlign.NONE) {
					code[5] = (char) (style.align.ordinal() + 48);
				}
				encodeIndent(code, style.color);
				encodeBgColor(code, style.backgroundColor);
				CharUtil.writeMarker(buffer, markerChar, code);
			}
		}
	}

	private ComputedStyle resolveTagStyle(TextBuffer sourceBuffer, int tagStart, int tagEnd, String tagName) {
		try {
			int index = 0;
			this.hasClassSelector = false;
			if (this.styleRules == null) {
				return null;
			}
			if (tagName.equalsIgnoreCase("span")) {
				TextBuffer tagText = new TextBuffer();
				tagText.setRange(sourceBuffer.chars, tagStart, tagEnd - tagStart);
				AttributeMap tagAttributes = new AttributeMap();
				if (parseAttributes(tagText, tagAttributes, false) && tagAttributes.get("epub:type").equalsIgnoreCase("pagebreak")) {
					this.ensureNewlines(this.output, 1);
				}
			}
			ComputedStyle style = new ComputedStyle(this.currentStyle);
			style.merge(this.styleRules.getStyle(tagName));
			AttributeMatch classMatch = new AttributeMatch();
			if (findAttribute(classMatch, sourceBuffer, tagStart, tagEnd - tagStart, "class")) {
				List<String> selectors = new ArrayList<>();
				boolean fromClass;
				if (!classMatch.attrValue.isEmpty()) {
					String[] classNames = classMatch.attrValue.split(" ");
					for (String className : classNames) {
						selectors.add("." + className);
					}
					fromClass = true;
				} else {
					if (!classMatch.tagName.isEmpty()) {
						selectors.addAll(Arrays.asList(classMatch.tagName.split(" ")));
					}
					fromClass = false;
				}
				if (!selectors.isEmpty()) {
					StringBuilder builder = new StringBuilder();
					boolean first = true;
					for (Iterator<String> iterator = selectors.iterator(); iterator.hasNext(); first = false) {
						String selector = iterator.next();
						if (!first) {
							builder.append('>');
						}
						builder.append(selector);
					}
					this.hasClassSelector = true;
					this.currentClassSelector = builder.toString();
					this.updateTopTag(tagName, this.currentClassSelector);
					for (; index < selectors.size(); ++index) {
						ComputedStyle selectorStyle;
						if (fromClass) {
							String selector = selectors.get(index);
							selectorStyle = this.styleRules.getStyle(selector);
							if (selectorStyle != null) {
								style.merge(selectorStyle);
							}
						} else if (!fromClass || index == selectors.size() - 1) {
							if (index == selectors.size() - 1) {
								String selector = selectors.get(index);
								selectorStyle = this.styleRules.getStyle(selector);
								if (selectorStyle == null && selector.startsWith(".")) {
									selectorStyle = this.styleRules.getStyle(TextUtils2.substringFrom(selector, 1));
								}
								style.merge(selectorStyle);
								if (selectorStyle != null) {
									ComputedStyle result = new ComputedStyle(selectorStyle);
									result.fillFrom(style);
									return result;
								}
							}
						}
					}
				}
			}
			return style;
		} catch (Exception ex) {
			return null;
		}
	}

	private void openInlineStyle(HtmlTag htmlTag, ComputedStyle openStyle, TextBuffer outputBuffer, ComputedStyle baseStyle) {
		this.applyInlineStyle(htmlTag.name(), openStyle, outputBuffer, baseStyle);
	}

	private static int decodeColor(char[] buffer, int pos, int defaultColor) {
		int color = defaultColor;
		char first = buffer[pos];
		if (first != 'z') {
			if (first == '#') {
				color = 1;
			} else {
				TextBuffer hexBuffer = new TextBuffer();
				hexBuffer.setRange(buffer, pos, 8);
				String hex = hexBuffer.asString();
				if (hex.length() == 8) {
					color = new ArgbColor("#" + hex).value;
				}
			}
		}
		return color;
	}

	private boolean applyInlineStyle(String tag, ComputedStyle style, TextBuffer output, ComputedStyle inlineStyle) {
		tag = tag.toLowerCase();
		if (!tag.isEmpty()) {
			style.prefixText = inlineStyle.prefixText;
			style.suffixText = inlineStyle.suffixText;
			style.extraText = inlineStyle.extraText;
		}
		this.styleSheet.pushNamed(tag, style);
		style.merge(inlineStyle);
		style.tagName = tag;
		tag.toLowerCase();// redundant
		boolean wasEmpty;
		if (!style.prefixText.isEmpty()) {
			this.output.appendString(style.prefixText);
			wasEmpty = true;
		} else {
			wasEmpty = false;
		}
		inlineStyle.prefixText = "";
		style.prefixText = "";
		this.writeStyleMarker(style, output, (char) 247);
		return wasEmpty;
	}

	private ComputedStyle resolveStyleAttribute(TextBuffer sourceBuffer, int tagStart, int tagEnd, String tagName) {
		try {
			if (this.styleRules == null) {
				return null;
			} else {
				AttributeMatch styleMatch = new AttributeMatch();
				if (!findAttribute(styleMatch, sourceBuffer, tagStart, tagEnd - tagStart, "style")) {
					return null;
				} else if (styleMatch.attrValue.isEmpty()) {
					return null;
				} else {
					return CssParser.parseInline(null, tagName, new TextBuffer(styleMatch.attrValue));
				}
			}
		} catch (Exception ex) {
			return null;
		}
	}

	private void closeInlineStyle(HtmlTag htmlTag, ComputedStyle openStyle, TextBuffer outputBuffer, ComputedStyle inlineStyle) {
		this.closeStyleTag(htmlTag.name(), openStyle, outputBuffer, inlineStyle);
	}

	private void closeStyleTag(String tagName, ComputedStyle closeStyle, TextBuffer outputBuffer, ComputedStyle inlineStyle) {
		if (outputBuffer == null) {
			return;
		}
		tagName = tagName.toLowerCase();
		boolean savedBold = closeStyle.superscript;
		int savedColor = closeStyle.backgroundColor;
		this.getState().skipNextSpace = false;
		if (inlineStyle != null) {
			inlineStyle.superscript = closeStyle.superscript;
			inlineStyle.backgroundColor = closeStyle.backgroundColor;
			inlineStyle.preserveSpaces = false;
		}
		closeStyle.merge(inlineStyle);
		ComputedStyle s = this.styleSheet.popNamed(tagName);
		if (s != null) {
			if (!s.suffixText.isEmpty()) {
				outputBuffer.appendString(s.suffixText);
			}
			closeStyle.assign(s);
			closeStyle.prefixText = "";
			closeStyle.suffixText = "";
		}
		closeStyle.preserveSpaces = false;
		closeStyle.superscript = savedBold;
		closeStyle.backgroundColor = savedColor;
		closeStyle.tagName = tagName;
		if (tagName.equals("strong")) {
			closeStyle.bold = StyleFlag.FALSE;
		}
		writeStyleMarker(closeStyle, outputBuffer, (char) 246);
	}

	private void openCenteredHeader(ComputedStyle openStyle, TextBuffer outputBuffer) {
		this.styleSheet.pushTag(HtmlTag.HEADER, openStyle);
		openStyle.align = TextAlign.CENTER;
		writeStyleMarker(openStyle, outputBuffer, (char) 247);
	}

	private void closeHeader(ComputedStyle closeStyle, TextBuffer outputBuffer) {
		ComputedStyle savedHeaderStyle = this.styleSheet.popTag(HtmlTag.HEADER);
		if (savedHeaderStyle != null) {
			closeStyle.assign(savedHeaderStyle);
		}
		closeStyle.align = TextAlign.LEFT;
		writeStyleMarker(closeStyle, outputBuffer, (char) 246);
	}

	private static void writeRubyText(TextBuffer outputBuffer, String baseText, String rubyText) {
		try {
			CharUtil.writeMarker(outputBuffer, (char) 243, CharUtil.toMarkerData(rubyText));
			if (!baseText.isEmpty()) {
				outputBuffer.appendString(baseText);
			}
		} catch (Exception ex) {
		}
	}

	private void closeTagStyle(HtmlTag htmlTag, ComputedStyle closeStyle) {
		closeNamedStyle(htmlTag.name(), closeStyle);
	}

	private static void encodeValue(char[] buffer, int startPos, int value) {
		if (!ArgbColor.isUnset(value) && value != 1) {
			String hex = ArgbColor.toHexString(value, true);
			if (!hex.isEmpty()) {
				String digits = TextUtils2.substringFrom(hex, 1);
				if (digits.length() == 8) {
					for (int index = 0; index < 8; ++index) {
						buffer[startPos + index] = digits.charAt(index);
					}
				}
			}
		} else {
			buffer[startPos] = '#';
		}
	}

	private void closeNamedStyle(String tagName, ComputedStyle closeStyle) {
		closeStyleTag(tagName, closeStyle, this.output, null);
	}

	private void advanceBreakPos() {
		this.lastBreakPos = this.getLastBreakPos() + 1;
	}

	public void setFallbackText(String fallbackText) {
		this.fallbackText = fallbackText;
	}

	private void insertAnchor(TextBuffer outBuf, String anchorId) {
		if (anchorId != null && !anchorId.isEmpty()) {
			try {
				if (this.bookContext != null) {
					String anchorIndex = this.bookContext.getNameIndex().get(anchorId);
					if (anchorIndex.isEmpty()) {
						anchorIndex = String.valueOf(this.bookContext.nextId());
						this.bookContext.getNameIndex().put(anchorId, anchorIndex);
					}
					if (!anchorIndex.isEmpty()) {
						String anchorKey = AppUtils.toPaddedHex(Integer.parseInt(anchorIndex));
						this.bookContext.getNameIndex().put("^^" + anchorId, anchorKey);
						CharUtil.writeMarkerText(outBuf, (char) 248, anchorKey);
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	private void pushTagHint(HtmlTag htmlTag, String hint) {
		this.putTagAttribute(htmlTag.name(), hint);
	}

	private void updateTopTag(String oldTag, String newTag) {
		if (this.tagStack.size() <= 0) {
			return;
		}
		String topTag = this.currentTagName();
		if (!topTag.isEmpty() && topTag.equalsIgnoreCase(oldTag)) {
			StringStack stack = this.tagStack;
			stack.setValue(stack.size() - 1, newTag.toLowerCase());
		}
	}

	private void putTagAttribute(String tagName, String className) {
		this.tagStack.add(tagName.toLowerCase(), className.toLowerCase());
	}

	private static void encodeIndent(char[] buffer, int baseOffset) {
		encodeValue(buffer, 14, baseOffset);
	}

	private boolean isSelfClosing(TextBuffer sourceBuffer, int tagEnd) {
		boolean selfClosing = false;
		if (sourceBuffer != null && tagEnd >= 3) {
			try {
				if (sourceBuffer.size() > tagEnd && sourceBuffer.compareStringAt(tagEnd - 2, "/>", 2, false) == 0) {
					selfClosing = true;
				}
			} catch (Exception ex) {
			}
		}
		return selfClosing;
	}

	public static int countImageBlocks(TextBuffer buffer) {
		if (buffer == null) {
			return 0;
		}
		try {
			if (buffer.size() < 128000) {
				TextBuffer imagesOnly = new TextBuffer();
				int pos = 0;
				int imgCount = 0;
				try {
					while (pos < buffer.size()) {
						CharUtil marker = CharUtil.typeAt(buffer, pos);
						if (marker != CharUtil.NONE) {
							if (marker == CharUtil.IMG) {
								imagesOnly.appendRange(buffer.chars, pos, CharUtil.LENGTH);
								imagesOnly.append('\n');
								++imgCount;
							}
							pos += CharUtil.LENGTH;
							continue;
						}
						char ch = buffer.chars[pos];
						if (ch != ' ' && ch != '\n' && ch != '\r' && ch != '\t') {
							imgCount = 0;
							break;
						}
						++pos;
					}
				} catch (Exception ex) {
				}
				if (imgCount > 0) {
					buffer.assignFrom(imagesOnly);
					buffer.normalize();
					return imgCount;
				}
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	public static boolean looksLikeCjk(ReaderSession book, TextBuffer buffer, int maxCheckSize) {
		try {
			if (!MyApp.prefs.isRubyGenerate()) {
				return false;
			}
			FileType fileType = FileType.TEXT;
			if (book != null) {
				fileType = book.getType();
			}
			boolean isMarkup = fileType == FileType.HTML || FileType.isMarkup(fileType);
			int length = buffer.size();
			if (maxCheckSize <= 0) {
				maxCheckSize = length;
			}
			if (maxCheckSize > 20480) {
				maxCheckSize = 20480;
			}
			char[] tagClose = ">".toCharArray();
			int pos = 0;
			int kanaCount = 0;
			int hanjaCount = 0;
			int totalCount = 0;
			while (pos < maxCheckSize) {
				if (CharUtil.isMarkerStart(buffer.chars, pos, buffer.size())) {
					if (CharUtil.typeOf(buffer.chars, pos) == CharUtil.RUBY) {
						return true;
					}
					pos += CharUtil.LENGTH;
					continue;
				}
				char ch = buffer.chars[pos];
				if (isMarkup && ch == '<') {
					int tagEnd = buffer.indexOfSequenceDefault(pos + 1, -1, tagClose, false);
					if (tagEnd >= 0) {
						pos = tagEnd + 1;
						continue;
					}
				}
				if (TextDecoder.isKanaChar(ch)) {
					totalCount++;
					kanaCount++;
				} else if (TextDecoder.isHanjaChar(ch)) {
					totalCount++;
					hanjaCount++;
				}
				pos++;
			}
			if (kanaCount >= 10 && hanjaCount >= 10) {
				return totalCount >= 20;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	private void clearTagStack() {
		this.tagStack.clear();
	}

	private void closeHeading(String baseTag, int tagEnd) {
		this.inHeading = false;
		this.currentStyle.setHasImage(false);
		this.closeStyleTag(baseTag, this.currentStyle, this.output, null);
		if (!this.getState().inHeader) {
			if (!this.endsWithNewline()) {
				this.ensureNewlines(this.output, 0);
			}
			this.ensureNewlines(this.output, 0);
		}
		this.inHeading = false;
	}

	private static char encodeSmallInt(int value) {
		char code;
		if (value >= 0 && value <= 6) {
			code = (char) (value + 48);
		} else if (value < -6 || value > -1) {
			code = 'z';
		} else {
			code = (char) (64 - value);
		}
		return code;
	}

	private boolean applyTagStyles(ComputedStyle source, TextBuffer tagBuffer, int tagStart, int tagEnd, String tagName) {
		try {
			tagName = tagName.toLowerCase();
			source.skipContent = false;
			ComputedStyle currentHint = this.resolveTagStyle(tagBuffer, tagStart, tagEnd, tagName);
			ComputedStyle styleAttributeHint = this.resolveStyleAttribute(tagBuffer, tagStart, tagEnd, tagName);
			if (styleAttributeHint != null && styleAttributeHint.preserveSpaces) {
				this.getState().skipNextSpace = true;
				styleAttributeHint.preserveSpaces = false;
				styleAttributeHint = null;
			}
			AppUtils.getDebuggable();
			ComputedStyle mergedStyle = new ComputedStyle(source);
			mergedStyle.merge(currentHint);
			ComputedStyle classStyle;
			if (this.hasClassSelector) {
				String selector = this.currentClassSelector;
				if (!selector.isEmpty()) {
					classStyle = this.styleRules.getStyle(selector);
					if (classStyle != null) {
						mergedStyle.merge(classStyle);
					}
				}
			}
			if (!this.currentClassSelector.isEmpty() && this.isRecentTag(this.currentClassSelector)) {
				String path = this.currentClassSelector + ">" + tagName;
				if (!path.isEmpty()) {
					classStyle = this.styleRules.getStyle(path);
					if (classStyle != null) {
						mergedStyle.merge(classStyle);
					}
				}
				path = tagName + this.currentClassSelector;
				if (!path.isEmpty()) {
					classStyle = this.styleRules.getStyle(path);
					if (classStyle != null) {
						mergedStyle.merge(classStyle);
					}
				}
			}
			for (int depth = 1; depth <= 3; depth++) {
				String path = this.getTagPath(depth, false);
				if (!path.isEmpty()) {
					classStyle = this.styleRules.getStyle(path);
					if (classStyle != null) {
						mergedStyle.merge(classStyle);
					}
					classStyle = this.styleRules.getStyle(path + ">" + tagName);
					if (classStyle != null) {
						mergedStyle.merge(classStyle);
					}
				}
			}
			for (int offset = 0; offset < this.tagStack.size(); ++offset) {
				String path = this.getParentPath(tagName, offset);
				if (!path.isEmpty()) {
					classStyle = this.styleRules.getStyle(path);
					if (classStyle != null) {
						mergedStyle.merge(classStyle);
					}
				}
			}
			String path = this.buildTagPath(2);
			if (!path.isEmpty()) {
				classStyle = this.styleRules.getStyle(path);
				if (classStyle != null) {
					mergedStyle.merge(classStyle);
				}
			}
			path = this.buildTagPath(3);
			if (!path.isEmpty()) {
				classStyle = this.styleRules.getStyle(path);
				if (classStyle != null) {
					mergedStyle.merge(classStyle);
				}
			}
			mergedStyle.merge(styleAttributeHint);
			if (tagName.startsWith("h")) {
				if (tagName.equals("h1") || tagName.equals("h2") || tagName.equals("h3")) {
					mergedStyle.fontSize = StyleFlag.TRUE;
					this.inHeading = true;
				}
				mergedStyle.bold = StyleFlag.TRUE;
			}
			this.suppressOutput = mergedStyle.suppressText;
			boolean wrotePrefix = this.applyInlineStyle(tagName, this.currentStyle, this.output, mergedStyle);
			this.currentStyle.assign(mergedStyle);
			return wrotePrefix;
		} catch (Exception ex) {
			return false;
		}
	}

	private String getTagPath(int depth, boolean exact) {
		if (depth < 1) {
			depth = 1;
		}
		if (depth > 3) {
			depth = 3;
		}
		if (this.tagStack.size() < depth) {
			return "";
		} else {
			StringStack stack = this.tagStack;
			String path = stack.getValue(stack.size() - 1);
			if (depth >= 2) {
				path = stack.getValue(stack.size() - 2) + ">" + path;
			}
			if (depth >= 3) {
				path = stack.getValue(stack.size() - 3) + ">" + path;
			}
			if (!path.contains(this.currentClassSelector)) {
				return "";
			} else {
				return path;
			}
		}
	}

	private String getParentPath(String currentTag, int offset) {
		if (this.tagStack.size() < offset) {
			return "";
		} else {
			try {
				StringStack stack = this.tagStack;
				return stack.getValue(stack.size() - 1 - offset) + ">" + currentTag;
			} catch (Exception ex) {
				return "";
			}
		}
	}

	public static void decodeStyleFrom(ComputedStyle style, TextBuffer key) {
		decodeStyle(style, key.chars, 0);
	}

	public void init(ImageTextTracker imageTracker, ComputedStyle initialStyle, ParseOptions styleSheet, boolean internalLinks, CssParser styleRules, BookContext bookContext, TextBuffer output, TextBuffer input, String resourceBase, String chapterPath, String fallbackText) {
		this.tagStack.clear();
		this.currentStyle = initialStyle;
		this.styleSheet = styleSheet;
		this.internalLinks = internalLinks;
		this.styleRules = styleRules;
		this.bookContext = bookContext;
		this.output = output;
		this.input = input;
		this.imageTracker = imageTracker;
		if (imageTracker == null) {
			this.imageTracker = new ImageTextTracker();
		}
		this.imageTracker.reset();
		this.setResourceBase(resourceBase);
		this.setChapterPath(chapterPath);
		this.setFallbackText(fallbackText);
	}

	public void setReplacements(BookContext bookContext, TextBuffer output, TextBuffer input, List replaceFrom, List replaceTo) {
		this.clearTagStack();
		this.bookContext = bookContext;
		this.output = output;
		this.input = input;
		this.replaceFrom = replaceFrom;
		this.replaceTo = replaceTo;
	}

	public boolean parse(Context context) {
		try {
			EntityTable.init(context);
			TagTokenizer tagTokenizer = new TagTokenizer();
			if (this.output != null && this.input != null) {
				this.parsePos = 0;
				this.imageOnlyFlag = false;
				HtmlTable table = new HtmlTable(context, this.book);
				TextBuffer scratch = new TextBuffer();
				this.attributes.clear();
				this.textBuffer.clear();
				this.rubyBuffer.clear();
				this.suppressOutput = false;
				this.bidiState = BidiMode.ZERO_LEFT_RIGHT;
				this.bidiOverride = BidiMode.NONE;
				this.lastBreakPos = -1;
				this.columnPos = 0;
				this.bidiMarkPos = -1;
				this.pendingParagraph = true;
				this.hasBidiText = false;
				this.parseBody(context, tagTokenizer, table, scratch);
				return true;
			}
		} catch (OutOfMemoryError ex) {
		} catch (Exception ex) {
		}
		return false;
	}

	public boolean applyReplacements() {
		if (this.bookContext == null) {
			return false;
		}
		if (this.output != null && this.input != null) {
			if (this.replaceFrom != null && !this.replaceFrom.isEmpty()) {
				if (this.replaceTo != null && !this.replaceTo.isEmpty()) {
					if (this.replaceFrom.size() != this.replaceTo.size()) {
						return false;
					}
					if (this.input.size() > 20971520) {
						return false;
					}
					if (this.imageTracker != null) {
						this.imageTracker = new ImageTextTracker();
					}
					this.imageOnlyFlag = false;
					FileBrowser.getCache().setStatus(-2);
					List<TextBuffer> fromBuffers = new ArrayList<>();
					List<TextBuffer> toBuffers = new ArrayList<>();
					for (int index = 0; index < this.replaceFrom.size(); ++index) {
						TextBuffer fromBuffer = new TextBuffer((String) this.replaceFrom.get(index));
						TextBuffer toBuffer = new TextBuffer((String) this.replaceTo.get(index));
						fromBuffers.add(fromBuffer);
						toBuffers.add(toBuffer);
					}
					this.output.clear();
					FileType originalFileType = this.book.getType();
					if (originalFileType != FileType.HTML) {
						FileType.isMarkup(originalFileType);
					}
					int inputSize = this.input.size();
					int checkSize = 20480;
					if (inputSize <= 20480) {
						checkSize = inputSize;
					}
					if (!looksLikeCjk(this.book, this.input, checkSize)) {
						return false;
					}
					int match = 0;
					int runStart = -1;
					TextBuffer baseMarker = null;
					TextBuffer rubyMarker = null;
					while (true) {
						if (match >= fromBuffers.size()) {
							match = -1;
							break;
						}
						int found = this.input.indexOfSequence(0, checkSize, fromBuffers.get(match).chars, fromBuffers.get(match).size(), false);
						if (found >= 0
								&& this.input.indexOfSequence(found, 20, toBuffers.get(match).chars, toBuffers.get(match).size(), false) >= 0) {
							baseMarker = fromBuffers.get(match);
							rubyMarker = toBuffers.get(match);
							break;
						}
						++match;
					}
					if (match < 0) {
						return false;
					}
					int pos = 0;
					outer:
					while (true) {
						boolean inRun = false;
						while (pos < inputSize) {
							try {
								if (TextDecoder.isHanjaChar(this.input.chars[pos])) {
									if (!inRun) {
										runStart = pos;
									}
									++pos;
									inRun = true;
									continue;
								}
								if (!inRun) {
									this.output.append(this.input.chars[pos]);
									++pos;
									continue;
								}
								if (this.input.compareCharsAt(pos, baseMarker.chars, baseMarker.size(), false) != 0) {
									for (int copyPos = runStart; copyPos <= pos; ++copyPos) {
										this.output.append(this.input.chars[copyPos]);
									}
									++pos;
									continue outer;
								}
								int rubyStart = baseMarker.size() + pos;
								int scanPos = rubyStart;
								int rubyEnd = scanPos;
								int rubyLength = 0;
								boolean noRuby;
								while (true) {
									if (scanPos < rubyStart + 14) {
										if (TextDecoder.isKanaChar(this.input.chars[scanPos])) {
											++rubyEnd;
											++rubyLength;
											++scanPos;
											continue;
										}
										if (rubyLength <= 0) {
											noRuby = true;
											break;
										}
									}
									noRuby = false;
									break;
								}
								if (rubyLength <= 0) {
									noRuby = true;
								}
								if (rubyLength > 0
										&& this.input.compareCharsAt(rubyEnd, rubyMarker.chars, rubyMarker.size(), false) != 0) {
									noRuby = true;
								}
								if (noRuby) {
									for (int copyPos = runStart; copyPos < rubyEnd; ++copyPos) {
										this.output.append(this.input.chars[copyPos]);
									}
									pos = rubyEnd;
									continue outer;
								}
								if (this.bookContext != null) {
									this.bookContext.hasRuby = true;
									String rubyKey = AppUtils.toPaddedHex(++this.bookContext.rubyCount);
									String baseText = this.input.substring(runStart, pos - runStart);
									String rubyText = this.input.substring(rubyStart, rubyLength);
									this.bookContext.rubyTexts.put(rubyKey, rubyText);
									writeRubyText(this.output, baseText, rubyText);
								}
								pos = rubyMarker.size() + rubyEnd;
								continue outer;
							} catch (Exception ex) {
								return false;
							}
						}
						if (inRun) {
							for (int copyPos = runStart; copyPos < inputSize; ++copyPos) {
								this.output.append(this.input.chars[copyPos]);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean parseBody(Context ctx, TagTokenizer tagTokenizer, HtmlTable table, TextBuffer scratch) {
		try {
			if (this.output == null || this.input == null) {
				return false;
			}
			if (this.hasBidiText) {
				int bidiCount = 0;
				for (int pos = 0; pos < this.input.size() && pos < 1024; ++pos) {
					char ch = this.input.chars[pos];
					if ((ch == '\u202d' || ch == '\u202e' || ch == '\u200e' || ch == '\u200f' || ch == '\u202a'
							|| ch == '\u202b' || ch == '\u202c') && ++bidiCount > 50) {
						break;
					}
				}
				if (bidiCount == 0 || bidiCount > 50) {
					this.hasBidiText = false;
				}
			}
			AttributeMap tableCache = new AttributeMap();
			AttributeMap tagAttributes = new AttributeMap();
			TextBuffer tagBuffer = new TextBuffer();
			TextBuffer classKey = new TextBuffer();
			new ArrayList<>();
			TextBuffer bidiBuffer = new TextBuffer();
			while (this.parsePos < this.input.size()) {
				if (this.input.chars[this.parsePos] == '\r') {
					this.parsePos++;
					continue;
				}
				if (TagInfo.isTagStart(this.input, this.parsePos)) {
					int nextPos;
					TagInfo tagInfo = tagTokenizer.readTag(this.input, this.parsePos);
					if (tagInfo != null) {
						this.getState().skipNextSpace = false;
						if (tagInfo.tag != HtmlTag.NONE) {
							if (tagInfo.tag != HtmlTag.HTML && tagInfo.tag != HtmlTag.HTML_CLOSE) {
								if (tagInfo.tag.name().contains("_CLOSE")) {
									this.getState().inPre = false;
									this.getState().skipNextSpace = false;
									this.popMatchingTag(tagInfo.tag.name().replace("_CLOSE", ""));
									this.columnPos = this.output.size();
									this.resetBreakPos();
									this.bidiState = BidiMode.ZERO_LEFT_RIGHT;
								} else {
									this.pushTagHint(tagInfo.tag, "");
								}
							} else {
								this.getState().inPre = false;
								this.getState().skipNextSpace = false;
							}
						}
						if (tagInfo.action == HtmlTag.DUMMY_T) {
							boolean found = true;
							nextPos = TagInfo.findCloseEnd(this.input, this.parsePos, -1, tagInfo);
							if (nextPos < 0) {
								found = false;
								int searchIndex = this.parsePos;
								while (searchIndex < this.input.size() && searchIndex < this.parsePos + 1024) {
									if (this.input.compareStringAt(searchIndex, "/>", 2, false) == 0) {
										nextPos = searchIndex + 2;
										found = true;
										break;
									}
									if (this.input.compareCharsAt(searchIndex, tagInfo.closeTag, tagInfo.closeLength, true) == 0) {
										nextPos = tagInfo.closeLength + searchIndex;
										found = true;
										break;
									}
									searchIndex++;
								}
							}
							if (found) {
								tagBuffer.setRange(this.input.chars, this.parsePos, nextPos - this.parsePos);
								if (parseAttributes(tagBuffer, tagAttributes, false)) {
									String classAttrValue = tagAttributes.get("class");
									if (!classAttrValue.isEmpty()) {
										ComputedStyle cssStyleForClass = this.styleRules.getStyle(classAttrValue);
										if (cssStyleForClass == null) {
											classKey.clear();
											classKey.appendChars(tagInfo.openTag, tagInfo.openLength);
											classKey.removeChar(0, '<', false);
											classKey.removeChar(0, '/', false);
											classKey.removeChar(0, '>', false);
											classKey.removeChar(0, ' ', false);
											classKey.append('.').appendString(classAttrValue);
											cssStyleForClass = this.styleRules.getStyle(classKey.asString());
											if (cssStyleForClass == null) {
												for (int index = 0; index < classKey.size(); ++index) {
													classKey.chars[index] = TextUtils2.toLowerAscii(classKey.chars[index]);
												}
												cssStyleForClass = this.styleRules.getStyle(classKey.asString());
											}
										}
										if (cssStyleForClass == null) {
											// no style for this class: copy its text, reordering bidi runs
											if (bidiBuffer.size() > 0) {
												this.output.appendRange(bidiBuffer.chars, 0, bidiBuffer.size());
											}
											bidiBuffer.clear();
											int scanPos = this.parsePos;
											int insertPos = scanPos;
											boolean rightToLeft = false;
											char direction = '\u202a';
											while (scanPos < nextPos) {
												int tagClose;
												if (this.input.chars[scanPos] == '<'
														&& (tagClose = this.input.indexOfCharIn(scanPos + 1, 1024, '>', false)) >= 0) {
													scanPos = tagClose + 1;
													continue;
												}
												char ch = this.input.chars[scanPos];
												if (ch == '\u202a') {
													insertPos = bidiBuffer.size();
													direction = ch;
													rightToLeft = false;
												} else if (ch == '\u202b') {
													insertPos = bidiBuffer.size();
													direction = ch;
													rightToLeft = true;
												} else if (ch == '\u202d') {
													insertPos = bidiBuffer.size();
													direction = ch;
													rightToLeft = false;
												} else if (ch == '\u202e') {
													insertPos = bidiBuffer.size();
													direction = ch;
													rightToLeft = true;
												} else if (ch == '\u200e' || ch == '\u200f') {
												} else if (ch == '\u202c') {
													insertPos = bidiBuffer.size();
													rightToLeft = false;
													direction = '\u202a';
												} else if (rightToLeft) {
													bidiBuffer.insertChar(insertPos < 0 ? 0 : insertPos, ch);
												} else if (direction == '\u202d') {
													if (bidiBuffer.size() <= insertPos) {
														bidiBuffer.append(this.input.chars[scanPos]);
														insertPos = bidiBuffer.size();
													} else {
														bidiBuffer.chars[insertPos] = this.input.chars[scanPos];
														++insertPos;
													}
												} else {
													bidiBuffer.append(ch);
													insertPos = bidiBuffer.size();
												}
												scanPos++;
											}
											if (bidiBuffer.size() > 0) {
												this.output.appendRange(bidiBuffer.chars, 0, bidiBuffer.size());
											}
											bidiBuffer.clear();
										} else if (cssStyleForClass.fontSize == StyleFlag.HIDE) {
											cssStyleForClass.setVisible(false);
											this.parsePos = nextPos;
											continue;
										}
									}
								}
							}
							if (nextPos < 0) {
								nextPos = TagInfo.findCloseEnd(this.input, this.parsePos, -1, tagInfo);
								if (nextPos < 0) {
									nextPos = this.parsePos + 1;
								}
							}
							this.parsePos = nextPos;
							continue;
						}

						if (tagInfo.tag == HtmlTag.TABLE) {
							if (convertTables && this.bookFormat == BookFormat.EPUB) {
								nextPos = TagInfo.findCloseEnd(this.input, this.parsePos, -1, tagInfo);
								if (nextPos >= 0) {
									tagBuffer.clear();
									tagBuffer.setRange(this.input.chars, this.parsePos, nextPos - this.parsePos);
									tagBuffer.removeChar(0, '\r', false);
									tagBuffer.removeChar(0, '\n', false);
									tagBuffer.replaceChar(0, '\t', ' ', false, false);
									table.clear();
									String tableHtml = tagBuffer.asString();
									String tableKey = AppUtils.hashString(tableHtml);
									String tableEntry = tableCache.get(tableKey);
									if (tableEntry == null || tableEntry.isEmpty()) {
										table.parseTable(tableHtml);
										tableEntry = "<" + table.toString();
										tableCache.put(tableKey, tableEntry);
									}
									if (this.bookContext != null) {
										String tableRefId = this.bookContext.registerImage(tableEntry);
										CharUtil.writeMarkerText(this.output, (char) 242, tableRefId);
										this.output.append('\n');
									} else if (tagInfo.action == HtmlTag.SKIP_TAG_ADD_ENTER) {
										this.ensureNewlines(this.output, tagInfo.newlines);
									}
									this.parsePos = nextPos;
									continue;
								}
							} else {
								nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
								if (nextPos >= 0) {
									if (tagInfo.action == HtmlTag.SKIP_TAG_ADD_ENTER) {
										this.ensureNewlines(this.output, 1);
									}
									this.parsePos = nextPos;
									continue;
								}
							}
						} else if (tagInfo.action == HtmlTag.SKIP_TAG) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								if (tagInfo.tag == HtmlTag.HTML) {
									this.currentStyle.assign(new ComputedStyle(true));
									this.currentStyle.superscript = false;
									this.styleSheet.clear();
									this.styleSheet.pushTag(HtmlTag.HTML, this.currentStyle);
									this.currentStyle.tagName = HtmlTag.HTML.name().toLowerCase();
									writeStyleMarker(this.currentStyle, this.output, (char) 241);
								}
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.SKIP_TAG_ADD_SPLIT) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								this.output.append('\t');
								continue;
							}
						} else if (tagInfo.action == HtmlTag.SKIP_TAG_ADD_ENTER) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								this.ensureNewlines(this.output, tagInfo.newlines);
								continue;
							}
						} else if (tagInfo.action == HtmlTag.SKIP_TAG_ADD_ENTER_ENTER) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								this.ensureNewlines(this.output, tagInfo.newlines);
								this.ensureNewlines(this.output, 0);
								continue;
							}
						} else if (tagInfo.action == HtmlTag.SKIP_CLOSE_TAG) {
							nextPos = TagInfo.findCloseEnd(this.input, this.parsePos, -1, tagInfo);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								this.ensureNewlines(this.output, tagInfo.newlines);
								continue;
							}
						} else if (tagInfo.action == HtmlTag.SKIP_CLOSE_TAG_HEAD) {
							nextPos = TagInfo.findCloseEnd(this.input, this.parsePos, -1, tagInfo);
							if (nextPos >= 0) {
								int headStart = this.parsePos;
								this.parsePos = nextPos;
								try {
									int headTagEnd = this.input.indexOfCharIn(headStart, 4096, '>', false);
									if (headTagEnd >= 0 && headTagEnd < nextPos && (headTagEnd != 0 || nextPos < this.input.size())) {
										ImageTextTracker headTracker = new ImageTextTracker();
										TextBuffer headOutput = new TextBuffer();
										TextBuffer headInput = new TextBuffer();
										headInput.setRange(this.input.chars, headTagEnd, nextPos - headTagEnd);
										TextUtils2.convertSafely(ctx, this.book, headTracker, this.bookFormat, this.internalLinks, false, headOutput, headInput, this.resourceBase, this.chapterPath, "(Hide image)");
									}
								} catch (Exception ex) {
								}
								continue;
							}
						} else if (tagInfo.action == HtmlTag.SKIP_CLOSE_TAG_ADD_SPLIT) {
							nextPos = TagInfo.findCloseEnd(this.input, this.parsePos, -1, tagInfo);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								this.output.append('\t');
								continue;
							}
						} else if (tagInfo.action == HtmlTag.VIDEO) {
							nextPos = this.handleVideo(tagInfo, this.parsePos);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.AUDIO) {
							nextPos = this.handleAudio(tagInfo, this.parsePos);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.BODY) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.applyTagStyles(this.currentStyle, this.input, this.parsePos, nextPos, "body");
								this.currentStyle.skipContent = false;
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.BODY_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								if (this.currentStyle.breakAfter == StyleFlag.TRUE) {
									this.currentStyle.breakAfter = StyleFlag.FALSE;
									this.ensureNewlines(this.output, 1);
								}
								this.currentStyle.superscript = false;
								this.closeTagStyle(HtmlTag.DIV, this.currentStyle);
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.DIV) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.getState().divDepth++;
								this.applyTagStyles(this.currentStyle, this.input, this.parsePos, nextPos, "div");
								if (!this.endsWithNewline()) {
									this.ensureNewlines(this.output, 1);
								}
								if (this.currentStyle.skipContent) {
									this.currentStyle.skipContent = false;
									int closePos = this.input.indexOfStringFrom(nextPos, "</div", true);
									if (closePos >= 0) {
										this.parsePos = closePos;
										continue;
									}
								}
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.DIV_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.getState().divDepth--;
								if (this.getState().divDepth < 0) {
									this.getState().divDepth = 0;
								}
								if (this.currentStyle.breakAfter == StyleFlag.TRUE) {
									this.currentStyle.breakAfter = StyleFlag.FALSE;
									this.ensureNewlines(this.output, 1);
								}
								this.currentStyle.superscript = false;
								this.closeTagStyle(HtmlTag.DIV, this.currentStyle);
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.STYLE) {
							nextPos = TagInfo.findCloseEnd(this.input, this.parsePos, -1, tagInfo);
							if (nextPos >= 0) {
								try {
									int textStart = this.parsePos + tagInfo.openLength;
									tagBuffer.setRange(this.input.chars, textStart, nextPos - tagInfo.closeLength - textStart);
									this.styleRules.load(ctx, this.book, "", tagBuffer);
								} catch (Exception ex) {
								}
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.STYLE_LINK) {
							nextPos = TagInfo.findCloseEnd(this.input, this.parsePos, -1, tagInfo);
							if (nextPos >= 0) {
								try {
									tagBuffer.setRange(this.input.chars, this.parsePos, nextPos - this.parsePos);
									parseAttributes(tagBuffer, this.attributes, false);
									String href = AppUtils.getFileName(this.attributes.get("href")).toLowerCase();
									if (!href.isEmpty()) {
										this.book.loaded = this.book.history.indexOf(href) >= 0;
									}
								} catch (Exception ex) {
								}
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.BOLD) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								ComputedStyle tempStyleForTag = new ComputedStyle(this.currentStyle);
								tempStyleForTag.bold = StyleFlag.TRUE;
								this.openInlineStyle(HtmlTag.BOLD, this.currentStyle, this.output, tempStyleForTag);
								this.currentStyle.bold = StyleFlag.TRUE;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.BOLD_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								ComputedStyle tempStyleForTag = new ComputedStyle(this.currentStyle);
								tempStyleForTag.bold = StyleFlag.FALSE;
								this.closeInlineStyle(HtmlTag.BOLD, this.currentStyle, this.output, tempStyleForTag);
								this.currentStyle.bold = StyleFlag.FALSE;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.ITALIC) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								ComputedStyle tempStyleForTag = new ComputedStyle(this.currentStyle);
								tempStyleForTag.italic = StyleFlag.TRUE;
								this.openInlineStyle(HtmlTag.ITALIC, this.currentStyle, this.output, tempStyleForTag);
								this.currentStyle.italic = StyleFlag.TRUE;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.ITALIC_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								ComputedStyle tempStyleForTag = new ComputedStyle(this.currentStyle);
								tempStyleForTag.italic = StyleFlag.FALSE;
								this.closeInlineStyle(HtmlTag.ITALIC, this.currentStyle, this.output, tempStyleForTag);
								this.currentStyle.italic = StyleFlag.FALSE;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.UNDERLINE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								ComputedStyle tempStyleForTag = new ComputedStyle(this.currentStyle);
								tempStyleForTag.decoration = StyleFlag.UNDERLINE;
								this.openInlineStyle(HtmlTag.UNDERLINE, this.currentStyle, this.output, tempStyleForTag);
								this.currentStyle.decoration = StyleFlag.UNDERLINE;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.UNDERLINE_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								ComputedStyle tempStyleForTag = new ComputedStyle(this.currentStyle);
								tempStyleForTag.decoration = StyleFlag.FALSE;
								this.closeInlineStyle(HtmlTag.UNDERLINE, this.currentStyle, this.output, tempStyleForTag);
								continue;
							}
						} else if (tagInfo.action == HtmlTag.BIGSIZE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								if (tagInfo.tag == HtmlTag.STRONG) {
									this.currentStyle.bold = StyleFlag.TRUE;
									this.applyTagStyles(this.currentStyle, this.input, this.parsePos, nextPos, tagInfo.tag.name());
									this.currentStyle.skipContent = false;
								} else {
									ComputedStyle tempStyleForTag = new ComputedStyle(this.currentStyle);
									tempStyleForTag.fontSize = StyleFlag.BIG_SIZE;
									tempStyleForTag.bold = StyleFlag.TRUE;
									this.openInlineStyle(tagInfo.action, this.currentStyle, this.output, tempStyleForTag);
									this.currentStyle.fontSize = StyleFlag.BIG_SIZE;
									this.currentStyle.bold = StyleFlag.TRUE;
								}
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.BIGSIZE_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								if (tagInfo.tag == HtmlTag.STRONG) {
									this.currentStyle.bold = StyleFlag.FALSE;
								}
								this.closeTagStyle(tagInfo.tag, this.currentStyle);
								if (tagInfo.tag == HtmlTag.STRONG) {
									this.currentStyle.bold = StyleFlag.FALSE;
								}
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.FONT) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.applyTagStyles(this.currentStyle, this.input, this.parsePos, nextPos, "font");
								this.currentStyle.skipContent = false;
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.FONT_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.closeTagStyle(HtmlTag.FONT, this.currentStyle);
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.SUP) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								ComputedStyle tempStyleForTag = new ComputedStyle(this.currentStyle);
								tempStyleForTag.superscript = true;
								this.currentStyle.superscript = true;
								this.openInlineStyle(HtmlTag.ITALIC, this.currentStyle, this.output, tempStyleForTag);
								this.currentStyle.superscript = true;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.SUP_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 100);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								ComputedStyle tempStyleForTag = new ComputedStyle(this.currentStyle);
								tempStyleForTag.superscript = false;
								this.currentStyle.superscript = false;
								this.closeInlineStyle(HtmlTag.ITALIC, this.currentStyle, this.output, tempStyleForTag);
								this.currentStyle.superscript = false;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.BR) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 64);
							if (nextPos >= 0) {
								this.ensureNewlines(this.output, 1);
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.P) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.pendingParagraph = true;
								int pClosePos = TagInfo.findCloseEnd(this.input, nextPos, 2048, tagInfo);
								if (pClosePos > 0 && this.input.indexOfString(nextPos, pClosePos - nextPos, "<p", true) < 0) {
									this.pendingParagraph = false;
								}
								if (!this.applyTagStyles(this.currentStyle, this.input, this.parsePos, nextPos, "p") && this.pendingParagraph) {
									if (tagInfo.softBreak) {
										if (this.getState().listDepth <= 0 && this.getState().asideDepth <= 0 && !this.endsWithNewline()) {
											this.ensureNewlines(this.output, tagInfo.newlines);
										}
									} else if (!this.endsWithNewline()) {
										this.ensureNewlines(this.output, 1);
									}
								}
								this.suppressOutput = false;
								this.resetBreakPos();
								this.columnPos = this.output.size();
								this.bidiState = BidiMode.ZERO_LEFT_RIGHT;
								if (this.currentStyle.skipContent) {
									this.currentStyle.skipContent = false;
									int closePos = this.input.indexOfStringFrom(nextPos, "</p", true);
									if (closePos >= 0) {
										this.parsePos = closePos;
										continue;
									}
								}
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.P_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.closeNamedStyle("p", this.currentStyle);
								if (!this.pendingParagraph) {
									if (!this.endsWithNewline()) {
										this.ensureNewlines(this.output, 1);
									}
								} else if (tagInfo.softBreak) {
									if (this.getState().listDepth <= 0 && this.getState().asideDepth <= 0 && !this.endsWithNewline()) {
										if (this.getState().divDepth <= 0) {
											this.ensureNewlines(this.output, 2);
										} else {
											this.ensureNewlines(this.output, 0);
										}
									}
								} else if (this.getState().divDepth <= 0 && !this.endsWithNewline()) {
									this.ensureNewlines(this.output, 2);
								}
								this.suppressOutput = false;
								this.resetBreakPos();
								this.columnPos = this.output.size();
								this.bidiState = BidiMode.ZERO_LEFT_RIGHT;
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.HR) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.ensureNewlines(this.output, 1);
								CharUtil.writeEmptyMarker(this.output, (char) 252);
								this.output.append('\u00b7');
								this.ensureNewlines(this.output, 1);
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.HEADER) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.currentStyle.setHasImage(false);
								this.currentStyle.superscript = false;
								this.ensureNewlines(this.output, 1);
								if (this.getState().inSection) {
									this.getState().inHeader = true;
									CharUtil.writeEmptyMarker(this.output, (char) 252);
									this.output.append('\u00b7');
									this.ensureNewlines(this.output, 0);
									this.openCenteredHeader(this.currentStyle, this.output);
								}
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.HEADER_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.currentStyle.setHasImage(false);
								this.currentStyle.superscript = false;
								if (this.getState().inSection) {
									this.getState().inHeader = false;
									this.closeHeader(this.currentStyle, this.output);
									this.ensureNewlines(this.output, 0);
									CharUtil.writeEmptyMarker(this.output, (char) 252);
									this.output.append('\u00b7');
								}
								this.ensureNewlines(this.output, 0);
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.SECTION) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								try {
									if (this.input.indexOfString(this.parsePos + 5, 30, "epub:type", false) > 0) {
										this.getState().inSection = true;
									}
								} catch (Exception ex) {
								}
								this.handleIdAttribute(this.input, this.parsePos, nextPos);
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.SECTION_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.getState().inSection = false;
								this.getState().inHeader = false;
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.IMG) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								try {
									String imageTagStr = this.input.substring(this.parsePos, nextPos - this.parsePos);
									String src = extractSrcUrl(this.resourceBase, this.chapterPath, imageTagStr);
									if (src.isEmpty()) {
										this.output.appendString(this.fallbackText + "\n\n");
									} else if (this.bookContext != null) {
										try {
											if (this.book.findEntryIndex(src, true) == -1) {
												this.currentStyle.aside = StyleFlag.TRUE;
												this.openBlock(HtmlTag.ASIDE, this.currentStyle, this.output);
												this.output.appendString(this.fallbackText);
												this.currentStyle.aside = StyleFlag.FALSE;
												this.closeBlock(HtmlTag.ASIDE, this.currentStyle, this.output);
												this.output.append('\n');
												continue;
											}
										} catch (Exception ex) {
										}
										this.bookContext.setHasImages(true);
										if (this.imageTracker != null) {
											this.imageTracker.addImage();
										}
										this.currentStyle.setHasImage(true);
										String imageId = this.bookContext.registerImage(src);
										if (!this.endsWithNewline()) {
											this.ensureNewlines(this.output, 1);
										}
										CharUtil.writeMarkerText(this.output, (char) 242, imageId);
										if (this.imageOnlyFlag) {
											return true;
										}
									}
								} finally {
									this.parsePos = nextPos;
								}
								continue;
							}
						} else if (tagInfo.action == HtmlTag.SPAN) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								boolean spanTagClosedOnSameLine = TagInfo.isSelfClosed(this.input, nextPos);
								if (this.input.size() < 2048 && this.input.compareStringAt(nextPos, "<img ", 5, true) == 0) {
									TextBuffer spanContentForImg = new TextBuffer();
									spanContentForImg.assignFrom(this.input);
									spanContentForImg.replaceAllBetweenStrings(0, "<", ">", "", false);
									if (spanContentForImg.size() <= 0) {
										this.imageOnlyFlag = true;
									}
									this.parsePos = nextPos;
									continue;
								}
								this.applyTagStyles(this.currentStyle, this.input, this.parsePos, nextPos, "span");
								if (spanTagClosedOnSameLine) {
									this.closeTagStyle(HtmlTag.SPAN, this.currentStyle);
								}
								this.currentStyle.skipContent = false;
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.SPAN_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.closeTagStyle(HtmlTag.SPAN, this.currentStyle);
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.PRE) {
							nextPos = this.handlePre(tagInfo, this.parsePos);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.PRE_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.getState().inPre = false;
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.H || tagInfo.action == HtmlTag.H1 || tagInfo.action == HtmlTag.H2
								|| tagInfo.action == HtmlTag.H3 || tagInfo.action == HtmlTag.H4 || tagInfo.action == HtmlTag.H5
								|| tagInfo.action == HtmlTag.H6) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								String headingTag = tagInfo.action.name().toLowerCase();
								if (this.handleHeadingTag(this.currentStyle, this.input, this.parsePos, nextPos, headingTag)) {
									this.imageOnlyFlag = true;
								}
								this.parsePos = nextPos;
								if (this.currentStyle.skipContent) {
									this.currentStyle.skipContent = false;
									int closePos = this.input.indexOfStringFrom(nextPos, "</" + headingTag + ">", true);
									if (closePos >= 0) {
										this.parsePos = closePos;
									}
								}
								continue;
							}
						} else if (tagInfo.action == HtmlTag.H_CLOSE || tagInfo.action == HtmlTag.H1_CLOSE || tagInfo.action == HtmlTag.H2_CLOSE
								|| tagInfo.action == HtmlTag.H3_CLOSE || tagInfo.action == HtmlTag.H4_CLOSE || tagInfo.action == HtmlTag.H5_CLOSE
								|| tagInfo.action == HtmlTag.H6_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.closeHeading(tagInfo.action.name().replace("_CLOSE", "").toLowerCase(), nextPos);
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.LI) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								if (!this.endsWithNewline()) {
									this.ensureNewlines(this.output, 0);
								}
								this.getState().inListItem = true;
								this.getState().listDepth++;
								for (int level = 0; level < this.getState().listDepth; ++level) {
									this.output.append('\u0007');
								}
								if (this.getState().listDepth == 1) {
									this.output.append('\u2022').append(' ');
								} else {
									this.output.append('\u25ab').append(' ');
								}
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.LI_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								if (!this.endsWithNewline()) {
									this.ensureNewlines(this.output, 0);
								}
								this.getState().listDepth--;
								if (this.getState().listDepth < 0) {
									this.getState().listDepth = 0;
								}
								if (this.getState().listDepth <= 0) {
									this.getState().inListItem = false;
								}
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.ASIDE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.ensureNewlines(this.output, 0);
								if (this.getState().asideDepth == 0) {
									this.currentStyle.aside = StyleFlag.TRUE;
									this.openBlock(HtmlTag.ASIDE, this.currentStyle, this.output);
								}
								this.getState().asideDepth++;
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.ASIDE_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.getState().asideDepth--;
								if (this.getState().asideDepth < 0) {
									this.getState().asideDepth = 0;
								}
								if (this.getState().asideDepth == 0) {
									this.currentStyle.aside = StyleFlag.FALSE;
									this.closeBlock(HtmlTag.ASIDE, this.currentStyle, this.output);
								}
								this.ensureNewlines(this.output, 1);
								this.ensureNewlines(this.output, 0);
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.RUBY) {
							nextPos = this.handleRuby(tagInfo, this.parsePos);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.LINK) {
							nextPos = this.handleLink(tagInfo, this.parsePos);
							if (nextPos >= 0) {
								this.parsePos = nextPos;
								continue;
							}
						} else if (tagInfo.action == HtmlTag.LINK_CLOSE) {
							nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
							if (nextPos >= 0) {
								this.currentStyle.link = StyleFlag.FALSE;
								CharUtil.writeEmptyMarker(this.output, (char) 245);
								this.parsePos = nextPos;
								continue;
							}
						}
					} else {
						// unknown tag: only its class may switch text suppression
						nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
						if (nextPos >= 0) {
							int nameEnd = this.input.indexOfCharIn(this.parsePos, nextPos - this.parsePos, ' ', false);
							if (nameEnd < 0) {
								this.suppressOutput = false;
								this.parsePos = nextPos;
								continue;
							}
							nameEnd++;
							String tagName = this.input.substring(this.parsePos + 1, nameEnd - this.parsePos - 1).trim();
							boolean isClosing;
							if (tagName.startsWith("/")) {
								tagName = TextUtils2.substringFrom(tagName, 2);
								isClosing = true;
							} else {
								isClosing = false;
							}
							if (isClosing) {
								this.suppressOutput = false;
								this.bidiState = BidiMode.ZERO_LEFT_RIGHT;
								this.parsePos = nextPos;
								continue;
							}
							AttributeMatch classMatch = new AttributeMatch();
							if (!findAttribute(classMatch, this.input, this.parsePos, nextPos - this.parsePos, "class")) {
								this.suppressOutput = false;
								this.parsePos = nextPos;
								continue;
							}
							if (classMatch.attrValue.isEmpty()) {
								this.suppressOutput = false;
								this.parsePos = nextPos;
								continue;
							}
							String selector = tagName + "." + classMatch.attrValue;
							ComputedStyle tagStyle = this.styleRules.getStyle(tagName);
							ComputedStyle classStyle = this.styleRules.getStyle(selector);
							if (tagStyle != null) {
								tagStyle.merge(classStyle);
							} else {
								tagStyle = classStyle;
							}
							if (tagStyle == null) {
								this.suppressOutput = false;
								this.parsePos = nextPos;
								continue;
							}
							this.suppressOutput = tagStyle.suppressText;
							this.parsePos = nextPos;
							continue;
						}
						this.suppressOutput = false;
					}
					nextPos = TagInfo.findTagEnd(this.input, this.parsePos, 2048);
					if (nextPos >= 0) {
						this.parsePos = nextPos;
						continue;
					}
				}

				if (this.input.chars[this.parsePos] == '&') {
					EntityTable entry = EntityTable.find(this.input, this.parsePos, false);
					if (entry != null) {
						if (this.imageTracker != null) {
							this.imageTracker.addText();
						}
						if (!this.hasBidiText || !this.suppressOutput) {
							this.output.append(entry.ch);
							this.advanceBreakPos();
							++this.columnPos;
						}
						this.parsePos += entry.length;
					} else {
						if (this.parsePos + 1 < this.input.size() && this.input.chars[this.parsePos + 1] == '#') {
							int refEnd = this.input.indexOfCharIn(this.parsePos + 2, 10, ';', false);
							if (refEnd >= 0) {
								int decoded = TextUtils2.parseCharRef(this.input, this.parsePos + 2, refEnd);
								if (decoded > 0) {
									if (this.imageTracker != null) {
										this.imageTracker.addText();
									}
									if (!this.hasBidiText || !this.suppressOutput) {
										this.output.appendChars(Character.toChars(decoded), Character.charCount(decoded));
										this.advanceBreakPos();
										++this.columnPos;
									}
									this.parsePos = refEnd + 1;
									continue;
								}
							}
						}
						this.output.appendRange(this.input.chars, this.parsePos, 1);
						this.advanceBreakPos();
						++this.columnPos;
						++this.parsePos;
					}
				} else {
					if (!this.getState().inPre) {
						char ch = this.input.chars[this.parsePos];
						if (ch == '\r' || ch == '\n') {
							if (this.bookFormat == BookFormat.TEXT) {
								this.output.append('\n');
							} else {
								this.output.append(' ');
							}
							int scanPos = this.parsePos + 1;
							this.parsePos = scanPos;
							for (; scanPos < this.input.size(); scanPos++) {
								if (!TextUtils2.isWhitespaceChar(this.input.chars[scanPos])) {
									this.parsePos = scanPos;
									break;
								}
							}
							continue;
						}
					}
					boolean isLineEndOrWhitespace;
					if (!this.getState().inPre) {
						char ch = this.input.chars[this.parsePos];
						isLineEndOrWhitespace = ch == '\r' || ch == '\n' || ch == ' ' || ch == '\t';
					} else {
						isLineEndOrWhitespace = false;
					}
					if (isLineEndOrWhitespace && this.getState().skipNextSpace && this.input.chars[this.parsePos] == ' ') {
						this.output.append('\u00a0');
						++this.parsePos;
						continue;
					}
					if ((!this.hasBidiText || !this.suppressOutput) && !this.getState().inPre && isLineEndOrWhitespace) {
						if (this.parsePos - 1 >= 0
								&& this.input.chars[this.parsePos - 1] == ' '
								&& this.input.chars[this.parsePos] == ' ') {
							++this.parsePos;
							continue;
						}
					}
					if (isLineEndOrWhitespace) {
						if (!this.hasBidiText || !this.suppressOutput) {
							this.output.append(' ');
							this.lastBreakPos = this.output.size();
							this.columnPos = this.output.size();
						}
						int scanPos = this.parsePos + 1;
						this.parsePos = scanPos;
						for (; scanPos < this.input.size(); scanPos++) {
							char ch = this.input.chars[scanPos];
							if (ch != '\r' && ch != '\n' && ch != ' ' && ch != '\t') {
								break;
							}
							this.parsePos++;
						}
					} else if (!this.hasBidiText) {
						char ch = this.input.chars[this.parsePos];
						if (ch != '\r' && ch != '\n' && ch != ' ' && ch != '\t') {
							if (this.imageTracker != null) {
								this.imageTracker.addText();
							}
						}
						this.output.append(this.input.chars[this.parsePos]);
						++this.parsePos;
					} else {
						char ch = this.input.chars[this.parsePos];
						if (ch == '\u202d') {
							this.bidiState = BidiMode.OVER_LEFT_RIGHT;
							this.bidiOverride = BidiMode.OVER_LEFT_RIGHT;
							++this.parsePos;
							continue;
						}
						if (ch == '\u202e') {
							this.bidiState = BidiMode.OVER_RIGHT_LEFT;
							this.bidiOverride = BidiMode.OVER_RIGHT_LEFT;
							++this.parsePos;
							continue;
						}
						if (ch == '\u202c') {
							if (this.bidiOverride == BidiMode.NONE) {
								this.columnPos = this.output.size();
								this.resetBreakPos();
							} else {
								this.columnPos = this.output.size();
							}
							this.bidiOverride = BidiMode.NONE;
							if (this.columnPos < this.lastBreakPos) {
								this.columnPos = this.lastBreakPos;
							}
							if (this.bidiState.name().startsWith("OVER_")) {
								this.bidiState = BidiMode.OVER_LEFT_RIGHT;
								this.columnPos = this.output.size();
								this.resetBreakPos();
							} else {
								this.bidiState = BidiMode.ZERO_LEFT_RIGHT;
							}
							++this.parsePos;
							continue;
						}
						if (ch == '\u200e') {
							if ((this.bidiMarkPos = this.lastBreakPos) < 0) {
								this.bidiMarkPos = this.output.size();
							}
							if (this.columnPos < this.lastBreakPos) {
								this.columnPos = this.lastBreakPos;
							}
							++this.parsePos;
							continue;
						}
						if (ch == '\u200f') {
							this.bidiMarkPos = this.lastBreakPos;
							if (this.columnPos < this.lastBreakPos) {
								this.columnPos = this.lastBreakPos;
							}
							++this.parsePos;
							continue;
						}
						if (ch == '\u202a') {
							++this.parsePos;
							continue;
						}
						if (ch == '\u202b') {
							++this.parsePos;
							continue;
						}
						if (this.bidiState == BidiMode.NONE) {
							if (!this.suppressOutput) {
								this.output.insertCharInto(this.columnPos, ch, scratch);
								this.lastBreakPos = ++this.columnPos;
							}
						} else if (this.bidiState == BidiMode.OVER_LEFT_RIGHT) {
							if (!this.suppressOutput) {
								this.getLastBreakPos();
								this.output.insertCharInto(this.lastBreakPos, this.input.chars[this.parsePos], scratch);
								this.advanceBreakPos();
							}
						} else if (this.bidiState == BidiMode.OVER_RIGHT_LEFT) {
							if (!this.suppressOutput) {
								this.getLastBreakPos();
								this.output.insertCharInto(this.lastBreakPos, this.input.chars[this.parsePos], scratch);
							}
						} else if (this.bidiState == BidiMode.ZERO_LEFT_RIGHT) {
							if (!this.suppressOutput) {
								this.getLastBreakPos();
								this.output.insertCharInto(this.columnPos, this.input.chars[this.parsePos], scratch);
								++this.columnPos;
								this.advanceBreakPos();
								if (this.columnPos < this.lastBreakPos) {
									this.columnPos = this.lastBreakPos;
								}
							}
						} else if (this.bidiState == BidiMode.ZERO_RIGHT_LEFT && !this.suppressOutput) {
							this.output.insertCharInto(this.columnPos, ch, scratch);
						}
						++this.parsePos;
					}
				}
			}
			if (this.imageTracker != null && this.imageTracker.isImageOnly()) {
				// page holds only images: keep just the image markers
				TextBuffer original = new TextBuffer(this.output.size());
				original.assignFrom(this.output);
				this.output.clear();
				int pos = 0;
				while (pos < original.size()) {
					CharUtil marker = CharUtil.typeAt(original, pos);
					if (marker != CharUtil.NONE) {
						if (marker == CharUtil.IMG) {
							this.output.appendRange(original.chars, pos, CharUtil.LENGTH);
							this.output.append('\n');
						}
						pos += CharUtil.LENGTH;
						continue;
					}
					pos++;
				}
			}
			return true;
		} catch (OutOfMemoryError ex) {
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	public int handleAudio(TagInfo tagToken, int tagEnd) {
		int end = TagInfo.findCloseEnd(this.input, tagEnd, -1, tagToken);
		if (end >= 0) {
			this.currentStyle.aside = StyleFlag.TRUE;
			this.openBlock(tagToken.action, this.currentStyle, this.output);
			this.output.appendString("[audio]");
			this.currentStyle.aside = StyleFlag.FALSE;
			this.closeBlock(tagToken.action, this.currentStyle, this.output);
			this.ensureNewlines(this.output, tagToken.newlines);
			return end;
		} else {
			return -1;
		}
	}

	public int handleLink(TagInfo tagToken, int tagEnd) {
		int end = TagInfo.findTagEnd(this.input, tagEnd, 2048);
		int internalTarget = -1;
		if (end < 0) {
			return -1;
		} else if (TagInfo.isSelfClosed(this.input, end)) {
			this.popTag();
			return end;
		} else {
			this.textBuffer.setRange(this.input.chars, tagEnd, end - tagEnd);
			parseAttributes(this.textBuffer, this.attributes, false);
			String href = this.attributes.get("href");
			if (href.isEmpty()) {
				href = this.attributes.get("xlink:href");
			}
			href = href.trim();
			String idVal = this.attributes.get("id").trim();
			if (!idVal.isEmpty()) {
				insertAnchor(this.output, idVal);
				idVal = "#" + idVal;
			}
			if (!href.isEmpty()) {
				if (!href.contains("://")) {
					href = resolveRelativeUrl(this.resourceBase, this.chapterPath, href);
				}
				if (this.bookContext != null) {
					if (this.imageTracker != null) {
						this.imageTracker.addText();
					}
					String key = AppUtils.toPaddedHex(++this.bookContext.linkCount);
					this.currentStyle.link = StyleFlag.TRUE;
					CharUtil.writeMarkerText(this.output, (char) 244, key);
					if (this.internalLinks) {
						boolean isExternal = href.contains("://");
						boolean isMailto = href.contains("mailto:");
						if (href.indexOf('#') < 0 && !isExternal && !isMailto) {
							String mappedKey = "@@~" + href;
							String mappedVal = this.bookContext.getNameIndex().get(mappedKey);
							try {
								internalTarget = Integer.parseInt(mappedVal);
							} catch (Exception ignored) {
							}
							if (internalTarget >= 0) {
								href = href + "#" + internalTarget;
							}
						}
					}
					this.bookContext.hasLinks = true;
					this.bookContext.links.put(key, href);
					this.bookContext.links.put(idVal, key);
				}
			}
			return end;
		}
	}

	public int handlePre(TagInfo tagToken, int tagEnd) {
		int end = TagInfo.findTagEnd(this.input, tagEnd, 2048);
		if (end < 0) {
			return -1;
		} else {
			this.getState().inPre = true;
			int pos = end;
			while (pos < this.input.size()) {
				if (TagInfo.isTagStart(this.input, pos) && this.input.compareStringAt(pos, "</pre>", 6, false) == 0) {
					this.getState().inPre = false;
					pos += 6;
					break;
				}
				if (this.input.chars[pos] == '&') {
					EntityTable entry = EntityTable.find(this.input, pos, false);
					if (entry != null) {
						this.output.append(entry.ch);
						pos += entry.length;
						continue;
					}
					this.output.appendRange(this.input.chars, pos, 1);
				} else {
					this.output.appendRange(this.input.chars, pos, 1);
				}
				pos++;
			}
			return pos;
		}
	}

	public int handleRuby(TagInfo tagToken, int tagEnd) {
		int end = this.input.indexOfStringFrom(tagEnd + 5, "</ruby>", true);
		if (end < 0) {
			return -1;
		}
		end += 7;
		this.rubyBuffer.clear();
		this.rubyBuffer.appendRange(this.input.chars, tagEnd, end - tagEnd);
		this.rubyBuffer.replaceAllBetweenStrings(0, "<rp>", "</rp>", "", true);
		int segmentStart = 0;
		while (true) {
			int rtStart = this.rubyBuffer.indexOfStringFrom(segmentStart, "<rt", true);
			if (rtStart < 0) {
				return end;
			}
			int rtEnd = this.rubyBuffer.indexOfStringFrom(rtStart, "</rt>", true);
			if (rtEnd < 0 || rtStart >= rtEnd) {
				break;
			}
			rtEnd += 5;
			String baseText = TextBuffer.charsToString(null, this.rubyBuffer.chars, this.rubyBuffer.size(), segmentStart, rtEnd - segmentStart, false);
			String rubyText = TextBuffer.charsToString(null, this.rubyBuffer.chars, this.rubyBuffer.size(), rtStart, rtEnd - rtStart, false);
			int openIdx = baseText.indexOf("<rt");
			int closeIdx = baseText.indexOf("</rt>");
			if (openIdx >= 0 && closeIdx >= 0 && openIdx < closeIdx) {
				baseText = baseText.replace(TextUtils2.substringSafe(baseText, openIdx, closeIdx + 5), "");
			}
			while (true) {
				openIdx = baseText.indexOf("<");
				if (openIdx < 0) {
					break;
				}
				closeIdx = baseText.indexOf(">");
				if (closeIdx < 0 || openIdx >= closeIdx) {
					break;
				}
				baseText = baseText.replace(TextUtils2.substringSafe(baseText, openIdx, closeIdx + 1), "");
			}
			while (true) {
				openIdx = rubyText.indexOf("<");
				if (openIdx < 0) {
					break;
				}
				closeIdx = rubyText.indexOf(">");
				if (closeIdx < 0 || openIdx >= closeIdx) {
					break;
				}
				rubyText = rubyText.replace(TextUtils2.substringSafe(rubyText, openIdx, closeIdx + 1), "");
			}
			char[] rubyChars = new TextBuffer(rubyText).toCharArray();
			if (!rubyText.isEmpty() && rubyChars != null && rubyChars.length > 0 && rubyChars[0] >= '\u0080') {
				if (this.bookContext != null) {
					if (this.imageTracker != null) {
						this.imageTracker.addText();
					}
					this.bookContext.hasRuby = true;
					String rubyKey = AppUtils.toPaddedHex(++this.bookContext.rubyCount);
					this.bookContext.rubyTexts.put(rubyKey, rubyText);
					writeRubyText(this.output, baseText, rubyText);
				}
			} else {
				this.output.appendString(baseText);
			}
			segmentStart = rtEnd;
		}
		return end;
	}

	public void setChapterPath(String prefix) {
		this.chapterPath = prefix;
	}

	public int handleVideo(TagInfo tagToken, int tagEnd) {
		int end = TagInfo.findCloseEnd(this.input, tagEnd, -1, tagToken);
		if (end >= 0) {
			this.currentStyle.aside = StyleFlag.TRUE;
			this.openBlock(tagToken.action, this.currentStyle, this.output);
			this.output.appendString("[video]");
			this.currentStyle.aside = StyleFlag.FALSE;
			this.closeBlock(tagToken.action, this.currentStyle, this.output);
			this.ensureNewlines(this.output, tagToken.newlines);
			return end;
		} else {
			return -1;
		}
	}

	public void setResourceBase(String resourceBase) {
		this.resourceBase = resourceBase;
	}

	public void setBookFormat(BookFormat bookFormat) {
		this.bookFormat = bookFormat;
	}

	public static class ImageTextTracker {
		private int imageCount = 0;
		private int textCount = 0;

		public void addImage() {
			++this.imageCount;
		}

		public void addText() {
			++this.textCount;
		}

		public void reset() {
			this.imageCount = 0;
			this.textCount = 0;
		}

		public int getImageCount() {
			return this.imageCount;
		}

		public boolean isImageOnly() {
			return this.textCount <= 0 && this.imageCount > 0;
		}
	}

	public static class AttributeMatch {
		public int endPos = -1;
		public String tagName = "";
		public String attrValue = "";
	}

	private enum BidiMode {
		NONE, ZERO_LEFT_RIGHT, ZERO_RIGHT_LEFT, OVER_LEFT_RIGHT, OVER_RIGHT_LEFT;
	}

	/** An image named inside the book (not a web address or inline data). */
	public static boolean isLocalImage(String name) {
		if (name == null || name.isEmpty()) return false;
		String n = name.toLowerCase(java.util.Locale.ROOT);
		return !(n.startsWith("http://") || n.startsWith("https://") || n.startsWith("data:") || n.startsWith("ftp://"));
	}
}
