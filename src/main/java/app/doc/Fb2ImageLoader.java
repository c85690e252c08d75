/*
 * Pulls the Base64 images stored in FB2 <binary> blocks out of the book text, writes each one to a
 * file in the thumbnail cache and registers it as an image link of the book's content.
 * loadChildPages and loadBinaryFrom read the text through loadBinaryImage and pass it to
 * extractBinaries, which also builds the book thumbnail from the first image that yields one.
 * extractImages only makes the thumbnail: it takes the coverpage href returned by readCoverPage,
 * prefers the block that matches it, and otherwise falls back to the first image block. Both scans
 * use up the TextBuffer they are given, deleting each block as they go.
 */
package app.doc;

import android.content.Context;
import android.util.Base64;

import app.cachesize.ThumbCache;
import app.files.FileType;
import app.files.FileUtils;
import app.html.HtmlParser;
import app.image.ThumbnailCache;
import app.text.AttributeMap;
import app.text.TextBuffer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 Fb2 image extraction helpers.
 */
public abstract class Fb2ImageLoader extends BaseEpubLoader {

	// PUBLIC API

	/**
	 Loads the binary images embedded in an FB2 file and adds one child page per image.
	 @param context application context
	 */
	public static boolean loadChildPages(Context context, Book book) {
		try {
			if (book == null)
				return false;

			// A book that is not itself FB2 is treated as a page of one, so the work moves to its
			// parent book.
			if (FileType.detect(book.getPath()) != FileType.FB2) {
				book = book.getParentBook();
			}
			if (book == null)
				return false;

			if (!loadBinaryImage(context, book, Book.resolveBaseName(context, book)))
				return false;

			// Existing children mean the pages were already built, so returning here keeps a
			// second call from adding duplicates.
			if (!book.getChildren().isEmpty())
				return true;

			if (book.getContent().pageCount <= 0)
				return true;

			// Child pages are named by index as strings, so a page count of 3 gives the entries
			// "0", "1" and "2".
			List<String> names = new ArrayList<>();
			for (int pageIndex = 0; pageIndex < book.getContent().pageCount; pageIndex++) {
				names.add(String.valueOf(pageIndex));
			}
			for (String entryName : names) {
				try {
					Book child = new Book(book);
					child.loadPage(context, entryName, false);
					child.setParent(book);
					child.setSource(book.getSource());
					book.getChildren().add(child);
				} catch (Exception ignored) {
					// A page that fails to load ends the loop, yet the call still reports success
					// with the pages added so far.
					return true;
				}
			}

		} catch (Exception ignored) {
			return false;
		}
		return true;
	}

	/**
	 Uses a predefined entry to load the binary image from FB2.
	 */
	public static boolean loadBinaryFrom(Context context, Book book, String path, String saveName) {
		if (book == null)
			return false;
		// the "path" parameter is not used
		try {
			return loadBinaryImage(context, book, saveName);
		} catch (Exception ignored) {
		}
		return false;
	}


	// PRIVATE

	// reads the FB2 text and extracts its binary images
	private static boolean loadBinaryImage(Context context, Book book, String baseName) {
		if (book == null)
			return false;

		try {
			if (baseName == null || baseName.isEmpty())
				return false;

			TextBuffer data = new TextBuffer();
			if (!FileUtils.readTextInto(context, data, baseName))
				return false;

			// The result of the extraction is the result of the load.
			return extractBinaries(context, book, data, baseName);

		} catch (Exception ignored) {
		}
		return false;
	}


	// writes every image <binary> block to the cache, registers it as a link
	// and creates the thumbnail from the first usable image
	public static boolean extractBinaries(Context context, Book book, TextBuffer xml, String baseName) {
		if (book == null)
			return false;

		try {
			// Content is cleared first so that the links and images registered below come only
			// from this scan.
			book.getContent().clear();
			TextBuffer tmp = new TextBuffer();
			AttributeMap atts = new AttributeMap();

			final String lowerBase = baseName.toLowerCase();
			int offset = 0;

			boolean thumbReady = false;

			while (xml.size() > 0) {
				// Each handled block is deleted from the buffer, so offset never advances and the
				// next search starts where the removed block began.
				offset = xml.indexOfStringFrom(offset, "<binary", true);
				if (offset < 0)
					break;
				int end = xml.indexOfStringFrom(offset, "</binary>", true);
				if (end < 0)
					break;
				// The header runs from "<binary" to its first '>', so with offset 100 and
				// headerEnd 140 it is 41 characters long.
				int headerEnd = xml.indexOfChar(offset, '>', false);
				if (headerEnd < 0) {
					// 9 is the length of "</binary>", so the deletion reaches past the closing tag
					// and drops the whole block.
					xml.deleteRange(offset, end + 9);
					continue;
				}

				int headerLen = headerEnd - offset + 1;
				if (headerLen <= 0) {
					xml.deleteRange(offset, end + 9);
					continue;
				}

				tmp.setRange(xml.chars, offset, headerLen);
				// Blocks whose attributes fail to parse, or whose content-type does not start with
				// "image", are discarded.
				if (!HtmlParser.parseAttributes(tmp, atts, false) || !atts.get("content-type").startsWith("image")) {
					xml.deleteRange(offset, end + 9);
					continue;
				}

				String id = atts.get("id").trim().toLowerCase();
				if (id.isEmpty()) {
					xml.deleteRange(offset, end + 9);
					continue;
				}

				// The cache key pairs the lowercased base name with the id, so "book.fb2" and
				// "cover" give "book.fb2#cover", and equal ids in different books map to different
				// cache files.
				String src = lowerBase + "#" + id;

				// The Base64 payload lies between the header and the closing tag, so with
				// headerEnd 140 and end 500 it starts at 141 and is 359 characters long.
				String data = xml.substring(headerEnd + 1, end - (headerEnd + 1));

				xml.deleteRange(offset, end + 9);

				String filename = ThumbCache.buildCachePath(context, ThumbCache.getThumbFilePath(context, src), true);
				String href = "#" + id;
				String link = book.getContent().getLinks().resolveLink(href);
				// A cache file that already passes the age check is reused and touched instead of
				// decoding the block again.
				if (FileUtils.isValidFileAge(context, filename, 0)) {
					FileUtils.touchFile(context, filename);
					book.getContent().putImage(link, href, filename);
					book.getContent().getLinks().setChanged(true);
					// Only the first image that yields a thumbnail is used, and later images skip
					// thumbnail creation once thumbReady is set.
					if (!thumbReady) {
						thumbReady = ThumbnailCache.create(context).forFile(baseName).createThumb(filename);
					}
					continue;
				}

				// Malformed Base64 skips only this block; the scan goes on with the next one.
				byte[] bytes;
				try {
					bytes = Base64.decode(data, 0);
				} catch (IllegalArgumentException ignored) {
					continue;
				}
				// A write failure is swallowed, so that image is not registered and the loop
				// carries on.
				try (OutputStream out = FileUtils.openOutputStream(context, filename)) {
					FileUtils.writeBytesToStream(context, out, bytes);
					book.getContent().putImage(link, href, filename);
					book.getContent().getLinks().setChanged(true);
				} catch (Exception ignored) {
				}

				if (!thumbReady) {
					thumbReady = ThumbnailCache.create(context).forFile(baseName).createThumb(filename);
				}
			}
			return true;

		} catch (Exception ignored) {
			return false;
		}
	}


	// writes the cover image (or else the first image) to the cache and creates the thumbnail from it
	public static boolean extractImages(Context context, TextBuffer xml, String baseName, String coverPath) {
		try {
			String normalizedCoverPath = coverPath.trim().toLowerCase();
			ThumbnailCache thumbnails = ThumbnailCache.create(context).forFile(baseName);
			// An existing thumbnail for this base name ends the call at once with true, before the
			// text is scanned.
			if (!thumbnails.getThumbFilePath().isEmpty()) {
				return true;
			}
			TextBuffer tmp = new TextBuffer();
			AttributeMap atts = new AttributeMap();
			final String lowerBase = baseName.toLowerCase();
			int offset = 0;
			boolean thumbReady = false;
			ArrayList<String> fallbackFiles = new ArrayList<>();
			ArrayList<String> fallbackData = new ArrayList<>();

			while (xml.size() > 0) {
				offset = xml.indexOfStringFrom(offset, "<binary", true);
				if (offset < 0)
					break;
				int end = xml.indexOfStringFrom(offset, "</binary>", true);
				if (end < 0)
					break;
				int headerEnd = xml.indexOfChar(offset, '>', false);
				if (headerEnd < 0) {
					xml.deleteRange(offset, end + 9);
					continue;
				}

				int headerLen = headerEnd - offset + 1;
				if (headerLen <= 0) {
					xml.deleteRange(offset, end + 9);
					continue;
				}

				tmp.setRange(xml.chars, offset, headerLen);
				if (!HtmlParser.parseAttributes(tmp, atts, false) || !atts.get("content-type").startsWith("image")) {
					xml.deleteRange(offset, end + 9);
					continue;
				}

				String id = atts.get("id").trim().toLowerCase();
				if (id.isEmpty()) {
					xml.deleteRange(offset, end + 9);
					continue;
				}

				String src = lowerBase + "#" + id;
				String data = xml.substring(headerEnd + 1, end - (headerEnd + 1));

				xml.deleteRange(offset, end + 9);

				String filename = ThumbCache.buildCachePath(context, ThumbCache.getThumbFilePath(context, src), true);
				String href = "#" + id;
				// Cover matching compares hrefs, so a coverpage href "#cover.jpg" from
				// readCoverPage matches a block with id "Cover.jpg", because the id is lowercased
				// into "#cover.jpg".
				boolean match = !normalizedCoverPath.isEmpty() && normalizedCoverPath.equalsIgnoreCase(href);
				if (match) {
					if (FileUtils.isValidFileAge(context, filename, 0)) {
						FileUtils.touchFile(context, filename);
					} else {
						byte[] bytes = Base64.decode(data, 0);
						try (OutputStream out = FileUtils.openOutputStream(context, filename)) {
							FileUtils.writeBytesToStream(context, out, bytes);
						} catch (Exception ignored) {
						}
					}
					if (thumbnails.createThumb(filename)) {
						thumbReady = true;
					}
					// The call ends with true only once the thumbnail path has been set from the
					// cover image.
					if (!thumbnails.getThumbFilePath().isEmpty()) {
						return true;
					}
				}

				// Only the first image block seen before any thumbnail succeeds is kept, so each
				// fallback list holds at most one entry.
				if (!thumbReady && fallbackFiles.isEmpty()) {
					fallbackFiles.add(filename);
					fallbackData.add(data);
				}
			}
			// With no cover thumbnail, the kept block is written or reused and then tried as the
			// thumbnail.
			if (!thumbReady && !fallbackFiles.isEmpty()) {
				String fallbackFile = fallbackFiles.get(0);
				String fallbackBase64 = fallbackData.get(0);
				if (FileUtils.isValidFileAge(context, fallbackFile, 0)) {
					FileUtils.touchFile(context, fallbackFile);
				} else {
					byte[] bytes = Base64.decode(fallbackBase64, 0);
					try (OutputStream out = FileUtils.openOutputStream(context, fallbackFile)) {
						FileUtils.writeBytesToStream(context, out, bytes);
					} catch (Exception ignored) {
					}
				}
				thumbnails.createThumb(fallbackFile);
			}
			// False here means no cover image produced the thumbnail, even when the fallback did.
			return false;

		} catch (Exception ignored) {
			return false;
		}
	}


	// reads optional coverpage attribute
	public static String readCoverPage(Context context, TextBuffer xml) {
		try {
			TextBuffer block = new TextBuffer();
			// Only the first coverpage element is examined; its attributes are parsed and the
			// xlink:href value comes back trimmed and lowercased, or an empty string when the
			// element is absent or parsing fails.
			if (xml.extractBetweenStrings(block,
				0,
				"<" + "coverpage",
				"</" + "coverpage" + ">",
				true
			) < 0)
				return "";

			AttributeMap atts = new AttributeMap();
			if (HtmlParser.parseAttributes(block, atts, false))
				return atts.get("xlink:href").trim().toLowerCase();

		} catch (Exception ignored) {
		}
		return "";
	}
}
