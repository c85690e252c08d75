/*
 * Renders JP2 images into cached JPEG files through the Jp2Support held in the book's content.
 * loadJp2Image picks the cache name and the target path, and cacheImageFile then writes the file.
 * Both first call prepareImageCache, which loads Jp2Support and sets the page count unless the
 * loaded state already matches the file. The page count is set to 1 between those two calls, and
 * an exception in the main path resets the book.
 */
package app.doc;

import android.content.Context;

import app.cachesize.ThumbCache;
import app.config.AppUtils;
import app.files.CachePolicy;
import app.files.FileType;
import app.files.FileUtils;
import app.image.Jp2Support;
import layout.LayoutMode;

/**
 JP2000 cache helpers.
 */
public abstract class Jp2ImageLoader extends BaseEpubLoader {

	// PUBLIC API

	/**
	 Opens either a direct JP2 file or a JP2 archive entry.
	 */
	public static boolean loadJp2Image(Context context, Book book) {
		if (book == null)
			return false;
		book.setLayout(LayoutMode.HORZ);
		try {
			// A book that is not JP2 is treated as an entry, so its parent book is used instead.
			if (FileType.detect(book.getPath()) != FileType.JP2) {
				book = book.getParentBook();
			}
			if (book == null)
				return false;

			String cacheTag = Book.resolveSource(context, book);
			String filename = cacheTag;
			// A source that contains a tab is not used as the name, and the base name replaces it.
			if (filename.indexOf('\t') >= 0) {
				filename = Book.resolveBaseName(context, book);
			}
			filename = resolveName(filename, book.getPath());

			if (!prepareImageCache(context, book, filename))
				return false;
			book.getContent().setPageCount(1);

			String baseName = Book.resolveBaseName(context, book);
			String cachePath;
			// When the base name and the cache name share an extension, the JPEG goes to a
			// thumbnail-cache path built from the name plus ".jpg"; otherwise the base name itself
			// is the target.
			if (AppUtils.getExtension(baseName).equals(AppUtils.getExtension(filename))) {
				cachePath = ThumbCache.getThumbFilePath(context, filename + ".jpg");
				cachePath = ThumbCache.buildCachePath(context, cachePath, true);
			} else {
				cachePath = baseName;
			}

			return cacheImageFile(context, book, cachePath, filename);

		} catch (Exception ignored) {
		}
		// This is reached only after an exception, since the false returns above do not pass
		// through here.
		book.reset();
		return false;
	}

	// prepares JP2 cache structures and resets the document on failure
	private static boolean prepareImageCache(Context context, Book book, String filename) {
		if (book == null)
			return false;

		try {
			if (filename == null || filename.isEmpty()) {
				book.reset();
				return false;
			}
			book.getContent().setFormat(FileType.JP2);

			// All four checks must hold to skip reloading: a loaded Jp2Support, a positive page
			// count equal to its own, a matching file name, and a file that passes the age check.
			if (book.getContent().getJp2Support() != null && book.getContent().getPageCount() > 0)
			if (book.getContent().getPageCount() == book.getContent().getJp2Support().getPageCount())
			if (book.getContent().getJp2Support().matches(filename))
			if (FileUtils.isValidFileAge(context, filename, 0)) { // already loaded
				return true;
			}

			if (book.getContent().getJp2Support() == null) {
				book.getContent().setJp2Support(new Jp2Support());
			}
			if (!book.getContent().getJp2Support().load(context, filename)) {
				book.reset();
				return false;
			}
			book.getContent().setPageCount(book.getContent().getJp2Support().getPageCount());
			return true;
		} catch (Exception ignored) {
		}

		return false;
	}

	/**
	 Caches the current JP2 page into a jpeg file.
	 @param context application context
	 */
	public static boolean cacheImageFile(Context context, Book book, String filename, String bookPath) {
		if (book == null)
			return false;

		try {
			if (!prepareImageCache(context, book, bookPath))
				return false;
			if (book.getContent().getJp2Support() == null)
				return false;

			// cache check
			long cacheAge = CachePolicy.getMaxAge();
			// A cached JPEG within the policy's maximum age is kept and its time is set to now, so
			// it is not written again.
			if (FileUtils.isValidFileAge(context, filename, cacheAge)) {
				FileUtils.touchFileAt(context, filename, System.currentTimeMillis());
				return true;
			}

			// save cache
			long cacheTime = book.getContent().getTimestamp();
			return book.getContent().getJp2Support().save(context, filename, cacheTime);
		}
		catch (Exception ignored) {
		}
		return false;
	}

	// the name the page is cached under: the source name, or the book's own path when it has none
	private static String resolveName(String filename, String bookPath) {
		return (filename == null || filename.isEmpty()) ? bookPath : filename;
	}
}
