/*
 * Measures and frees the app's cache folders on disk. purgeAll passes five cache roots to
 * purgeFolder, which sets the shared lastScanTime clock around a recursive deleteExpiredFiles
 * pass. That pass classifies each folder into a Protocol cache type by its path, deletes files
 * older than that type's maximum age and returns the bytes freed. measureFolder and measureKind
 * classify paths the same way but only add up file sizes. Exceptions are swallowed, so a failing
 * file or root yields a partial total rather than an error.
 */
package app.cachesize;

import app.config.AppUtils;
import app.config.Protocol;
import app.files.StorageEntry;

import android.content.Context;

import com.alvario.easyview.MyApp;

import java.io.File;

/** Measures cache folder sizes and deletes expired cache files. */
public abstract class CacheSizer {

	/**
	 * Start of the current time budget. purgeFolder resets it when resetClock is set and always
	 * updates it after a pass.
	 */
	private static long lastScanTime;

	/**
	 * A file whose absolute path matches this, ignoring case, is never deleted by
	 * deleteExpiredFiles; the empty default turns the check off. measureFolder does not read it.
	 */
	public static String skipPath = "";

	/**
	 * Recursively deletes files under path that are older than the maximum for the path's cache
	 * type, and returns the bytes freed. force deletes every file regardless of age and ignores
	 * the time budget.
	 */
	private static long deleteExpiredFiles(Context ctx, String path, long fileMaxAgeMs, long cacheMaxAgeMs, long iconMaxAgeMs, boolean force, long budgetMs) {
		long total = 0L;
		try {
			if (path == null || path.equals("") || path.equals("/")) return total;
			// A negative budget becomes one second. Zero disables both budget checks, because they
			// require budgetMs > 0.
			if (budgetMs < 0) budgetMs = 1000;
			// Stop once the time budget since the last scan is used up
			if (!force && budgetMs > 0 && (System.currentTimeMillis() - lastScanTime) >= budgetMs) return 0L;

			// The first Protocol whose folder segment follows "/ezview/" in the path decides the
			// type, and a matching "ftp/" segment always means FTP.
			Protocol cacheType = Protocol.NONE;
			if (path.contains("/ezview/")) {
				for (Protocol ct : Protocol.values()) {
					String seg = ThumbCache.getTypeFolder(ct);
					if (path.contains("/ezview/" + seg)) {
						if (seg.equals("ftp/")) cacheType = Protocol.FTP;
						else cacheType = ct;
						break;
					}
				}
			}
			// These checks override the segment match, but they can only succeed when the cache
			// download location is not SYSTEM.
			if (isFtpDir(ctx, path)) cacheType = Protocol.FTP;
			else if (isCacheDir(ctx, path)) cacheType = Protocol.CACHE;

			if (cacheType == Protocol.NONE) return total;

			// Age checks apply only to the FILE or ICON type root itself (compared ignoring case)
			// and to folders under the icon root. Any other folder of these types, such as a
			// subfolder of the type root, is forced.
			if (cacheType == Protocol.FILE || cacheType == Protocol.ICON) {
				String p = AppUtils.withTrailingSlash(path);
				String typeRoot = AppUtils.withTrailingSlash(ThumbCache.resolveTypeDir(ctx, cacheType, false, false));
				String iconRoot = AppUtils.withTrailingSlash(ThumbCache.resolveTypeDir(ctx, cacheType, true, false));
				// Folders outside the type's own roots are cleared regardless of age
				if (!p.equalsIgnoreCase(typeRoot) && !p.startsWith(iconRoot)) force = true;
			}

			long maxAge;
			if (cacheType == Protocol.ICON) maxAge = iconMaxAgeMs;
			else if (cacheType == Protocol.CACHE || cacheType == Protocol.FILE_TEMP || cacheType == Protocol.FTP) maxAge = cacheMaxAgeMs;
			else maxAge = fileMaxAgeMs;

			StorageEntry dir = new StorageEntry(ctx, path);
			StorageEntry[] items = dir.listFiles();
			if (items == null) return total;

			for (StorageEntry f : items) {
				try {
					// The budget is checked again before each entry. An exhausted budget stops the
					// scan partway through a folder, and the bytes freed so far are still
					// returned.
					if (!force && budgetMs > 0 && (System.currentTimeMillis() - lastScanTime) >= budgetMs) break;
					if (f.isDirectory()) {
						total += deleteExpiredFiles(ctx, f.getAbsolutePath(), fileMaxAgeMs, cacheMaxAgeMs, iconMaxAgeMs, force, budgetMs);
						f.delete();
					} else if (f.isFile()) {
						if (!skipPath.isEmpty() && skipPath.equalsIgnoreCase(f.getAbsolutePath())) continue;
						if (!force) {
							// Unless forced, a maximum age of zero or less keeps every file.
							// Otherwise a file goes only when strictly older: with maxAge
							// 86,400,000 ms, a file modified exactly one day ago stays and one
							// modified two days ago is deleted.
							if (maxAge <= 0) continue;
							long now = System.currentTimeMillis();
							long fileAge = now - f.lastModified();
							if (fileAge <= maxAge) continue;
						}
						// The size is read before deleting so it can still be counted, and it is
						// added only when the delete succeeds.
						long size = f.length();
						if (f.delete()) total += size;
					}
				} catch (Exception ignore) {}
			}
		} catch (Exception ignore) {
		}
		return total;
	}

	/** Sums the sizes of the files under a cache folder without deleting anything. */
	public static long measureFolder(Context ctx, String path) {
		long total = 0L;
		try {
			if (path == null || path.isEmpty()) return total;
			// Paths are classified as in deleteExpiredFiles, and an unclassified path measures
			// zero. Each subfolder is classified again by its own path as the recursion reaches
			// it.
			Protocol cacheType = Protocol.NONE;
			if (path.contains("/ezview/")) {
				for (Protocol ct : Protocol.values()) {
					String seg = ThumbCache.getTypeFolder(ct);
					if (path.contains("/ezview/" + seg)) {
						if (seg.equals("ftp/")) cacheType = Protocol.FTP;
						else cacheType = ct;
						break;
					}
				}
			}
			if (isFtpDir(ctx, path)) cacheType = Protocol.FTP;
			else if (isCacheDir(ctx, path)) cacheType = Protocol.CACHE;
			if (cacheType == Protocol.NONE) return total;
			File folder = new File(path);
			File[] files = folder.listFiles();
			if (files == null) return total;
			for (File f : files) {
				try {
					if (f.isDirectory()) {
						total += measureFolder(ctx, f.getAbsolutePath());
						continue;
					}
					if (!f.isFile()) continue;
					// Files count only when the folder's type is FILE, FILE_TEMP, FTP, ICON or
					// CACHE.
					if (cacheType == Protocol.FILE) {
						total += f.length();
						continue;
					}
					if (cacheType == Protocol.FILE_TEMP) {
						total += f.length();
						continue;
					}
					if (cacheType == Protocol.FTP) {
						total += f.length();
						continue;
					}
					if (cacheType == Protocol.ICON) {
						total += f.length();
						continue;
					}
					if (cacheType == Protocol.CACHE) {
						total += f.length();
						continue;
					}
				} catch (Exception ignore) {}
			}
		} catch (Exception ignore) {
		}
		return total;
	}

	public static long measureKind(Context ctx, Protocol type, boolean icon) {
		String p = ThumbCache.resolveTypeDir(ctx, type, icon, false);
		return measureFolder(ctx, p);
	}

	/**
	 * True only when the cache download location is not SYSTEM and the path, lowercased with a
	 * trailing slash, starts with the type's folder. For example, root /x/ftp/ matches /X/FTP/a
	 * but not /x/ftpold.
	 */
	private static boolean isInKind(Context ctx, String path, Protocol type) {
		try {
			if (MyApp.app.getCacheDownPath() != StorageType.SYSTEM) {
				String root = ThumbCache.getDirFor(ctx, type);
				root = AppUtils.withTrailingSlash(root).toLowerCase();
				String p = AppUtils.withTrailingSlash(path).toLowerCase();
				return p.startsWith(root);
			}
		} catch (Exception ignore) {}
		return false;
	}

	/**
	 * resetClock restarts the time budget and is also passed on as force, so a reset pass deletes
	 * every file regardless of age and ignores the budget. Afterwards the clock is set to now, so
	 * the next unforced call measures its budget from the end of this pass.
	 */
	public static long purgeFolder(Context ctx, String path, long fileMaxAgeMs, long cacheMaxAgeMs, long iconMaxAgeMs, boolean resetClock, long budgetMs) {
		try {
			if (path == null || path.isEmpty() || path.equals("/")) return 0L;
			if (resetClock) lastScanTime = System.currentTimeMillis();
			long total = deleteExpiredFiles(ctx, path, fileMaxAgeMs, cacheMaxAgeMs, iconMaxAgeMs, resetClock, budgetMs);
			lastScanTime = System.currentTimeMillis();
			return total;
		} catch (Exception ignore) {}
		return 0L;
	}

	/**
	 * Purges five roots in turn and adds up the bytes freed. Each root is tried separately, so one
	 * failure does not stop the others. Because purgeFolder sets the clock at its end, each root
	 * begins with close to a full budget.
	 */
	public static long purgeAll(Context ctx, long fileMaxAgeMs, long cacheMaxAgeMs, long iconMaxAgeMs, boolean resetClock, long budgetMs) {
		long total = 0L;
		try {
			total += purgeFolder(ctx, AppUtils.withTrailingSlash(ThumbCache.getCacheRoot(ctx)), fileMaxAgeMs, cacheMaxAgeMs, iconMaxAgeMs, resetClock, budgetMs);
		} catch (Exception ignore) {}
		try {
			total += purgeFolder(ctx, AppUtils.withTrailingSlash(ThumbCache.resolveTypeDir(ctx, Protocol.FILE, false, false)), fileMaxAgeMs, cacheMaxAgeMs, iconMaxAgeMs, resetClock, budgetMs);
		} catch (Exception ignore) {}
		try {
			total += purgeFolder(ctx, AppUtils.withTrailingSlash(ThumbCache.resolveTypeDir(ctx, Protocol.ICON, false, false)), fileMaxAgeMs, cacheMaxAgeMs, iconMaxAgeMs, resetClock, budgetMs);
		} catch (Exception ignore) {}
		try {
			total += purgeFolder(ctx, AppUtils.withTrailingSlash(ThumbCache.resolveTypeDir(ctx, Protocol.FTP, false, false)), fileMaxAgeMs, cacheMaxAgeMs, iconMaxAgeMs, resetClock, budgetMs);
		} catch (Exception ignore) {}
		try {
			total += purgeFolder(ctx, AppUtils.withTrailingSlash(ThumbCache.resolveTypeDir(ctx, Protocol.CACHE, false, false)), fileMaxAgeMs, cacheMaxAgeMs, iconMaxAgeMs, resetClock, budgetMs);
		} catch (Exception ignore) {}
		return total;
	}

	private static boolean isCacheDir(Context ctx, String path) {
		return isInKind(ctx, path, Protocol.CACHE);
	}

	private static boolean isFtpDir(Context ctx, String path) {
		return isInKind(ctx, path, Protocol.FTP);
	}
}
