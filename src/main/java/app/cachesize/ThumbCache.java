/*
 * Works out where cached files live and backs up or restores the icon cache. Path helpers build
 * locations under a base folder: a type folder such as "local/" or "icon/", sometimes a version
 * folder, and a two-character bucket folder taken from the name or its hash. Backup and restore
 * run on one shared worker thread and report progress through MyApp.controller messages. The
 * static fields basePath, rootDir, worker and lastProgressTime are shared by every call.
 * setCacheDir should run before the path helpers, because until it does they fall back to the
 * system cache folder.
 */
package app.cachesize;

import app.files.FileExtensions;
import app.files.FileRecord;
import app.files.FileUtils;
import app.files.SortOrder;
import app.files.StorageEntry;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.config.AppUtils;
import app.config.FileSorter;
import app.config.Protocol;
import app.config.StorageHelper;
import app.config.ToastHelper;

import app.reader.settings.LogFilter;
import app.reader.settings.MessageCode;

import app.text.AttributeMap;

import app.viewer.MessageDispatcher;
import app.viewer.ThemeUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.progress.ProgressMonitor;

import textutil.TextUtils2;

/**
 * Every member is static, and the shown code never creates an instance.
 */
public abstract class ThumbCache extends CacheSizer
{
	/**
	 * Set by setCacheDir. While it is null, resolveTypeDir builds its base from getCacheRoot plus
	 * "/ezview/".
	 */
	public static String basePath;

	/**
	 * Filled in lazily by getCacheRoot. setCacheDir overwrites it with basePath, which narrows
	 * what isTempFile treats as cached.
	 */
	private static String rootDir = "";
	/**
	 * The single backup or restore thread. stopWorker interrupts and forgets it before a new one
	 * is started.
	 */
	private static Thread worker;
	/**
	 * Time of the last percent message, shared across runs. It limits showProgressPercent to one
	 * message a second.
	 */
	private static long lastProgressTime;

	public static String getCachedPath(Context ctx, String sourcePath)
	{
		// The same as buildCachePath with the bucket folder created.
		return buildCachePath(ctx, sourcePath, true);
	}

	/**
	 * Keeps the parent folder, inserts the bucket folder and replaces '?' in the name. For
	 * example, "/x/ab12.jpg" has the hex prefix "ab", so it maps to a file named ab12.jpg inside
	 * an "ab" folder under /x.
	 */
	public static String buildCachePath(Context ctx, String sourcePath, boolean ensureDir)
	{
		try
		{
			String parent = AppUtils.getParentPath(sourcePath);
			String name = sanitizeName(AppUtils.getFileName(sourcePath));
			String dir = AppUtils.joinPath(parent, getSubDirectory(ctx, name));
			if (ensureDir)
			{
				// The result is not checked, so the path is returned whether or not the folder
				// call succeeds.
				FileUtils.isPathAccessible(ctx, dir);
			}
			return AppUtils.joinPath(dir, name);
		}
		catch (Exception ex)
		{
			// If any helper throws, the input path comes back unchanged instead of a cache path.
			return sourcePath;
		}
	}

	/**
	 * Maps a source path, which may name an entry inside an archive, to its cached file. The
	 * record is parsed from the lowercased path. The raw-case parse is used only to recognise a
	 * path that is already in the file cache. Any failure returns "".
	 */
	public static String resolveArchivePath(Context ctx, String sourcePath, boolean ensureDir)
	{
		String base = AppUtils.withTrailingSlash(getFileCacheDir(ctx));
		String rawPath = sanitizeName(AppUtils.trimTrailingSlash(AppUtils
				.stripFragment(StorageHelper.resolvePath(ctx, sourcePath))));
		String virtualName = rawPath.toLowerCase();
		try
		{
			FileRecord rec = FileRecord.parse(virtualName);
			if (rec == null)
			{
				return "";
			}
			FileRecord rawRec = FileRecord.parse(rawPath);
			String rawDir = rawRec == null ? "" : AppUtils.getParentPath(rawRec.getFileName());
			// A path whose folder already lies under the file cache is returned as it is. A raw
			// parse that fails gives "", which skips this case.
			if (!rawDir.isEmpty() && rawDir.startsWith(base))
			{
				return rawRec.getFileName();
			}

			// One segment: the hashed file-cache location from buildZipPath is the answer.
			String subDirPath = buildZipPath(ctx, rec.getFileName());
			List<String> segs = rec.getSegments();
			// Two or more segments: the result goes under "_all_zip_" in a hashed, bucketed folder
			// named after the container.
			if (segs.size() >= 2)
			{
				String baseName = AppUtils.trimTrailingSlash(rec.getFileName());
				String ext = AppUtils.getExtension(baseName);
				String name = AppUtils.hashString(baseName) + ext;
				String sub = getSubDirectory(ctx, name);
				if (!sub.isEmpty())
				{
					name = sub + "/" + name;
				}
				subDirPath = AppUtils.joinPath(base, AppUtils.joinPath("_all_zip_", name));
				if (ensureDir)
				{
					FileUtils.isPathAccessible(ctx, subDirPath);
				}

				String entryLabel = rec.getName();
				String entryPath = AppUtils.joinPath(subDirPath, sanitizePath(AppUtils.getFileName(baseName)));
				String innerName = AppUtils.getFileName(entryPath);

				// innerName does not change inside this loop. So either every segment is kept with
				// its fragment stripped, or every segment is removed.
				int count = segs.size();
				for (int i = count - 1; i >= 0; i--)
				{
					String seg = AppUtils.stripFragment(segs.get(i));
					if (!innerName.isEmpty())
					{
						segs.set(i, seg);
					}
					else
					{
						segs.remove(i);
					}
				}

				if (!segs.isEmpty())
				{
					String lastSeg = segs.get(segs.size() - 1);
					// Segment 0 is never appended. Take segments [a.zip, inner, p.png]. With the
					// label "p.png", only "_$fd$_inner" is added and the file is p.png. With any
					// other label, "_$fd$_p.png" is added too and the label becomes "p.png".
					if (entryLabel.isEmpty() || !entryLabel.equals(lastSeg))
					{
						for (int i = 1; i < segs.size(); i++)
						{
							subDirPath = AppUtils.joinPath(subDirPath, "_$fd$_" + segs.get(i));
						}
						entryLabel = lastSeg;
					}
					else
					{
						count = segs.size() - 1;
						for (int i = 1; i < count; i++)
						{
							subDirPath = AppUtils.joinPath(subDirPath, "_$fd$_" + segs.get(i));
						}
					}

					entryPath = AppUtils.joinPath(subDirPath, entryLabel);
					// The extension is taken from the final label. If no segments remain, the
					// container's extension from above stays.
					ext = AppUtils.getExtension(entryLabel);
				}

				// A name with no extension gets ".jpg", so the cached file always carries an image
				// extension.
				if (ext.isEmpty())
				{
					entryPath = entryPath + ".jpg";
				}
				if (ensureDir)
				{
					FileUtils.hasPathAccess(ctx, entryPath);
				}
				return entryPath;
			}

			if (ensureDir)
			{
				FileUtils.hasPathAccess(ctx, subDirPath);
			}
			return subDirPath;
		}
		catch (Exception ignored) { }
		return "";
	}

	public static String getSortPath(Context ctx, String key, boolean ensureDir)
	{
		// The key is hashed into a ".sort" name under the file cache's "random" folder, then
		// bucketed by buildCachePath. Callers lowercase the key first, so case variants share one
		// file.
		String fileName = "/random/" + AppUtils.hashString(key) + ".sort";
		String path = AppUtils.joinPath(getFileCacheDir(ctx), fileName);
		return buildCachePath(ctx, path, ensureDir);
	}

	/**
	 * The cache folder for a container: its hash plus its extension, bucketed. ".7z" containers
	 * also go under "_all_zip_", next to the multi-segment paths from resolveArchivePath.
	 */
	private static String buildZipPath(Context ctx, String sourcePath)
	{
		String base = AppUtils.withTrailingSlash(getFileCacheDir(ctx));
		String baseName = AppUtils.trimTrailingSlash(sourcePath);
		String ext = AppUtils.getExtension(baseName);
		String name = AppUtils.hashString(baseName) + ext;
		String sub = getSubDirectory(ctx, name);
		if (!sub.isEmpty())
		{
			name = sub + "/" + name;
		}
		String dir = name;
		if (AppUtils.matchesExtension(baseName, ".7z"))
		{
			dir = AppUtils.joinPath("_all_zip_", dir);
		}
		return AppUtils.joinPath(base, dir);
	}

	// Two-character bucket folder: the name's own prefix when it looks hex, otherwise the hash's prefix
	public static String getSubDirectory(Context ctx, String fileName)
	{
		// This one name is never bucketed. A name whose stem is shorter than two characters also
		// gets "", and names starting with "_$psd$_" all share that folder.
		String subDir = "";
		if (fileName.equalsIgnoreCase("ezview_sync.db"))
		{
			return "";
		}

		String base = AppUtils.getNameWithoutExtension(fileName);
		if (base.length() >= 2)
		{
			if (fileName.startsWith("_$psd$_"))
			{
				subDir = "_$psd$_";
			}
			else
			{
				String prefix = TextUtils2.substringSafe(fileName, 0, 2).toLowerCase();
				char[] chars = prefix.toCharArray();
				if (chars.length >= 2)
				{
					subDir = prefix;
					// A non-hex prefix such as "zz" in "zz.png" is replaced by the first two
					// characters of the hash of the whole name.
					if (!TextUtils2.isHexDigit(chars[0]) || !TextUtils2.isHexDigit(chars[1]))
					{
						subDir = TextUtils2.substringSafe(AppUtils.hashString(fileName), 0, 2).toLowerCase();
					}
				}
			}
		}
		return subDir;
	}

	public static String getParentDirName(Context ctx, String sourcePath)
	{
		if (sourcePath == null || sourcePath.isEmpty())
		{
			return "";
		}

		FileRecord rec = FileRecord.parse(sourcePath);
		if (rec == null)
		{
			return "";
		}

		String dir = AppUtils.withTrailingSlash(StorageHelper.trimPath(ctx, rec.getFileName())).toLowerCase();
		if (dir.isEmpty())
		{
			return "";
		}
		return AppUtils.hashString(dir);
	}

	/** A file kept in the cache folder (an unpacked entry, a download in progress): never recorded. */
	public static boolean isTempFile(Context ctx, String path)
	{
		// Null or empty input is never treated as cached.
		if (ctx == null || path == null || path.isEmpty()) return false;
		String full = StorageHelper.resolvePath(ctx, path);
		String root = getCacheRoot(ctx);
		// When the root comes from getCacheRoot's own lookup, it ends in a slash. That keeps a
		// sibling folder whose name only begins with the cache folder's name from matching.
		return !root.isEmpty() && full != null && full.startsWith(root);
	}

	public static boolean isExcludedPath(Context ctx, String path)
	{
		return isTempFile(ctx, path);
	}

	/**
	 * Once it holds a non-empty value, later calls return it without asking ctx again.
	 */
	public static String getCacheRoot(Context ctx)
	{
		if (rootDir == null || rootDir.isEmpty())
		{
			rootDir = ctx.getCacheDir().getAbsolutePath();
			if (!rootDir.isEmpty())
			{
				rootDir = AppUtils.withTrailingSlash(rootDir);
			}
		}
		return rootDir;
	}

	/**
	 * A null or empty map gives "". Otherwise the value read with the given charset is trimmed.
	 */
	public static String readTrimmedText(Context ctx, AttributeMap attrs, String charset)
	{
		if (attrs == null || attrs.isEmpty())
		{
			return "";
		}
		return attrs.getString(charset).trim();
	}

	private static boolean collectFiles(Context ctx, List<StorageEntry> outList, String rootPath, String extList)
	{
		// Always searches subfolders.
		return collectFilesFiltered(ctx, outList, rootPath, extList, true);
	}

	/**
	 * Returns false when rootPath is not a directory or when the listing throws. outList may
	 * already hold entries added before a failure.
	 */
	private static boolean collectFilesFiltered(Context ctx, List<StorageEntry> outList, String rootPath, String filterFilterString, boolean recursive)
	{
		try
		{
			StorageEntry dir = new StorageEntry(ctx, rootPath);
			if (!dir.isDirectory())
			{
				return false;
			}
			return collectMatching(ctx, outList, dir, filterFilterString, recursive);
		}
		catch (Exception ignored)
		{
			return false;
		}
	}

	public static String getThumbFilePath(Context ctx, String virtualName)
	{
		// Gives a flat file-cache name with no bucket folder. The fragment and trailing slash are
		// removed, then '/' and '?' become '_' and the text is lowercased before hashing. The
		// extension is taken from the unlowered path, so its case is kept.
		String path = AppUtils.trimTrailingSlash(AppUtils.stripFragment(virtualName));
		String fileDir = AppUtils.withTrailingSlash(getFileCacheDir(ctx));
		String ext = AppUtils.getExtension(path);
		String name = AppUtils.hashString(path.replace('/', '_').replace('?', '_').toLowerCase()) + ext;
		return fileDir + name;
	}

	public static String getThumbFilePathWithTime(Context ctx, String virtualName, long ignored)
	{
		// The time argument does not affect the result.
		return getThumbFilePath(ctx, virtualName);
	}

	public static String getFileCacheDir(Context ctx)
	{
		// The FILE type folder, with its version folder, created on the way.
		return getDirForType(ctx, Protocol.FILE, true);
	}

	public static String getDirFor(Context ctx, Protocol folder)
	{
		return getDirForType(ctx, folder, true);
	}

	public static String getDirForType(Context ctx, Protocol folder, boolean ensureDir)
	{
		// The version folder is always included for the types that have one.
		return resolveTypeDir(ctx, folder, true, ensureDir);
	}

	private static String getBackupFileName(Context ctx)
	{
		// The ".ezvthumb" ending is what listThumbFiles filters on when it lists backups.
		String appName = AppUtils.getStringRes(ctx, R.string.app_name).toLowerCase();
		return appName + "_thumb_backup.ezvthumb";
	}

	public static boolean isInFileDir(Context ctx, String path)
	{
		try
		{
			String candidate = StorageHelper.trimPath(ctx, path);
			// getDirFor creates the folder while looking it up. Any exception counts as "not
			// inside".
			String prefix = AppUtils.withTrailingSlash(getDirFor(ctx, Protocol.FILE));
			if (candidate.startsWith(prefix))
			{
				return true;
			}
		}
		catch (Exception ignored) { }
		return false;
	}

	public static boolean isInNoneDir(Context ctx, String path)
	{
		try
		{
			String candidate = StorageHelper.trimPath(ctx, path);
			// The same prefix test as isInFileDir, against the bare base folder that Protocol.NONE
			// resolves to.
			String prefix = AppUtils.withTrailingSlash(getDirFor(ctx, Protocol.NONE));
			if (candidate.startsWith(prefix))
			{
				return true;
			}
		}
		catch (Exception ignored) { }
		return false;
	}

	/**
	 * filter must be in the ";ext;" form that collectMatching builds. Only the file's extension is
	 * lowercased, so the filter must be written in lower case to match "X.JPG".
	 */
	private static boolean matchesExtension(String fileName, String filter)
	{
		if (fileName == null || fileName.isEmpty())
		{
			return false;
		}
		String ext = AppUtils.getExtension(fileName).toLowerCase();
		if (ext.isEmpty())
		{
			return false;
		}
		return filter.contains(";" + ext + ";");
	}

	/**
	 * Runs on the worker thread. The finally block sends the delayed close of the progress display
	 * even after a failure or an exception.
	 */
	private static void zipAndReport(Activity act, String destDir)
	{
		try
		{
			if (zipThumbs(act, destDir))
			{
				MessageDispatcher.showResource(act, LogFilter.SYSTEM, R.string.complete);
			}
			else
			{
				MessageDispatcher.showResource(act, LogFilter.SYSTEM, R.string.text_failure);
			}
		}
		catch (Exception ignored) { }
		finally
		{
			MyApp.controller.sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode(), new String[0]);
		}
	}

	private static void onRestoreConfirmed(Activity act, DialogInterface dialog, int which)
	{
		backupThumbs(act);
	}

	/**
	 * The dialog arguments are not used. The chosen backup archive is restored.
	 */
	private static void onDeleteConfirmed(Activity act, String listPath, DialogInterface dialog, int which)
	{
		startUnzip(act, listPath);
	}

	private static void unzipAndReport(Activity act, String zipPath)
	{
		try
		{
			if (unzipThumbs(act, zipPath))
			{
				MessageDispatcher.showResource(act, LogFilter.SYSTEM, R.string.text_restore_done);
			}
			else
			{
				MessageDispatcher.showResource(act, LogFilter.SYSTEM, R.string.text_failure);
			}
		}
		catch (Exception ignored) { }
		finally
		{
			MyApp.controller.sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode(), new String[0]);
		}
	}

	/**
	 * Loads the ".sort" data for the folder of path. Any parse or key failure returns an empty
	 * map. The key is the trimmed folder with a trailing slash, lowercased, the same as in
	 * deleteThumbnail and clearThumbs, so all three address one file.
	 */
	public static AttributeMap buildFileItem(Context ctx, String path)
	{
		AttributeMap item = new AttributeMap();
		if (path == null || path.isEmpty())
		{
			return item;
		}

		FileRecord rec = FileRecord.parse(path);
		if (rec == null)
		{
			return item;
		}

		String fileKey = AppUtils.withTrailingSlash(StorageHelper.trimPath(ctx, rec.getFileName())).toLowerCase();
		if (fileKey.isEmpty())
		{
			return item;
		}
		String sortPath = getSortPath(ctx, fileKey, false);
		item.load(ctx, sortPath);
		return item;
	}

	/**
	 * Backup archives are searched for recursively under backupDir. Entries that
	 * FileRecord.fromSource rejects are dropped, and the rest are sorted by date. Any failure
	 * returns what was gathered so far.
	 */
	private static List<FileRecord> listThumbFiles(Context ctx, String backupDir)
	{
		List<FileRecord> outList = new ArrayList<>();
		try
		{
			List<StorageEntry> entries = new ArrayList<>();
			collectFiles(ctx, entries, backupDir, ".ezvthumb");
			if (!entries.isEmpty())
			{
				for (StorageEntry entry : entries)
				{
					FileRecord rec = FileRecord.fromSource(ctx, entry);
					if (rec != null)
					{
						outList.add(rec);
					}
				}
				FileSorter sorter = new FileSorter(SortOrder.DATE, true);
				sorter.resortItems(outList, true);
			}
		}
		catch (Exception ignored) { }
		return outList;
	}

	public static void startUnzip(Activity act, String zipPath)
	{
		// The path is checked before stopWorker runs, so an invalid choice leaves a running job
		// alone.
		if (zipPath == null || zipPath.isEmpty() || !FileUtils.isValidFile(act, zipPath))
		{
			MessageDispatcher.showResource(act, LogFilter.ERROR, R.string.text_invaild_file);
			return;
		}
		stopWorker();
		String progressMsg = AppUtils.getStringRes(act, R.string.text_loading);
		showProgressMessage(act, progressMsg, 0, 1);
		worker = new Thread(() -> unzipAndReport(act, zipPath));
		worker.start();
	}

	/**
	 * Writes or removes the per-folder ".sort" file. With non-empty meta, the save result is
	 * returned. Otherwise the file is deleted and true is returned whatever the delete did.
	 */
	public static boolean deleteThumbnail(Context ctx, String sourcePath, AttributeMap meta)
	{
		if (sourcePath == null || sourcePath.isEmpty())
		{
			return false;
		}

		FileRecord rec = FileRecord.parse(sourcePath);
		if (rec == null)
		{
			return false;
		}

		String fileKey = AppUtils.withTrailingSlash(StorageHelper.trimPath(ctx, rec.getFileName())).toLowerCase();
		if (fileKey.isEmpty())
		{
			return false;
		}
		String sortPath = getSortPath(ctx, fileKey, true);

		if (meta != null && !meta.isEmpty())
		{
			return meta.save(ctx, sortPath);
		}
		else
		{
			FileUtils.deleteFile(ctx, sortPath);
		}
		return true;
	}

	public static void setCacheDir(Context ctx, String base)
	{
		// A null base means the system cache folder. basePath and rootDir then both point at its
		// "ezview" folder.
		String dir = (base == null) ? ctx.getCacheDir().getAbsolutePath() : base;
		basePath = AppUtils.joinPath(dir, "/ezview/");
		rootDir = basePath;
		FileUtils.isPathAccessible(ctx, rootDir);
	}

	private static void showProgressMessage(Activity act, String message, int now, int total)
	{
		try
		{
			// Progress failures are swallowed so they never abort a backup or restore.
			MyApp.controller.sendMessage(MessageCode.WM_MSG_USER_MSG.getCode(), new String[]{message});
		}
		catch (Exception ignored) { }
	}

	private static void showProgressPercent(Activity act, String message, int now, int total)
	{
		try
		{
			long nowTime = System.currentTimeMillis();
			// A call within a second of the last shown one is dropped. That includes the final
			// 100% step.
			if (lastProgressTime > 0 && nowTime - lastProgressTime < 1000)
			{
				return;
			}
			lastProgressTime = nowTime;
			// Equal values, even 0 of 0, show 100%. Otherwise both are clamped into 1..total, so 0
			// of 5 shows as 1 of 5 and 7 of 5 as 5 of 5.
			if (now == total)
			{
				message = message + " \u21d2 100%";
			}
			else
			{
				String percent;
				if (total < 1)
				{
					total = 1;
				}
				if (now < 1)
				{
					now = 1;
				}
				if (now > total)
				{
					now = total;
				}
				percent = AppUtils.formatOneDecimalPercent(now, total);
				message = message + " \u21d2 " + percent + "%";
			}
			MyApp.controller.sendMessage(MessageCode.WM_MSG_USER_MSG_DATA.getCode(), new String[]{message});
		}
		catch (Exception ignored) { }
	}

	private static boolean zipThumbs(Activity act, String destDir)
	{
		List<StorageEntry> list = new ArrayList<>();
		try
		{
			// The icon folder is not created here. If it is missing, collectFiles returns false
			// and the backup fails.
			String sortDir = getDirForType(act, Protocol.ICON, false);
			// Only image files, excluding PDF and TIFF, are collected from the icon folder and its
			// subfolders.
			if (!collectFiles(act, list, sortDir, FileExtensions.getImageNoPdfNoTiff()))
			{
				return false;
			}

			MyApp.controller.sendMessage(MessageCode.WM_MSG_PROGRESS_DELAY_CLOSE.getCode(), new String[0]);
			if (list.isEmpty())
			{
				MessageDispatcher.showResource(act, LogFilter.ERROR, R.string.text_no_read_file);
				return false;
			}

			String message = AppUtils.getStringRes(act, R.string.text_buckup);
			int total = list.size();
			showProgressMessage(act, message, 0, total);

			// An empty destination falls back to the controller's backup folder.
			String dir = destDir;
			if (dir == null || dir.isEmpty())
			{
				dir = MyApp.controller.getBackupDir(act);
			}
			FileUtils.isPathAccessible(act, dir);
			String target = AppUtils.joinPath(dir, getBackupFileName(act));
			String partial = target + ".tmp";
			// The archive is written to a separate file, cleared first because zip4j adds entries
			// to an existing archive instead of replacing it. The old backup is replaced only
			// once the new one is complete.
			FileUtils.deleteFile(act, partial);
			boolean success = false;
			try (ZipFile zip = new ZipFile(partial))
			{
				showProgressMessage(act, message, 0, total);
				ProgressMonitor pm = zip.getProgressMonitor();
				ZipParameters zp = new ZipParameters();
				// Entries are stored uncompressed.
				zp.setCompressionLevel(CompressionLevel.NO_COMPRESSION);
				zp.setCompressionMethod(CompressionMethod.STORE);
				long lastUpdate = 0L;
				for (int i = 0; i < total; i++)
				{
					StorageEntry cur = list.get(i);
					// Entries on a plain file system are added as java.io.File. Document-backed
					// ones are added by their absolute path.
					if (!cur.useDocument)
					{
						zip.addFile(cur.file);
					}
					else
					{
						zip.addFile(cur.getAbsolutePath());
					}
					long now = System.currentTimeMillis();
					// Progress is attempted at most every 300 ms, on top of the one-second limit
					// inside showProgressPercent.
					if (now - lastUpdate > 300)
					{
						showProgressPercent(act, message, i + 1, total);
						lastUpdate = now;
					}
				}

				if (pm.getResult() == ProgressMonitor.Result.SUCCESS)
				{
					// success keeps the new archive in the inner finally. Any path that leaves it
					// false deletes the partial file.
					success = true;
				}
			}
			finally
			{
				// A failed backup leaves no partial archive behind
				if (!success)
				{
					FileUtils.deleteFile(act, partial);
				}
			}
			// The finished ".tmp" archive replaces the target only after success. A failed rename
			// makes the backup report failure.
			return success && new File(partial).renameTo(new File(target));
		}
		catch (Exception ignored)
		{
			// An exception also dismisses any toast before failure is returned.
			ToastHelper.dismiss();
			return false;
		}
		finally
		{
			list.clear();
			// This runs on the worker thread itself, so worker is cleared only while it still
			// refers to this thread; a newer thread started meanwhile is left alone.
			if (worker == Thread.currentThread())
			{
				worker = null;
			}
		}
	}

	private static boolean collectMatching(Context ctx, List<StorageEntry> outList, StorageEntry dir, String filterFilterString, boolean recursive)
	{
		try
		{
			StorageEntry[] files = dir.listFiles();
			if (files == null)
			{
				return false;
			}

			// The filter is wrapped in semicolons and doubled ones are collapsed. ".ezvthumb"
			// becomes ";.ezvthumb;". On recursion, ";.ezvthumb;" becomes ";;.ezvthumb;;" and then
			// ";.ezvthumb;" again, so nested calls keep the same form.
			String list = filterFilterString;
			if (!list.isEmpty())
			{
				list = ";" + list + ";";
				list = list.replace(";;", ";");
			}

			for (StorageEntry file : files)
			{
				if (file.isDirectory())
				{
					if (recursive)
					{
						// The result for a subfolder is ignored, so one unreadable subfolder does
						// not fail the whole walk.
						collectMatching(ctx, outList, file, list, recursive);
					}
					continue;
				}

				// An empty filter keeps every file.
				if (list.isEmpty())
				{
					outList.add(file);
				}
				else if (matchesExtension(file.getName(), list))
				{
					outList.add(file);
				}
			}
			return true;
		}
		catch (Exception ignored)
		{
			return false;
		}
	}

	/**
	 * FILE_OLD and FILE_TEMP share "temp/". Every other value not listed, including FTP, falls
	 * through to "ftp/".
	 */
	public static String getTypeFolder(Protocol folder)
	{
		if (folder == Protocol.FILE)
		{
			return "local/";
		}
		if (folder == Protocol.FILE_OLD)
		{
			return "temp/";
		}
		if (folder == Protocol.FILE_TEMP)
		{
			return "temp/";
		}
		if (folder == Protocol.CACHE)
		{
			return "cache/";
		}
		if (folder == Protocol.ICON)
		{
			return "icon/";
		}

		if (folder == Protocol.BOOK)
		{
			return "book/";
		}
		return "ftp/";
	}

	public static String resolveTypeDir(Context ctx, Protocol folder, boolean includeVersion, boolean ensureDir)
	{
		String baseDir = basePath;
		if (baseDir == null)
		{
			baseDir = AppUtils.joinPath(getCacheRoot(ctx), "/ezview/");
		}

		// NONE returns the base folder itself, with no type or version folder.
		if (folder == Protocol.NONE)
		{
			if (ensureDir)
			{
				FileUtils.isPathAccessible(ctx, baseDir);
			}
			return AppUtils.withTrailingSlash(baseDir);
		}
		// In non-debuggable builds the icon folder moves under the app's files folder instead of
		// the cache base.
		if (folder == Protocol.ICON && !AppUtils.getDebuggable())
		{
			baseDir = AppUtils.joinPath(StorageHelper.getAppFilesDir(ctx), "/ezview/");
		}
		String subDir = getTypeFolder(folder);
		try
		{
			// When the controller's download setting is not SYSTEM, FTP and CACHE move to a folder
			// under the external SD root, if that is chosen and present, or else under the
			// detected internal root. FTP then uses "/down" instead of "ftp/". A failure here
			// keeps the earlier base.
			if (folder == Protocol.FTP || folder == Protocol.CACHE)
			{
				StorageType storageType = MyApp.controller.getCacheDownPath();
				if (storageType != StorageType.SYSTEM)
				{
					String sysRoot = StorageHelper.detectInternalRoot();
					String root = (storageType == StorageType.EXT_SD && StorageHelper.hasExtSd()) ? StorageHelper.getExtSdRoot() : sysRoot;

					baseDir = AppUtils.joinPath(root, "easyview");
					if (folder == Protocol.FTP)
					{
						subDir = "/down";
					}
				}
			}
		}
		catch (Exception ignored) { }

		baseDir = AppUtils.joinPath(baseDir, subDir);
		// Only FILE and ICON get the version folder, so the other types ignore includeVersion.
		if (includeVersion)
		{
			if (folder == Protocol.FILE)
			{
				baseDir = AppUtils.joinPath(baseDir, "ca240103");
			}
			else if (folder == Protocol.ICON)
			{
				baseDir = AppUtils.joinPath(baseDir, "ca240103");
			}
		}

		if (ensureDir)
		{
			FileUtils.isPathAccessible(ctx, baseDir);
		}
		return AppUtils.withTrailingSlash(baseDir);
	}

	/**
	 * Restores a backup into the icon folder. Each entry goes into the bucket folder that
	 * getSubDirectory picks for its name, the same rule the lookups use, so restored files land
	 * where they are looked for.
	 */
	private static boolean unzipThumbs(Activity act, String zipPath)
	{
		if (!FileUtils.isValidFile(act, zipPath))
		{
			MessageDispatcher.showResource(act, LogFilter.ERROR, R.string.text_invaild_file);
			return false;
		}
		String msg = AppUtils.getStringRes(act, R.string.text_backup);
		showProgressMessage(act, msg, 0, 1);
		try
		{
			try (ZipFile zip = new ZipFile(zipPath))
			{
				String sortDir = getDirFor(act, Protocol.ICON);
				List<FileHeader> entries = zip.getFileHeaders();
				int total = entries.size();
				for (int i = 0; i < entries.size(); i++)
				{
					FileHeader entry = entries.get(i);
					// Folder parts inside the archive are dropped. Entries whose bare name is
					// empty, ".", ".." or contains a separator are skipped and still counted as
					// progress.
					String fileName = AppUtils.getFileName(entry.getFileName());
					if (entry.isDirectory() || !isPlainFileName(fileName))
					{
						showProgressPercent(act, msg, i + 1, total);
						continue;
					}
					String subDir = getSubDirectory(act, fileName);
					String dir = AppUtils.joinPath(sortDir, subDir);
					FileUtils.isPathAccessible(act, dir);
					zip.extractFile(entry, dir, fileName);
					showProgressPercent(act, msg, i + 1, total);
				}

				// Success is judged by zip4j's progress monitor after every entry has been
				// handled.
				if (zip.getProgressMonitor().getResult() == ProgressMonitor.Result.SUCCESS)
				{
					return true;
				}
			}
		}
		catch (Exception ignored)
		{
			ToastHelper.dismiss();
		}
		return false;
	}

	private static boolean isPlainFileName(String name)
	{
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	public static void backupThumbs(Activity act)
	{
		try
		{
			// Backs up into the controller's backup folder. Any exception from the lookup is
			// swallowed.
			startBackup(act, MyApp.controller.getBackupDir(act));
		}
		catch (Exception ignored) { }
	}

	public static void startBackup(Activity act, String destDir)
	{
		// A running backup or restore is interrupted first, then the new job starts on its own
		// thread.
		stopWorker();
		String progressMsg = AppUtils.getStringRes(act, R.string.text_loading);
		showProgressMessage(act, progressMsg, 0, 1);
		worker = new Thread(() -> zipAndReport(act, destDir));
		worker.start();
	}

	public static void clearThumbs(Context ctx, String sourcePath)
	{
		try
		{
			if (sourcePath == null || sourcePath.isEmpty())
			{
				return;
			}

			FileRecord rec = FileRecord.parse(sourcePath);
			if (rec == null)
			{
				return;
			}

			String fileKey = AppUtils.withTrailingSlash(StorageHelper.trimPath(ctx, rec.getFileName())).toLowerCase();
			if (fileKey.isEmpty())
			{
				return;
			}
			// The controller's sort state is reset before the folder's ".sort" file is deleted.
			MyApp.controller.resetSortState();
			String sortPath = getSortPath(ctx, fileKey, false);
			FileUtils.deleteFile(ctx, sortPath);
		}
		catch (Exception ignored) { }
	}

	private static void stopWorker()
	{
		try
		{
			if (worker != null)
			{
				// interrupt only asks the thread to stop. The field is cleared at once either way.
				worker.interrupt();
			}
			worker = null;
		}
		catch (Exception ignored) { }
	}

	public static String sanitizePath(String path)
	{
		// Both '?' and '/' become '_', so "a/b?.jpg" gives "a_b_.jpg".
		return sanitizeName(path).replace('/', '_');
	}

	public static String sanitizeName(String path)
	{
		return path.replace('?', '_');
	}

	public static void showClearConfirm(Activity act)
	{
		try
		{
			String title = MyApp.controller.getString(act, R.string.text_message_restore);
			AlertDialog.Builder dialog = ThemeUtils.createDialogBuilder(act);
			// Yes runs onRestoreConfirmed, which starts backupThumbs and so writes a new backup.
			// No just closes the dialog.
			dialog.setMessage(title)
					.setPositiveButton(AppUtils.getStringRes(act, R.string.yes), (d, w) -> onRestoreConfirmed(act, d, w))
					.setNegativeButton(AppUtils.getStringRes(act, R.string.no), null);
			ThemeUtils.showDialog(act, dialog);
		}
		catch (Exception ignored) { }
	}

	public static void showThumbList(Activity act)
	{
		try
		{
			String dir = MyApp.controller.getBackupDir(act);
			List<FileRecord> list = listThumbFiles(act, dir);
			if (list.isEmpty())
			{
				MessageDispatcher.showResource(act, LogFilter.ERROR, R.string.text_invaild_file);
				return;
			}

			// Each row shows the backup's date and size. Rows follow the sorted list's order, so a
			// tapped position indexes list directly.
			List<String> displayList = new ArrayList<>();
			String dateLabel = AppUtils.getStringRes(act, R.string.text_date) + "\u02d0 ";
			for (FileRecord item : list)
			{
				String dateText = dateLabel + AppUtils.formatDate(item.getModifiedAt(), "yyyy-MM-dd HH:mm");
				String sizeText = AppUtils.formatFileSize(item.getOriginalSize());
				displayList.add(dateText + " \u21d2 " + sizeText);
			}

			View root = act.getWindow().getDecorView();
			AppUtils.ItemSelectListener listener = new AppUtils.ItemSelectListener()
			{
				@Override
				public boolean onItemSelected(int pos)
				{
					try
					{
						String path = list.get(pos).getFileName();
						showThumbDetail(act, path);
					}
					catch (Exception ignored) { }
					return true;
				}
			};
			AppUtils.showDialogList(root, displayList, listener);
		}
		catch (Exception ignored) { }
	}

	public static void showThumbDetail(Activity act, String listPath)
	{
		try
		{
			// The date comes from the resolved file's own modified time. The resolved path, not
			// listPath, is what Yes restores from.
			String appPath = StorageHelper.resolvePath(act, listPath);
			File df = new File(appPath);
			String dateLabel = AppUtils.getStringRes(act, R.string.text_date) + "\u02d0 ";
			String dateLine = dateLabel + AppUtils.formatDate(df.lastModified(), "yyyy-MM-dd HH:mm");
			String title = MyApp.controller.getString(act, R.string.text_message_restore_resoration) + "\n\n " + dateLine;
			AlertDialog.Builder dialog = ThemeUtils.createDialogBuilder(act);
			dialog.setMessage(title)
					.setPositiveButton(AppUtils.getStringRes(act, R.string.yes), (d, w) -> onDeleteConfirmed(act, appPath, d, w))
					.setNegativeButton(AppUtils.getStringRes(act, R.string.no), null);
			ThemeUtils.showDialog(act, dialog);
		}
		catch (Exception ignored) { }
	}

	// The names the viewers call the cache helpers by.

	/** Whether the file lies in the app's cache folder. */
	public static boolean isCachedPath(Context ctx, String path)
	{
		return isTempFile(ctx, path);
	}

	/** Whether nothing stands at the (full) path. */
	public static boolean isMissing(Context ctx, String path)
	{
		// The path is checked exactly as given, without StorageHelper.resolvePath.
		return path == null || path.isEmpty() || !new java.io.File(path).exists();
	}

	/** The cache name of an archive entry's page (index 0: the entry itself), as toCacheKey makes it. */
	public static String getCacheKey(Context ctx, String path, int index)
	{
		// Index 2 hashes "path#2". An index of 0 or less hashes the path itself.
		return toCacheKey(ctx, index > 0 ? path + "#" + index : path);
	}

	/** The file in the app's file cache for a name getCacheKey made. */
	public static String getCachePath(Context ctx, String key)
	{
		return toCachePath(ctx, key);
	}

	/** A flat cache file name for a path (an archive entry): its hash and its extension. */
	public static String toCacheKey(Context ctx, String path)
	{
		// String.valueOf turns a null path into the text "null" instead of throwing. Both the
		// hashed text and the extension are lowercased.
		return AppUtils.hashString(String.valueOf(path).toLowerCase()) + AppUtils.getExtension(String.valueOf(path)).toLowerCase();
	}

	/** The file in the app's file cache for a name toCacheKey made, its folder made. */
	public static String toCachePath(Context ctx, String key)
	{
		return buildCachePath(ctx, AppUtils.joinPath(getFileCacheDir(ctx), key), true);
	}

	/** Whether the file lies in the app's cache (a page unpacked or downloaded there). */
	public static boolean isCacheFile(Context ctx, String path)
	{
		return isTempFile(ctx, path);
	}

	/** The cache file for a name made from a page (a strip of a tall page), its folder made when ensureDir. */
	public static String getCacheFile(Context ctx, String name, boolean ensureDir)
	{
		// A flat name from getThumbFilePath, then placed in its bucket folder beside it.
		return buildCachePath(ctx, getThumbFilePath(ctx, name), ensureDir);
	}
}
