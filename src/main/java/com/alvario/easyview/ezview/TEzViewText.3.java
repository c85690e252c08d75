package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.config.ArgbColor;
import app.config.ColorUtils;
import app.html.StyleFlag;
import app.text.TextBuffer;
import app.text2.TextDecoder;
import com.alvario.easyview.MyApp;
import download.SerialTaskQueue;
import java.util.List;
import tts.text.DictionaryData;
import tts.text.HighlightType;
import tts.text.Replacement;
import tts.text.TextSettings;
import tts.text.TextSplitMode;
import tts.text.TtsEngine;

public class TEzViewText extends TEzViewBase {
	public boolean vertical;
	private final List pageItems;

	private boolean autoSize;
	protected boolean stretchText;

	private boolean autoScrollPaging;
	private boolean autoScrollStarting;

	private SerialTaskQueue animator;
	public Paint textPaint;
	private float animTo;

	private final char[] charBuffer;
	private static final String DEFAULT_COLOR = "#000000";
	private int lineHeight;
	private float baselinePx;
	private float ascentPx;
	private float descentPx;
	private String backColorHex;
	private int cursorIndex2;
	private boolean isDrawing;
	private final TextSettings canvasState;
	private final Rect bounds;
	private int charSpacing;
	private AutoScrollTask autoScrollTask;
	private boolean selectionLocked;
	private Bitmap backImage;
	private Bitmap backBuffer;
	public String encodeName;
	protected int cursorIndex;

	private void drawCharRun(Canvas canvas, char[] chars, int start, int count, float x, float y, float yPos,
							 HighlightType highlight, Paint paint, boolean rotate, TextSplitMode splitMode) {
		try {
			if (canvas == null) {
				return;
			}

			if (splitMode.sizeStyle == StyleFlag.HIDE) {
				return;
			}

			int foreColor = isColorMode() ? splitMode.foreColor : 1;
			if (ArgbColor.isTransparent(foreColor)) {
				foreColor = 1;
			}
			int backColor = isColorMode() ? splitMode.backColor : 1;
			if (!stretchText || ArgbColor.isTransparent(backColor)) {
				backColor = 1;
			}
			if (chars != null && count > 0) {
				if (count == 1 && chars[start] == '\u0006') {
					return;
				}

				float orgTextSize = paint.getTextSize();
				float orgTextScaleX = paint.getTextScaleX();
				float sizeMin = this.ascentPx;
				float scaleOrg = this.baselinePx;

				try {
					boolean sizeMode = isSizeMode();
					if (sizeMode) {
						if (splitMode.superscript) {
							scaleOrg = scaleOrg - this.descentPx;
							paint.setTextSize(orgTextSize * 0.8f);
						} else if (splitMode.sizeStyle == StyleFlag.SMALL_SIZE) {
							sizeMin = getOption().indents.offset;
							paint.setTextSize(orgTextSize * 0.8f);
						} else if (splitMode.sizeStyle == StyleFlag.BIG_SIZE) {
							sizeMin = getOption().paddings.offset;
							paint.setTextSize(1.2f * orgTextSize);
							paint.setFakeBoldText(true);
							textPaint.setSubpixelText(true);
							scaleOrg = 3.0f;
						}

						if (splitMode.bold) {
							paint.setFakeBoldText(true);
						}

						if (splitMode.lineStyle == StyleFlag.UNDERLINE) {
							paint.setUnderlineText(true);
						} else if (splitMode.lineStyle == StyleFlag.OVERLINE) {
							paint.setStrikeThruText(true);
						}

						if (splitMode.strikeThrough) {
							paint.setStrikeThruText(true);
						}

						if (splitMode.italic) {
							setItalicScaled(paint, orgTextScaleX);
						}
					}

					if (!pageLocked) {
						// a link with its own colour is drawn like plain text
						boolean ownLinkColor = highlight == HighlightType.LINK && !ArgbColor.isTransparent(foreColor);
						if (highlight != HighlightType.NONE && !ownLinkColor) {
							if (highlight == HighlightType.LINK) {
								paint.setColor(getOption().defaultLinkColor);
							} else if (highlight == HighlightType.COLOR) {
								paint.setColor(getOption().highlightColor);
							} else if (highlight == HighlightType.TTS) {
								paint.setColor(getOption().ttsColor);
							} else if (highlight == HighlightType.SELECT) {
								paint.setColor(this.backColorInt);
								canvas.save();
								float clipTop = y - sizeMin;
								if (vertical) {
									canvas.clipRect(x, clipTop,
											measureChar('\uc6b0', false, false, splitMode.sizeStyle, splitMode.bold,
													splitMode.italic, splitMode.superscript) + x,
											clipTop + yPos);
								} else {
									canvas.clipRect(x, clipTop, x + yPos, clipTop + this.lineHeight);
								}
								canvas.drawColor(getOption().textColor, PorterDuff.Mode.SRC);
								canvas.restore();
							} else {
								paint.setColor(getOption().highlightColor);
							}
						} else if (!ArgbColor.isTransparent(foreColor)) {
							float rgbContrastLimit = 95.0F;
							float angle = 50.0F;
							float chlusterStart = 0.8F;
							float keepAlpha = 0.6F;

							if (ArgbColor.isTransparent(backColor) || backColor == 0) {
								// keep the text readable against the page colour
								float mixedFg = ColorUtils.luminance(foreColor);
								float cid = Math.abs(mixedFg - ColorUtils.luminance(this.backColorInt));
								if (cid < rgbContrastLimit) {
									float gap = cid / 100.0F;
									if (gap > chlusterStart) {
										gap = chlusterStart;
									}

									if (gap < 0.3F) {
										gap = 0.3F;
									}

									paint.setColor(ColorUtils.blend(foreColor, getOption().textColor, gap));
								} else {
									float cidFg = Math.abs(mixedFg - ColorUtils.luminance(getOption().textColor));
									if (cidFg < angle) {
										int cidTemp = ColorUtils.blend(foreColor, this.backColorInt, keepAlpha);
										int gapFg = getOption().textColor;
										paint.setColor(ColorUtils.blend(cidTemp, gapFg, 0.5F));
									} else {
										paint.setColor(foreColor);
									}
								}
							} else {
								paint.setColor(foreColor);
							}
						}
					} else {
						paint.setColor(Color.parseColor(DEFAULT_COLOR));
					}

					if (rotate && count == 1) {
						applyCharRotation(canvas, chars[start], x, y, yPos);
						x = this.canvasState.rotatedX;
						y = this.canvasState.rotatedY;
					}

					float offsetX = 0.0F;
					if (this.vertical) {
						if (rotate && count == 1) {
							scaleOrg = -this.descentPx;
						} else {
							offsetX = this.descentPx;
						}
					}

					if (count == 1) {
						this.charBuffer[0] = translateChar(chars[start]);
						canvas.drawText(this.charBuffer, 0, count, x + offsetX, y + 1.0F + scaleOrg, paint);
					} else if (chars[start] != '\u0007') {
						float drawX = x + offsetX;
						float drawY = y + 1.0F + scaleOrg;
						canvas.drawText(chars, start, count, drawX, drawY, paint);
					}

					if (rotate && count == 1) {
						// cleared first so the rotation is undone only once
						rotate = false;
						applyRotation(canvas);
					}

					if (highlight == HighlightType.TEMP_SELECT) {
						canvas.save();
						float clipTop = y - sizeMin;
						if (isWordModeEnabled() || isTempSelectMode()) {
							clipTop -= getOption().spacings.height;
						}

						if (this.vertical) {
							canvas.clipRect(x, clipTop,
									measureChar('\uc6b0', false, false, splitMode.sizeStyle, splitMode.bold,
											splitMode.italic, splitMode.superscript) + x,
									clipTop + yPos);
						} else {
							canvas.clipRect(x, clipTop, x + yPos + 1.0F, clipTop + this.lineHeight + 1.0F);
						}

						canvas.drawColor(getOption().textColor, PorterDuff.Mode.SRC_OUT);
						canvas.restore();
					}
				} catch (Exception ignored) {
					// drawing errors are ignored; the paint is restored below
				} finally {
					if (rotate && count == 1) {
						applyRotation(canvas);
					}

					if (highlight != HighlightType.NONE) {
						if (highlight == HighlightType.LINK) {
							paint.setColor(getOption().textColor);
						} else if (highlight == HighlightType.COLOR) {
							paint.setColor(getOption().textColor);
						} else if (highlight == HighlightType.TTS) {
							paint.setColor(getOption().textColor);
						} else if (highlight == HighlightType.SELECT) {
							paint.setColor(getOption().textColor);
						} else {
							paint.setColor(getOption().textColor);
						}
					} else if (!ArgbColor.isTransparent(foreColor)) {
						paint.setColor(getOption().textColor);
					}

					if (isSizeMode()) {
						boolean setBold = splitMode.bold;
						if (splitMode.superscript || splitMode.sizeStyle == StyleFlag.BIG_SIZE
								|| splitMode.sizeStyle == StyleFlag.SMALL_SIZE) {
							if (orgTextSize > 0.0F) {
								paint.setTextSize(orgTextSize);
							}

							if (orgTextScaleX > 0.0F) {
								setPaintTextScaleX(paint, orgTextScaleX);
							}

							textPaint.setSubpixelText(false);
							orgTextScaleX = 0.0F;
							setBold = true;
						}

						if (setBold) {
							paint.setFakeBoldText(false);
						}

						if (splitMode.italic) {
							if (orgTextScaleX > 0.0F) {
								setPaintTextScaleX(paint, orgTextScaleX);
							}

							setItalic(paint, getFontItalic());
						}

						if (splitMode.lineStyle == StyleFlag.UNDERLINE) {
							paint.setUnderlineText(false);
						} else if (splitMode.lineStyle == StyleFlag.OVERLINE) {
							paint.setStrikeThruText(false);
						}

						if (splitMode.strikeThrough) {
							paint.setStrikeThruText(false);
						}
					}
				}
			}
		} catch (Throwable undeclared) {
			throw rethrowUnchecked(undeclared);
		}
	}

	private void drawBitmapRun(String textPath, int color, Bitmap textBuffer, String pageTitle, String selectedBg, StyleFlag flag) {
		addPageEntry(textPath, color, textBuffer, pageTitle, selectedBg, flag);
	}

	private boolean applyReplaceRules(TextBuffer textBuffer) {
		if (textBuffer != null && !textBuffer.isZeroLength() && getTextArrange_TextReplace_Use()) {
			DictionaryData vlist = getTextReplacer();
			if (vlist == null) {
				return false;
			}

			try {
				int cnt = 0;
				boolean foundEscape = false;
				for (int i = 0; i < vlist.count(); ++i) {
					try {
						Replacement rep = vlist.getItem(i);
						if (rep.enabled) {
							cnt = 1;
						}
						rep.pattern = rep.getPattern();
						rep.replacement = rep.getReplacement();
						if (rep.pattern.contains("[") || rep.replacement.contains("[")) {
							foundEscape = true;
						}
					} catch (Exception ignored) {
						// ignore
					}
				}

				if (cnt == 0) {
					return false;
				}

				TtsEngine textReplace = new TtsEngine(vlist);
				if (textReplace.isEmpty()) {
					return false;
				}

				boolean considerTagEx = isTagEnabled();

				if (MyApp.config.useJavaReplace()) {
					// replace on the whole text as a string
					String str = textBuffer.asString();
					for (int i = 0; i < vlist.count(); ++i) {
						try {
							Replacement rep = vlist.getItem(i);
							if (rep.enabled) {
								str = str.replaceAll(rep.pattern, rep.replacement);
							}
						} catch (Exception ignored) {
							// ignore
						}
					}
					textBuffer.setString(str);
				} else if (foundEscape) {
					// rules containing '[' go through the replacer
					textReplace.replace(textBuffer);
				} else {
					// replace directly in the text buffer
					for (int i = 0; i < vlist.count(); ++i) {
						try {
							Replacement rep = vlist.getItem(i);
							if (rep.enabled) {
								textBuffer.replaceAllStrings(0, rep.pattern, rep.replacement, true, considerTagEx);
							}
						} catch (Exception ignored) {
							// ignore
						}
					}
				}

				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	public static void drawRun(TEzViewText obj, String s, int index, String s2, String s3, TextSplitMode flag) {
		obj.openTextPage(s, index, s2, s3, flag);
	}

	private void applyHighlightColor(Paint paint, boolean persistKeepPageEnabled) {
		if (paint != null && persistKeepPageEnabled) {
			paint.setColor(getOption().textColor);
		}
	}

	private void setScrollPosition(String destinationText, float a, float b) {
		updatePaint();
		if (a == -1.0F && b == -1.0F) {
			a = this.clientWidth;
			b = this.clientHeight;
		}

		if (a > 0.0F) {
			this.getTextInfo();
			this.clientWidth = a;
			this.clientHeight = b;
			TextDecoder.resetBomLength();
			this.layoutAll();
		}
	}

	public static void drawRunAlt(TEzViewText obj, String s, int index, String s2, String s3, TextSplitMode flag) {
		obj.openTextPageNoLayout(s, index, s2, s3, flag);
	}

	private float scaleByLineHeight(float a) {
		return ((float) this.lineHeight) * a / 2.5f;
	}

	private void applyLinkColor(Paint paint, boolean highlightCustom) {
		if (paint != null && highlightCustom) {
			paint.setColor(getOption().linkColor);
		}
	}

	private PageItem findPage(List itemList, int index) {
		PageItem tel = findEntryInList(itemList, index);
		int gab = 0;
		if (tel == null && !vertical) {
			int i = index - 1;
			while (i >= 0) {
				if (i < index - getPageLine()) {
					break;
				}

				tel = findEntryInList(itemList, i);
				if (tel != null && tel.getPageRef() != null) {
					gab = index - i;
					break;
				}

				--i;
			}
		}

		if (tel != null) {
			tel.flags = gab;
		}

		return tel;
	}

	private int indexOfPage(int pageNo) {
		if (pageNo >= 0 && pageNo < this.getCount()) {
			for (int i = 0; i < this.pageItems.size(); ++i) {
				if (((PageItem) pageItems.get(i)).getPageIndex() == pageNo) {
					return i;
				}
			}
		}

		return -1;
	}

	static boolean isSelectionLocked(TEzViewText obj) {
		return obj.selectionLocked;
	}
}
