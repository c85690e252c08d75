/*
 * Base for archive readers. It keeps an archive's entries in two parallel lists: entries holds
 * ArchiveEntry objects and paths holds their path strings, both in the order of each entry's
 * natural sort key. Subclasses override the open, entry-adding and extraction hooks, which all
 * report failure here. Parsed entries go through addEntries, which places each one by binary
 * search. Lookups binary-search the same order. getUniqueEntries caches a filtered view until
 * clearEntries runs, and reset pairs resetState with clearEntries.
 */
package archive;

import app.doc.ReaderSession;

import app.files.FileExtensions;
import app.files.FileType;
import app.files.FileUtils;

import app.config.AppUtils;
import app.config.NaturalKeys;

import app.text.AttributeMap;
import app.text.DataBuffer;
import app.text.TextBuffer;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ArchiveReader {

	/**
	 * 200 MiB, that is 200*1024*1024 = 209,715,200 bytes.
	 */
	public final int maxFileSize = 200*1024*1024;

	/**
	 * Chunk size for subclass copy loops: 128*1024 = 131,072 bytes.
	 */
	protected final int bufferSize = 128*1024;

	/**
	 * Parallel to paths: index i of both lists is the same entry, so every add, set or clear must
	 * touch both.
	 */
	protected final List entries = new ArrayList(); // AbstractCollection<ArchiveEntry>

	protected final List paths = new ArrayList(); // AbstractCollection<String>

	protected final List uniqueEntries = new ArrayList(); //AbstractCollection<String>

	protected ArchiveType format = ArchiveType.AUTO;

	/**
	 * Set once getUniqueEntries has built its cache; clearEntries resets it so the next call
	 * rebuilds the cache.
	 */
	protected boolean listed = false;

	protected String path = "";

	protected String name = "";

	protected String password = "";

	protected boolean opened = false;

	protected boolean indexed = false;

	protected boolean seekable = true;

	protected InputStream stream = null;

	/**
	 * When true, addEntries lowercases each path before keying it, and an entry with an already
	 * stored path replaces the stored one.
	 */
	public boolean caseInsensitive = true;

	protected boolean strict = false;
	
	protected boolean rawPaths = false;
	
	protected final ArchiveExtractor host;

	public String hint = "";

	protected final boolean buffered;

	protected boolean dirty;


	public enum ArchiveType {
		NONE,
		AUTO,
		ZIP,
		SEVEN_ZIP,
		RAR,
		ARJ,
		BZIP2,
		TAR,
		GZ,
		TGZ,
		LZH,
		ISO,
		XZ,
		XAR,
		CAB,
		CHM,
		WIM,
		EGG
	}



	public abstract static class ArchiveEntry {

		public String path;
		public String sortKey;
	}


	public ArchiveReader(ArchiveExtractor host, boolean bufferEnabled) {

		this.host = host;
		buffered = bufferEnabled;
		dirty = false;
		initHost();
	}


	protected void initHost() {

		ArchiveExtractor.clearPasswordError(host);
	}


	public void setOption(boolean rawOption) {
	}


	protected void reportMessage(String message) {
		
		ArchiveExtractor.recordFailure(host, message);
	}


	public void setRawPaths(boolean rawFlag) {
		
		rawPaths = rawFlag;
	}


	public void setFormat(ArchiveType type) {

		format = type;
	}


	public boolean openStream(InputStream inputStream, String name, boolean parseEntries) {
		return false;
	}


	protected boolean openPath(String input, boolean parseEntries) {
		return false;
	}


	public boolean addSingleEntry() {
		return false;
	}


	public boolean addEntryFromName(String name, int type) {
		return false;
	}


	/**
	 * Adds a batch of parsed entries, keeping both lists sorted by sortKey. When findInsertIndex
	 * returns -1, the key sorts after all others or the list is empty, so the entry is appended.
	 * Any exception ends the loop silently, and entries after the failing one are not added.
	 */
	@SuppressWarnings("unchecked")
	protected void addEntries(List newEntries) {

		try {
			for (ArchiveEntry entry : (List<ArchiveEntry>) newEntries) {

				if (caseInsensitive) {
					entry.path = entry.path.toLowerCase();
				}
				entry.sortKey = NaturalKeys.naturalKeyWithCase(entry.path, caseInsensitive);

				int index = findInsertIndex(entries, entry);
				if (index < 0) {
					entries.add(entry);
					paths.add(entry.path);
					continue;
				}
				// match entry if found
				if (caseInsensitive) {
					// The index may point at an equal key. When ignoring case, an entry whose
					// stored path equals the new one is replaced in place, so one path keeps one
					// entry. With case kept, equal keys are inserted side by side.
					int samePos = searchEntry(entries, entry.path, caseInsensitive);
					if (samePos >= 0 && entry.path.equals(((ArchiveEntry) entries.get(samePos)).path)) {
						entries.set(samePos, entry);
						paths.set(samePos, entry.path);
						continue;
					}
				}
				entries.add(index, entry);
				paths.add(index, entry.path);
			}

		} catch (Exception ignored) {
		}
	}
	

	public boolean extractEntry(Context context, String targetPath, String entryName) {
		return false;
	}


	public boolean copyEntryTo(DataBuffer dataBuffer, String entryName) {
		dataBuffer.clear();
		return false;
	}


	/**
	 * Binary search on the raw path with String.compareTo. It finds a name only if entryList is
	 * ordered by path in that order. Returns -1 for a null list, a null or empty name, or no
	 * match.
	 */
	protected int indexOfName(List entryList, String entrName) {

		if (entryList == null) return -1;

		if (entrName == null || entrName.isEmpty()) {
			return -1;
		}

		int mid, start, end, res;

		start = 0;
		end = entryList.size() - 1;

		while (start <= end) {
			mid = (start + end) / 2;

			res = entrName.compareTo(((ArchiveEntry) entryList.get(mid)).path);

			if (res == 0) {
				return mid;
			}
			if (res < 0) {
				end = mid - 1;
			} else {
				start = mid + 1;
			}
		}
		return -1;
	}


	/**
	 * Returns the normalised name to keep, or "" to skip the entry. bytes is the entry size: 0
	 * skips the entry at once, and a negative size bypasses the hidden-file test. If the buffer
	 * work throws, the name comes back as given.
	 */
	public String filterName(TextBuffer nameBuffer, String entryName, String allowed, String ignored, long bytes) {
		
		if (bytes == 0) {
			return "";
		}
		
		try {
			if (rawPaths) {
				return entryName;
			}

			nameBuffer.setString(entryName);
			nameBuffer.replaceAllStrings(0, "\\", "/", false, false);

			if (nameBuffer.compareCharsAt(0, "__macos".toCharArray(), -1, true) == 0) {
				// skip the "__MACOSX" folder
				if (nameBuffer.indexOfCharIn(7, 4, '/', false) > 0) {
					return "";
				}
			} else if (bytes > 0 ) {
				// skip small hidden files such as macOS resource files
				int index = nameBuffer.lastIndexOfChar(1, '/', false);
				// Only names with a slash past position 0 are tested here. For example,
				// "folder/.hidden" of 100 bytes is dropped.
				if (index > 0 && nameBuffer.chars[index+1] == '.' && (bytes < 255)) {
					return "";
				}
			}
			
			entryName = nameBuffer.asString();
			
		} catch (Exception ignore) {
			return entryName;
		}

		try {
			// The marker "@_$$_" lets every name through. The list checks are substring tests, and
			// ignored is checked before allowed. With allowed ".jpg;.png", ".png" is kept and
			// ".gif" is dropped. An empty allowed list passes any extension that is not ignored.
			if (allowed.contains("@_$$_")) {
				return entryName;
			}
			String ext = AppUtils.getExtension(entryName).toLowerCase();
			if (ext == null || ext.isEmpty()) {
				return "";
			}
			if (!ignored.isEmpty() && ignored.contains(ext)) {
				return "";
			}
			if (!allowed.isEmpty() && allowed.contains(ext) == false) {
				return "";
			}
		} catch (Exception ignore) {
		}
		return entryName;
	}


	protected void reportException(String message, Exception ex) {

		ArchiveExtractor.reportError(host, message, ex);
	}


	protected boolean hasEntries() {

		return (opened && !paths.isEmpty());
	}


	/**
	 * Keeps everything only when pathString, or the current path if pathString is empty, equals
	 * the current path ignoring case. "/a/B.zip" against "/a/b.zip" keeps state, and an empty
	 * current path always resets.
	 */
	protected void reopenIfChanged(String pathString) {

		if (pathString == null || pathString.isEmpty()) {
			pathString = path;
		}
		if (pathString == null || pathString.isEmpty()
				|| path.isEmpty() || !pathString.equalsIgnoreCase(path)) {
			resetState();
			clearEntries();
		}
	}


	public void clearEntries() {

		entries.clear();
		paths.clear();
		uniqueEntries.clear();
		listed = false;
	}


	public void resetState() {

		opened = false;
		name = "";
		indexed = false;
		onReset();
	}


	public void reset() {

		resetState();
		clearEntries();
	}


	public void onReset() {
	}


	public static boolean isBuiltIn() {
		return false;
	}


	/**
	 * The result serves as an extension allow list for filterName. It returns "" with rawPaths or
	 * when the archive's own path has an ebook, CHM, comic or .ezvcfg extension or is an opened
	 * EPUB. Otherwise a non-empty pass wins, then the filtered extension list. With hints shown,
	 * that empty filtered value itself is returned; with hints hidden, the result is
	 * getExtensionsFor.
	 */
	public String resolvePassword(String pass) {
		
		if (rawPaths) {
			return "";
		}

		FileType fileType = FileType.NONE;
		if (opened) {
			fileType = FileType.fromPath(path);
		}
		String allowList = FileExtensions.getEbookExtensions() +
				";" + FileExtensions.getChmExtensions() +
				";" + FileExtensions.getCbzExtensions();

		if (fileType == FileType.EPUB || AppUtils.matchesExtension(path, allowList)
				|| AppUtils.matchesExtension(path, ".ezvcfg")) {
			return "";

		} else if (pass != null && !pass.isEmpty()) {

			return pass;
		}
		pass = FileExtensions.getFilteredExtensions(false);

		if (pass != null && !pass.isEmpty()) {
			return pass;
		}
		if (ReaderSession.isShowHints()) {
			return pass;
		}
		return FileExtensions.getExtensionsFor(true, true,true);
	}


	/**
	 * Opens lazily through openPath and returns 0 when opening fails or throws. That is always the
	 * case for a reader that keeps the base openPath.
	 */
	public int getEntryCount() {

		try {
			if (!opened && !openPath(path, true)) {
				return 0;
			}
			return paths.size();

		} catch (Exception ignored) {
			return 0;
		}
	}


	public int getFileCount() {
		return getEntryCount();
	}


	public List getPaths() {
		return paths;
	}


	public String getName() {
		return name;
	}


	public ArchiveType getFormat() {
		return format;
	}


	/**
	 * A non-image path is kept on its first appearance, and an image only as the first of its
	 * folder. Images whose parent path is empty are skipped. "c/1.jpg", "c/2.jpg", "a.txt" gives
	 * ["c/1.jpg", "a.txt"]. A result with fewer than two names is emptied.
	 */
	public List getUniqueEntries() {

		if (!listed) {

			listed = true;

			uniqueEntries.clear();
			AttributeMap entryFilter = new AttributeMap();

			// images are grouped by their folder, other files by name
			for (String entrName : (List<String>) paths) {

				if (FileType.fromName(entrName) != FileType.IMAGE) {

					if (entryFilter.containsKey(entrName)) {
						continue;
					}
					entryFilter.put(entrName,"1");
				} else {
					String parentDir = AppUtils.getParentPath(entrName);
					parentDir = AppUtils.trimTrailingSlash(parentDir);

					if (parentDir == null || parentDir.isEmpty() || entryFilter.containsKey(parentDir)) {
						continue;
					}
					entryFilter.put(parentDir,"1");
				}
				uniqueEntries.add(entrName);
			}

			if (uniqueEntries.size() < 2) {
				uniqueEntries.clear();
			}
		}
		return uniqueEntries;
	}


	protected static DocumentFile openFromContext(Context context, String fileName) {

		try {
			return FileUtils.getDocumentFile(context, fileName, true);

		} catch (Exception ignored) {
		}
		return null;
	}


	/**
	 * Maps the lowercased extension, dot included, to a format. Although default sits mid-switch,
	 * every case label is matched first, so ".xar", ".wim", ".alz" and ".egg" keep their own
	 * types. ".cbz", ".epub" and any unknown extension fall to ZIP.
	 */
	public static ArchiveType typeForExtension(String pathName) {

		String ext = AppUtils.getExtension(pathName).toLowerCase();

		switch (ext) {
			case ".bz2":
				return ArchiveType.BZIP2;
			case ".7z":
				return ArchiveType.SEVEN_ZIP;
			case ".tar":
				return ArchiveType.TAR;
			case ".gz":
				return ArchiveType.GZ;
			case ".tgz":
				return ArchiveType.TGZ;
			case ".xz":
				return ArchiveType.XZ;
			case ".iso":
			case ".isz":
				return ArchiveType.ISO;
			case ".cab":
				return ArchiveType.CAB;
			case ".arj":
				return ArchiveType.ARJ;
			case ".lzh":
				return ArchiveType.LZH;
			case ".cbr":
			case ".rar":
				return ArchiveType.RAR;
			// ebook containers
			case ".chm":
				return ArchiveType.CHM;
			case ".cbz":
			case ".epub":
			// base zip
			default:
				return ArchiveType.ZIP;

			case ".xar":
				return ArchiveType.XAR;
			case ".wim":
				return ArchiveType.WIM;
			case ".alz":
			case ".egg":
				return ArchiveType.EGG;
		}
	}


	/**
	 * Turns the name into a natural key the way addEntries does, then binary-searches sortKey,
	 * with or without case. The list must be ordered by sortKey; returns the index or -1.
	 */
	protected int searchEntry(List entryList, String entrName, boolean insensitive) {

		if (entryList == null) {
			return -1;
		}
		if (entrName == null || entrName.isEmpty()) {
			return -1;
		}
		int mid, start, end, res;

		entrName = NaturalKeys.naturalKeyWithCase(entrName, insensitive);

		start = 0;
		end = entryList.size() - 1;

		while (start <= end) {
			mid = (start + end) / 2;

			if (insensitive) {
				res = entrName.compareToIgnoreCase(((ArchiveEntry) entryList.get(mid)).sortKey);
			} else {
				res = entrName.compareTo(((ArchiveEntry) entryList.get(mid)).sortKey);
			}

			if (res == 0) {
				return mid;
			}
			if (res < 0) {
				end = mid - 1;
			} else {
				start = mid + 1;
			}
		}
		return -1;
	}


	public long getEntrySize(String name) {
		return -1;
	}


	public int indexOf(String name, boolean fullMatch) {

		return AppUtils.findStringIndex(getPaths(), name, fullMatch, true);
	}


	/**
	 * Returns the index where newEntry's key belongs, or -1 to append. Once the window spans two
	 * items or fewer, the neighbours decide. With keys [a, c]: b is above a and below c, giving 1.
	 * d passes c at the last index, giving -1. An empty list gives -1.
	 */
	protected int findInsertIndex(List entryList, ArchiveEntry newEntry) {

		int mid, start, end, res, lastIndex;

		start = 0;
		end = entryList.size() - 1;
		lastIndex = end;

		while (start <= end) {
			mid = (start + end) / 2;

			res = ((ArchiveEntry) entryList.get(mid)).sortKey.compareTo(newEntry.sortKey);

			if (res == 0) {
				return mid;
			}
			if ((end - start) <= 1) {
				// no exact key, check the neighbours
				if (res < 0) {
					// find the insertion point
					if (mid == lastIndex) {
						return -1;
					}
					if (newEntry.sortKey.compareTo(((ArchiveEntry) entryList.get(mid + 1)).sortKey) < 0) {
						return mid + 1;
					}
				} else {
					if (mid == 0) {
						return mid;
					}
					if (((ArchiveEntry) entryList.get(mid - 1)).sortKey.compareTo(newEntry.sortKey) < 0) {
						return mid;
					}
				}
			}
			if (res < 0) {
				start = mid + 1;
			} else {
				end = mid - 1;
			}
		}
		return -1;
	}


	public boolean hasPasswordError() {

		if (host != null) {
			return host.failed;
		}
		return false;
	}


	public boolean isSeekable() {

		return seekable;
	}


	public boolean isOpened() {
		return opened;
	}
	/** The entries under the folder (or with the name) entryPath; all entries when it is empty; null when none are read. */
	public List listEntries(Context context, String entryPath) {
		List paths = getPaths();
		if (paths == null) return null;
		if (entryPath == null || entryPath.isEmpty()) return new ArrayList(paths);
		List out = new ArrayList();
		// Stored paths are lowercased when caseInsensitive, so the query is lowercased too. The
		// added slash lets "img" match "img/a.png" and "img" itself but not "images/a.png".
		String key = caseInsensitive ? entryPath.toLowerCase() : entryPath;
		String dir = key.endsWith("/") ? key : key + "/";
		for (Object p : paths) {
			String s = (String) p;
			if (s.equals(key) || s.startsWith(dir)) out.add(p);
		}
		return out;
	}

}
