package com.alvario.easyview.ezview;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.actViewText;
import java.util.List;

import app.browser.RefreshMode;
import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.config.ColorUtils;
import app.config.ErrorCodeHolder;
import app.config.StorageHelper;
import app.doc.Book;
import app.doc.Fb2ImageLoader;
import download.SerialTaskQueue;
import app.files.CachePolicy;
import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileType;
import app.files.FileUtils;
import app.files.StorageEntry;
import app.ftp.CacheManager;
import app.html.BookFormat;
import app.html.CharUtil;
import app.html.HtmlParser;
import layout.LayoutMode;
import app.viewer.option.ReaderCallback;
import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;
import app.text.AttributeMap;
import app.text.TextBuffer;
import app.text2.TextDecoder;
import app.text2.TextEncoding;
import textutil.TextUtils2;
import tts.LineTracker;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;
import app.viewer.TabRefreshHelper;

public class TEzViewText extends BaseEzView {

	private final List lineList;
	private final LineTracker lineTracker;
	private final Canvas canvas;
	private final AttributeMap layoutHelper;
	private final Rect bitmapSrc;
	public TextBuffer textBuffer;
	public String currentFile;
	public boolean fastMode;
	public String encodeName;
	public boolean encodeFixed;
	public int cursorStart;
	public int charPosition;
	public int currentRow;
	public int currentPage;
	public int scrollOffset;
	public int cursorRow;
	public boolean autoScrolling2;
	public boolean vertical;
	private TEzViewText.PageHandler pageHandler;
	private int currentPos;
	private float scaleFactor;
	private boolean scaleActive;
	private LayoutMode autoVerticalMode;

	/* ===== Volatile flags ===== */
	private volatile boolean animating2;
	private volatile boolean redrawPending;

	private boolean drawnAny;
	private String anchor;

	/* ===== Timing ===== */
	private long lastTouchTime;
	private long animLastTime;
	private long animStartTime;
	private float animFrom;
	private float animTo;
	private int animSteps;

	private String cachedText;
	private String cachedTag;
	private boolean layoutDone;
	private SerialTaskQueue taskQueue;
	private final SerialTaskQueue loadQueue;

	/**
	 * Loads a file into the buffer, lays it out and positions it. Returns true only when the text
	 * or image page is ready. Returns false while another load is running, on an invalid or
	 * oversized file, on an empty decode, or on a hand-over to the image viewer.
	 */
	public boolean loadFile(TextBuffer buffer, List lines, AttributeMap attr, String filePathRaw, int pageSize) {
		if (isLoading())
			return false;

		// Pending load tasks are cancelled before any state is reset.
		loadQueue.cancel();
		errorCount = -5;
		MyApp.app.releaseFile(getContext(), getFileName());

		if (pageSize <= -1000) {
			cursorStart = pageSize / -1000;
		}

		BaseEzView.sfileType = this.fileType = FileType.detect(filePathRaw);

		setTagEnabled(isIndexPath());

		cachedText = "";
		cachedTag = "";
		redrawPending = false;
		drawnAny = false;
		cursorStart = -1;
		animFrom = animTo = -1;
		lastTouchTime = animLastTime = animStartTime = 0;

		lineTracker.reset();
		layoutHelper.clear();
		CacheManager.clearAll();
		animating2 = MyApp.app.isPageAnimation();

		currentPage = scrollOffset = cursorRow = -1;
		autoScrolling2 = false;
		buffer.clear();
		resetState();
		stopPageTimer();
		resetPageCaches();
		resetLayout2();
		resetLayout();
		resetScroll();
		setReading(false);

		MessageDispatcher.clear();

		String filePathInit = StorageHelper.normalizePath(getContext(), filePathRaw);
		currentFile = filePathInit;
		FileRecord item = FileRecord.parse(filePathInit);

		// The pending anchor is kept here because it is cleared below but still needed for the
		// jump after layout.
		String prevAnchor = anchor;
		anchor = "";
		encodeName = "";
		encodeFixed = false;

		TextEncoding encoding;
		if (item != null) {
			encoding = item.getTextType();
		} else {
			encoding = TextEncoding.ttAuto;
		}

		try {
			setWorking(true);
			setImageOnly(false);
			resetImageCount();

			ReaderCallback callback = listener;
			if (callback != null)
				callback.onFolderChange(filePathInit);

			FileBrowser.getLoadState().setState(-5);
			FileBrowser.getLoadState().setState(-4);

			initAppFile();

			if (item == null)
				return false;
			String fileName = item.getFirstSegment();
			if (fileName == null || fileName.isEmpty())
				return false;

			MyApp.app.runOnUi(() -> showFileInfo(item));
			postMessage(MessageCode.WM_MSG_PROGRESS_DELAY);

			FileBrowser.getLoadState().setState(-5);

			// The outgoing file's position and history are saved before the new file replaces it.
			String prevFileName = getFileNameOld();
			if (!prevFileName.isEmpty()) {
				SyncManager.addToRecent(getContext(), prevFileName);
				getAppFile().saveState(getRootActivity(), prevFileName, filePathInit, false);

				FileRecord lastFile = FileRecord.parse(prevFileName);
				if (lastFile != null) {
					lastFile.setMinPage(getRowOffset(currentRow)).setCurrentPage(getLastPos()).setCreatedAt(System.currentTimeMillis());

					MyApp.app.saveHistory(getContext(), lastFile);
					MyApp.app.flushHistory(getContext());

					TabRefreshHelper.request(MenuTab.MENU_TAB_FILE, RefreshMode.INVALIDATE);
					TabRefreshHelper.request(MenuTab.MENU_TAB_HISTORY, RefreshMode.RELOAD);

					// A different top-level file invalidates all layout and page caches. Only the
					// first segment is compared, ignoring case.
					if (!lastFile.getFirstSegment().equalsIgnoreCase(fileName)) {
						setFileName("");
						currentRow = currentPage = 0;
						pageCache.clear();
						lineList.clear();
						textBuffer.clear();
						fastMode = false;
						flushCache();
					}
				}
			} else {
				fastMode = false;
			}

			resetSelection();
			currentRow = currentPage = 0;
			dragOffset.set(0.0F, 0.0F);
			dragStartX = dragStartY = -1.0F;
			turnRatio = 0.5F;
			resetZoom();
			getOption().useBookColor = false;
			setFileName("");

			FileBrowser.getDocument().setMaxSize(MyApp.app.getMaxFileSize());

			if (!getAppFile().open(getRootActivity(), filePathInit, pageSize, false, false))
				return false;

			String openedPath = getAppFile().getPath();
			FileRecord openedItem = FileRecord.parse(openedPath);
			TextEncoding fileEncoding = openedItem != null ? openedItem.getTextType() : encoding;
			if (fileEncoding == TextEncoding.ttAuto) {
				fileEncoding = getAppFile().getEncoding();
			}

			cursorStart = getAppFile().startPos;

			// When the opened file differs from the previous one, the old view is closed and its
			// file released.
			if (!ViewerFiles.isSameFile(getContext(), openedPath, getFileNameOld())) {
				if (getView() != null)
					getView().closeView();
				MyApp.app.releaseFile(getContext(), getFileNameOld());
			}

			// The record is reloaded with the path actually opened, which is used from here on.
			item.reload(getAppFile().getPath());
			item.currentPage = 0;

			setFileName(item.toString());

			boolean star = item.isStarred();
			int minPage = item.getMinPage();
			charPosition = minPage;
			textBuffer.clear();
			lineList.clear();
			pageCache.clear();

			String localPath = getAppFile().getLocalPath();

			FileType loadCheckType = FileType.detectLoaded(localPath);
			String pathEn = item.getPathEncoded(true);
			FileType compositeType = FileType.byExtension(pathEn);
			FileType pathType = FileType.byExtension(localPath);

			if (AppUtils.matchesExtension(pathEn, FileExtensions.getFb2Exts())) {
				compositeType = FileType.FB2;
				drawnAny = true;
				getOption().keepAwake = true;
			}

			BaseEzView.sfileType = this.fileType = FileType.detect(pathEn);

			// Entries inside EPUB or CHM containers are treated as the container type, not by
			// their own extension.
			if (compositeType == FileType.EPUB || compositeType == FileType.CHM)
				pathType = compositeType;

			if (pathType == FileType.IMAGE || pathType == FileType.PDF || pathType == FileType.TIFF || pathType == FileType.SVG || pathType == FileType.JP2) {
				// Image documents are handed over to the image viewer
				if (FileUtils.isValidFileAge(getContext(), localPath, 0L)) {
					// The view gets a 5000 ms close guard while control passes to the image
					// viewer.
					actViewText.closeGuardUntil = System.currentTimeMillis() + 5000L;
					MyApp.app.prepareViewerSwitch();
					MyApp.app.clearViewState();
					FileBrowser.getLoadState().setState(0);
					String[] paths = {item.toString()};
					MyApp.app.sendMessage(MessageCode.WM_FILE_OPEN_REQ_IMAGE.getCode(), 0L, paths);
					postMessage(MessageCode.WM_VIEW_CLOSE);
					return false;
				}
				try {
					ErrorCodeHolder.setLastError(-15);
					postMessage(MessageCode.MSG_ERROR_FILE_INVALID);
				} catch (Exception e) {
				}
				actViewText.closeGuardUntil = System.currentTimeMillis() + 5000L;
				FileBrowser.getLoadState().setState(-3);
				MyApp.app.showMessage(getRootActivity(), MessageCode.MSG_ERROR);
				return false;
			}

			FileBrowser.getLoadState().setState(-3);

			if (!FileUtils.isValidFileAge(getContext(), localPath, 0L))
				return false;

			if (FileType.byExtension(localPath) == FileType.IMAGE) {
				setImageOnly(true);
				resetImageCount();
				incrementImageCount();
			}

			// Book color mode from page source
			if (!isEpubWithImages()) {
				// Page source flags are consumed: copied into the options, then cleared so the
				// next conversion starts from false.
				getOption().useBookColor = getPageSource().hasBookColor();
				getPageSource().setBookColor(false);
				getOption().keepAwake = getPageSource().isKeepAwake();
				getPageSource().setKeepAwake(false);
			}

			charPosition = minPage;
			FileBrowser.getLoadState().setState(0);

			// 128L * 1024 * 1024 is 134,217,728 bytes; larger files are refused.
			if (!isEpubWithImages() && !AppUtils.isWithinSizeLimit(getContext(), localPath, 128L * 1024 * 1024)) {
				FileBrowser.getLoadState().setState(-6);
				return false;
			}

			textBuffer.clear();

			if (!isEpubWithImages()) {
				TextDecoder.resetBomLength();

				TextEncoding tt = getEncodeType();
				if (tt == TextEncoding.ttAuto) {
					tt = fileEncoding;
				}

				getOption().ttMode = tt;
				encodeName = TextEncoding.nameOf(tt);

				// Inside this block tt is still ttAuto, so an EPUB record always switches to
				// UTF-8. A CHM record does the same.
				if (tt == TextEncoding.ttAuto) {
					encodeName = "";
					FileRecord record = FileBrowser.getDocument().getFileRecord(getContext());
					if (record != null && !record.isUnchanged()) {
						FileType tp = FileExtensions.typeOf(record.getPathString());
						if (tp == FileType.EPUB) {
							if (tt != TextEncoding.ttUTF8 && tt != TextEncoding.ttUNICODE)
								tt = TextEncoding.ttUTF8;
						} else if (tp == FileType.CHM) {
							if (tt != TextEncoding.ttUTF8 && tt != TextEncoding.ttUNICODE && tt != TextEncoding.ttKS)
								tt = TextEncoding.ttUTF8;
						}
					}
				}

				encodeName = TextEncoding.nameOf(tt);
				// When still automatic, the charset is detected from the file content. An empty
				// result aborts the load.
				if (tt == TextEncoding.ttAuto) {
					encodeName = "";
					encodeName = TextDecoder.resolveCharset(getContext(), localPath, encodeName);
				}

				if (encodeName.isEmpty())
					return false;

				setEncodeType(TextEncoding.fromName(encodeName));

				try {
					FileBrowser.getLoadState().setState(-6);
					// An empty decode leaves an empty buffer and fails the load.
					if (TextDecoder.readTextFile(getContext(), buffer, localPath, encodeName).isEmpty()) {
						buffer.clear();
						return false;
					}
				} finally {
					// The BOM length is reset even when reading fails or returns early, so the
					// next decode does not inherit it.
					TextDecoder.resetBomLength();
				}
			}

			// A container entry counts as image-only when it starts with an image tag and holds no
			// visible character outside tags. Tag blocks are 40 chars wide and are skipped whole,
			// so the scan starts at 40, just past the first tag.
			if ((compositeType == FileType.EPUB || compositeType == FileType.CHM || compositeType == FileType.FB2) && loadCheckType != FileType.IMAGE && isTextFixed()) {
				char firstChar;
				int imageCount;

				resetImageCount();
				if (CharUtil.tagAt(buffer, 0) == CharUtil.IMG) {
					incrementImageCount();
					imageCount = 1;
					firstChar = 0;

					// Check remaining content for image blocks and visible text
					int i = 40;
					while (i < buffer.size()) {
						CharUtil firstCode = CharUtil.tagAt(buffer, i);
						if (firstCode != CharUtil.NONE) {
							i += 40;
							if (firstCode == CharUtil.IMG) {
								imageCount++;
								incrementImageCount();
							}
							continue;
						}
						if (!TextUtils2.isSpace(buffer.chars[i]) && buffer.chars[i] != '\n' && buffer.chars[i] != '\t') {
							firstChar = 1;
						}
						i++;
					}
				} else {
					imageCount = 0;
					firstChar = 0;
				}
				if (firstChar == 0 && imageCount > 0) {
					setImageOnly(true);
				}
			}

			FileRecord current = FileBrowser.getDocument().getFileRecord(getContext());
			String docPath = current.getPathString();
			FileType docType = FileExtensions.typeOf(docPath);

			// An unchanged record ends the load here.
			if (current.isUnchanged())
				return false;

			FileBrowser.getLoadState().setState(0);

			boolean fontApplied = false;
			if (!isEpubWithImages()) {
				charPosition = minPage;
				if (docType != FileType.EPUB && docType != FileType.CHM && docType != FileType.PDF && docType != FileType.TIFF) {
					BookFormat mode = docType == FileType.HTML ? BookFormat.HTML : BookFormat.TEXT;
					TextBuffer tmp = new TextBuffer();

					if (FileType.isMarkup(localPath, false)) {
						FileBrowser.getLoadState().setState(-2);
						setTagEnabled(true);
						tmp.clear();

						FileBrowser.getDocument().getStyle().clear();
						FileBrowser.getDocument().setMaxSize(MyApp.app.getMaxFileSize());

						// FB2: put the cover image at the start of the text
						if (docType == FileType.FB2 && Fb2ImageLoader.extractBinaries(getContext(), FileBrowser.getDocument().getBook(), buffer, docPath)) {
							String cover = Fb2ImageLoader.readCoverPage(getContext(), buffer);
							if (!cover.isEmpty()) {
								if (!cover.startsWith("#")) {
									cover = "#" + cover;
								}
								buffer.insertString(0, "<image xlink:href=\"" + cover + "\" />\n<BR><BR><BR><BR>\n\n");
							}
						}

						HtmlParser.ImageTextTracker offset = new HtmlParser.ImageTextTracker();
						if (TextUtils2.convertCore(getContext(), FileBrowser.getDocument(), offset, mode, FileBrowser.getDocument().settings, false, FileBrowser.getDocument().getParams(), FileBrowser.getDocument().getStyle(), tmp, buffer, "", "", "")) {
							// Fast mode is only enabled when the conversion produced no book
							// colors.
							if (!getPageSource().hasBookColor())
								fastMode = true;

							getOption().useBookColor = getPageSource().hasBookColor();
							getPageSource().setBookColor(false);
							tmp.copyStateTo(buffer);
						}
					}

					charPosition = minPage;
					// Ruby conversion runs only when book colors are not already in use.
					if (!getOption().useBookColor && isRubyUse()) {
						tmp.clear();
						if (TextUtils2.convertRuby(getContext(), FileBrowser.getDocument(), getPageSource(), tmp, buffer, getRubyType(), mode)) {
							if (!getPageSource().hasBookColor())
								fastMode = true;

							getOption().useBookColor = getPageSource().hasBookColor();
							if (getOption().useBookColor) {
								setTagEnabled(true);
							}
							getPageSource().setBookColor(false);
							tmp.copyStateTo(buffer);
						}
					}
				} else if (docType == FileType.EPUB || docType == FileType.CHM) {
					AppUtils.matchesExtension(FileBrowser.getDocument().getFontPath(), ".ttf;.otf");
					if (FileBrowser.getDocument().hasFont() && FileBrowser.getDocument().embedFont && !FileBrowser.getDocument().getFontPath().isEmpty() && MyApp.app.useBookFont()) {
						ReaderCallback fontCallback = listener;
						if (fontCallback != null) {
							try {
								fontCallback.onFontChange(FileBrowser.getDocument().getFontPath());
							} catch (Exception e) {
							}
						}
						fontApplied = true;
					}
				}
			}

			// When no embedded font was applied, the font is reset so the previous book's font
			// does not stay active.
			if (!fontApplied) {
				ReaderCallback resetCallback = listener;
				if (resetCallback != null) {
					try {
						resetCallback.onFontReset();
					} catch (Exception e) {
					}
				}
			}

			charPosition = minPage;
			FileBrowser.getLoadState().setState(0);

			FileRecord loaded = FileBrowser.getDocument().getFileRecord(getContext());
			if (loaded != null && !loaded.isUnchanged()) {
				StorageEntry entry = new StorageEntry(getContext(), loaded.getFirstSegment());
				if (entry.exists()) {
					loaded.setTitle(entry.getTitle());
				}
				// setFileNameOld makes the next load save this file as the previous one.
				loaded.setMinPage(charPosition).setCurrentPage(currentPos).setLength(buffer.size()).setCreatedAt(System.currentTimeMillis()).setEncoding(getEncodeType()).setStarred(star);
				setFileName(loaded.toString());
				setFileNameOld(getFileName());
			}

			MyApp.app.lastFileName = getFileName();
			MyApp.app.currentFileName = getFileName();

			// A single-image document is replaced by one image tag. Its key is the 1-based page
			// number, and the page source maps that key to the file.
			if (docType == FileType.IMAGE && FileType.byExtension(localPath) == FileType.EPUB) {
				String keyFilePathTag = AppUtils.intToStr(getPage() + 1);

				TextBuffer oldImageStr = new TextBuffer();
				CharUtil.appendTag(oldImageStr, '\u00f2', keyFilePathTag);
				oldImageStr.append('\n');

				getPageSource().clear();
				getPageSource().add(keyFilePathTag, localPath);
				getPageSource().setKeepAwake(true);
				getOption().keepAwake = getPageSource().isKeepAwake();
				getPageSource().setKeepAwake(false);

				setTagEnabled(true);
				buffer.assignFrom(oldImageStr);
			} else if (docType == FileType.PDF) {
				String keyFilePathTag = AppUtils.intToStr(getPage() + 1);

				TextBuffer oldImageStr = new TextBuffer();
				CharUtil.appendTag(oldImageStr, '\u00f2', keyFilePathTag);
				oldImageStr.append('\n');

				getPageSource().clear();
				getPageSource().add(keyFilePathTag, localPath);
				// Setting keepAwake and then reading it back puts true into the options before the
				// page source flag is cleared again.
				getPageSource().setKeepAwake(true);
				getOption().keepAwake = getPageSource().isKeepAwake();
				getPageSource().setKeepAwake(false);

				setTagEnabled(true);
				buffer.assignFrom(oldImageStr);
			} else if (docType == FileType.TIFF) {
				String keyFilePathTag = AppUtils.intToStr(getPage() + 1);

				TextBuffer oldImageStr = new TextBuffer();
				CharUtil.appendTag(oldImageStr, '\u00f2', keyFilePathTag);
				oldImageStr.append('\n');

				getPageSource().clear();
				getPageSource().add(keyFilePathTag, localPath);
				getPageSource().setKeepAwake(true);
				getOption().keepAwake = getPageSource().isKeepAwake();
				getPageSource().setKeepAwake(false);

				setTagEnabled(true);
				buffer.assignFrom(oldImageStr);
			} else if (!isImageScroll() && AppUtils.matchesExtension(loaded.getInnerPath(false), FileExtensions.getImageExts())) {
				// Store and use full screen image cache
				String keyFilePathTag2 = loaded.getInnerPath(false);
				String keyFilePathTag = AppUtils.intToStr(getPage() + 1);
				TextBuffer oldImageStr = new TextBuffer();

				// Extract the image from the archive into the cache and show it as a full screen page
				String imagePath = AppUtils.joinPath(loaded.getPathString(), keyFilePathTag2);
				imagePath = ThumbCache.toCacheKey(getContext(), imagePath);
				imagePath = ThumbCache.toCachePath(getContext(), imagePath);

				Book b = FileBrowser.getDocument().getBook();
				if (b == null)
					return false;
				Book sXb = b.getRoot();
				if (sXb == null)
					return false;
				if (sXb.getArchive().canExtract(getContext(), imagePath, keyFilePathTag2)) {
					CachePolicy.store(getContext(), imagePath, keyFilePathTag2);
				}

				CharUtil.appendTag(oldImageStr, '\u00f2', keyFilePathTag);
				oldImageStr.append('\n');

				getPageSource().clear();
				getPageSource().add(keyFilePathTag, imagePath);
				getPageSource().setKeepAwake(true);
				getOption().keepAwake = getPageSource().isKeepAwake();
				getPageSource().setKeepAwake(false);

				setTagEnabled(true);
				buffer.assignFrom(oldImageStr);
			} else {
				FileType currentType = this.fileType;
				// Only small EPUB/CHM text entries (under 128000 chars) are scanned. A single
				// image, or disabled image scrolling, makes the page image-only.
				if ((currentType == FileType.EPUB || currentType == FileType.CHM) && AppUtils.matchesExtension(localPath, ".txt;.ezimg") && buffer.length < 128000) {
					int tagCount = HtmlParser.countImageBlocks(buffer);

					if (tagCount <= 0) {
						setImageOnly(false);
						resetImageCount();
					} else {
						if (tagCount == 1 || !isImageScroll()) {
							setImageOnly(true);
						}
						setImageCount(tagCount);
					}

					if (getImageCount() == 0) {
						setImageOnly(false);
					} else {
						setTagEnabled(true);
					}
				}
			}

			if (isIndexPath())
				setTagEnabled(true);

			if (FileBrowser.getDocument().isVertical()) {
				autoVerticalMode = FileBrowser.getDocument().getLayoutMode();
			} else {
				autoVerticalMode = LayoutMode.HORZ;
			}

			// Loading is cleared before layout, because the buffer is final from here.
			setLoading(false);
			setTextData_Buffer(buffer);
			setGenFuri(buffer);
			getLineCalc().prepareAndLayout(buffer, lines, attr);

			// cursorStart comes from the opened file's start position and is resolved through the
			// attribute map.
			if (cursorStart != -1) {
				minPage = attr.indexOf(AppUtils.intToStr(cursorStart));
			}

			// Maps the character position to an image page. For example, a 4000-char buffer with
			// 10 images gives 400 chars per page, so position 1250 lands on page 3. The result is
			// clamped to 0..imageCount-1. The fallback of 40 matches the width of one tag block.
			if (isEpubWithImages()) {
				int valPerPage;
				if (getImageCount() > 0) {
					valPerPage = buffer.size() / getImageCount();
				} else {
					valPerPage = 40;
				}

				if (valPerPage <= 0)
					valPerPage = 40;

				int page = minPage / valPerPage;
				if (page >= getImageCount()) {
					page = getImageCount() - 1;
				}
				if (page < 0)
					page = 0;

				drawFrame(page);
			}

			// Jump to the anchor that was pending before the reload
			if (prevAnchor != null && !prevAnchor.isEmpty()) {
				AttributeMap anchorAttr = getPageSource().getAnchors();
				if (anchorAttr.size() > 0) {
					String anchorKey = anchorAttr.lookup(prevAnchor);
					if (!anchorKey.isEmpty()) {
						TextBuffer anchorKeyWithMarker = new TextBuffer();

						CharUtil.appendTag(anchorKeyWithMarker, '\u00f4', anchorKey);
						// If the direct search fails, a raw scan is tried. It stops 40 chars
						// before the end, one tag width.
						int found = buffer.find(0, anchorKeyWithMarker.asString(), false);

						if (found >= 0) {
							minPage = found;
						}

						if (found < 0) {
							int size = buffer.size();
							for (int i = 0; i < size - 40; i++) {
								if (TextUtils2.compare(buffer.chars, i, buffer.size(), anchorKeyWithMarker.chars, anchorKeyWithMarker.size()) == 0) {
									minPage = i;
									break;
								}
							}
						}
					}
				}
			}

			// Both the char position and the scroll offset start at the final resolved position.
			charPosition = minPage;
			scrollOffset = minPage;
			if (isWordModeEnabled() || isAutoScroll()) {
				restartTimers();
			}

			FileBrowser.getLoadState().setState(0);

			return true;
		} catch (OutOfMemoryError e) {
			FileBrowser.getLoadState().setState(-2);
		} catch (Exception e) {
		}
		return false;
	}

	public float getFirstLineIndent() {
		if (getIndent())
			return getIndentSize();
		else
			return 0;
	}

	public String getDisplayBackColor() {
		// With marks shown and a black-and-white back image, the back color is shown in grayscale.
		String backColor = getBackColor();
		return hasMarks() && getBackImageBW() ? ColorUtils.toGrayscale(getBackColor()) : backColor;
	}

	// Get starting position of the current page
	public int getPageStartPos(int row) {
		try {
			if (lineList == null)
				return 0;

			if (textBuffer.isZeroLength()) {
				return 0;
			}

			if (getCount() <= 0)
				return 0;

			if (getPageLine() <= 1)
				return 0;

			if (row < 0)
				row = currentRow;

			if (row >= getCount())
				row = getCount() - 1;

			// Any row still out of range, including one past the line list, falls back to 0.
			if (row < 0 || row >= getCount() || getCount() <= 0 || row > lineList.size() - 1)
				row = 0;

			if (!vertical) {
				int posVal = getPositionPixel();
				// In horizontal mode, if the top row is scrolled up by at least a third of a
				// character height, the next row counts as the page start. With a char height of
				// 30, an offset of -10 moves on one row.
				if (posVal < 0 && Math.abs(posVal) >= getCharHeight() / 3.0f) {
					row++;
					if (row >= getCount()) {
						row = getCount() - 1;
					}
				}
			}

			return getPageOffset(row);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The TTS cursor is updated before the TTS state is refreshed.
	 */
	public void setReading(boolean b) {
		updateTtsCursor(b);
		getTTS().update();
	}
}
