/*
 * Reads the entries of a zip archive through a forward-only zip4j ZipInputStream held in
 * zipStream. Opening sets zipStream in one of two ways: it wraps a given stream, or it opens the
 * file at path, using a stored password when one is found. collectEntries then scans the local
 * headers once into EntryHeader records. The stream only moves forward, so extracting or copying
 * an entry reopens the archive from path and scans again to the wanted header, then reads the data
 * from zipStream itself. resetState closes and nulls zipStream, so the steps that reopen call it
 * first; the listed entries stay cached until clearEntries.
 */
package archive;

import app.text.DataBuffer;
import app.text.TextBuffer;
import app.files.FileExtensions;
import app.files.FileUtils;
import app.files.StorageEntry;
import app.config.AppUtils;
import app.config.ContextUtils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.AbstractFileHeader;
import net.lingala.zip4j.model.LocalFileHeader;

public abstract class ZipArchive2 extends ArchiveReader {

	/**
	 * When true, openEntryStream calls reset on the freshly reopened stream before its
	 * suffix-match scan, and a failure there is ignored.
	 */
	protected boolean resetOnRetry = false;
	/**
	 * The current forward-only reader; null when no archive is open, because resetState closes and
	 * clears it.
	 */
	protected ZipInputStream zipStream = null;

	public ZipArchive2(ArchiveExtractor extractor, boolean caseInsensitive, boolean resetOnRetry) {
		super(extractor, caseInsensitive);
		setFormat(ArchiveType.ZIP);
		this.resetOnRetry = resetOnRetry;
		dirty = true;
	}

	/**
	 * Opens at once and throws if that fails, choosing the password message when the extractor's
	 * failed flag is set.
	 */
	public ZipArchive2(ArchiveExtractor extractor, boolean caseInsensitive, boolean resetOnRetry, InputStream in, String path, boolean autoClose) throws Exception {
		this(extractor, caseInsensitive, resetOnRetry);
		final boolean opened = openStream(in, path, autoClose);
		if (!opened) {
			if (extractor != null && extractor.failed) {
				throw new Exception("zip.open.password error");
			} else {
				throw new Exception("zip.open error");
			}
		}
	}

	/**
	 * Succeeds only with a live zipStream. With autoClose set, the entry list must also load now,
	 * or everything is reset and false returned. An Exception resets and returns false, while an
	 * Error resets and is rethrown.
	 */
	@Override
	public boolean openStream(InputStream stream, String path, boolean autoClose) {
		initHost();
		try {
			if (! setStream(stream, path)) {
				resetState();
				return false;
			}
			if (zipStream == null) {
				resetState();
				return false;
			}
			this.path = path;
			this.name = path;
			this.opened = true;
			// strict turns on the duplicate-name check in collectEntries for .epub and .epub3
			// paths.
			this.strict = AppUtils.matchesExtension(path, ".epub;.epub3");
			if (! autoClose || addSingleEntry()) {
				return true;
			}
		} catch (Exception ex) {
			resetState();
			return false;
		} catch (Error er) {
			resetState();
			throw er;
		}
		resetState();
		return false;
	}

	@Override
	protected boolean openPath(String path, boolean autoClose) {
		// Reuses the stream field; when it is null, setStream keeps an open zipStream or else
		// opens the file at path.
		return openStream(stream, path, autoClose);
	}

	@Override
	public boolean addSingleEntry() {
		// An empty name and a maxKeep of -1 make collectEntries keep every entry.
		return addEntryFromName("", -1);
	}

	@Override
	public boolean addEntryFromName(String path, int maxKeep) {
		try {
			// A cached list is kept, and only an empty list triggers a fresh scan.
			if (hasEntries()) {
				return true;
			}
			clearEntries();

			if (! opened) {
				return false;
			}

			if (zipStream == null) {
				return false;
			}

			return collectEntries(path, maxKeep);
		} catch (Exception ex) {
			resetState();
			return false;
		}
	}

	/**
	 * Writes one entry to outPath and returns true at once if a file of the header's uncompressed
	 * size already exists. When the copy ends short it deletes the partial file and returns false.
	 * An exception whose message mentions DataFormatException hands over to extractFallback, which
	 * reopens the archive and copies again.
	 */
	@Override
	public boolean extractEntry(Context context, String outPath, String path) {
		int len;
		int cpy = 0;
		int cnt = 0;
		InputStream is = null;
		OutputStream os = null;
		boolean deleted = false;
		int bufferSize = 1024 * 128;
		byte[] b = new byte[bufferSize];

		try {
			if (! opened && ! openStream(stream, this.path, true)) {
				return false;
			}

			LocalFileHeader entry = findEntryHeader(path, true);
			if (entry == null) {
				return false;
			}

			File file = new File(outPath);
			if ((file.exists()) && ((file.length()) == (entry.getUncompressedSize()))) {
				return true;
			}
			int size = (int) entry.getUncompressedSize();

			is = openEntryStream(entry);
			if (is == null) {
				return false;
			}

			os = FileUtils.openOutputStream(context, outPath);
			if (os == null) {
				return false;
			}

			try {
				while (true) {
					len = 0;
					try {
						len = is.read(b, 0, bufferSize);
						if (len > 0) {
							os.write(b, 0, len);
						}
					} catch (Exception ex) {
						// give up after a failed write or more than 10 failed reads
						cnt++;
						if ((cnt > 10) || (len > 0)) {
							throw ex;
						}
						continue;
					}
					// Keep copying while data arrives and the total is below the header's
					// uncompressed size. A read that yields nothing, or reaching the size, ends
					// the loop. A size of zero or less is not known, so copying runs to the end.
					if ((len > 0) && ((((cpy = (cpy + len)) < size)) || (size <= 0))) {
						continue;
					}
					os.flush();

					try {
						StorageEntry se = new StorageEntry(context, outPath);
						// Marks the written file writable, ignoring any failure.
						se.setWritable(true);
					} catch (Exception e) {
					}

					// Example: size 300000 read as 131072, 131072 and 30000, and then a read of
					// nothing, ends with cpy 292144. That is below size, so the file is deleted
					// and false is returned.
					if ((cpy < 0) || (cpy < size)) {
						try {
							StorageEntry se = new StorageEntry(context, outPath);
							se.delete();
						} catch (Exception ex) {
						}
						deleted = true;
					}
					break;
				}
			} finally {
				os.close();
			}
			return (! deleted);
		} catch (Exception ex) {
			// The failed stream is closed before any fallback so that extractFallback starts from
			// a fresh open.
			resetState();

			final String s = ex.getLocalizedMessage();
			if (s != null && s.contains("DataFormatException")) {
				return extractFallback(context, outPath, path);
			}
		}

		return false;
	}


	/**
	 * Reads one entry into buffer, sized from its header; a size of zero or less, or one over the
	 * cap, returns false before any read. A failed or empty read ends the loop. A short but
	 * non-empty copy is kept with length set to pos, and nothing read returns false.
	 */
	@Override
	public boolean copyEntryTo(DataBuffer buffer, String path) {
		int pos = 0;
		int len;
		int size;
		buffer.reset();

		if (! opened && ! openStream(stream, this.path, true)) {
			return false;
		}
		
		InputStream is = null;
		
		try {
			LocalFileHeader entry = findEntryHeader(path, true);
			if (entry == null) {
				return false;
			}
			size = (int) entry.getUncompressedSize();
			if (size <= 0) {
				return false;
			}
			if (size > 209715200) {
				return false;  // 200MB limit
			}
			is = openEntryStream(entry);
		} catch (Exception ex) {
			resetState();
			return false;
		}

		if (is == null) {
			return false;
		}
		
		try {
			// Grows buffer.data to hold size bytes, so each read can target the remaining span
			// size - pos.
			buffer.ensureCapacity(size);
			len = size;

			while (true) {
				int read = 0;
				try {
					read = is.read(buffer.data, pos, len);
				} catch (Exception ex) {
				}
				if (read <= 0) {
					break;
				}
				// Example: size 1000 read as 600 and then 400 gives pos 600 and len 400, then pos
				// 1000, and the loop stops without another read.
				if ((pos += read) >= size) {
					break;
				}
				len = size - pos;
			}

			buffer.length = size;

			if (pos < size) {
				if (pos > 0) {
					buffer.length = pos;
				} else {
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean reopenStream() {		
		// Wraps the stored stream again; when it is null, an open zipStream is kept or the file at
		// path is opened.
		return setStream(stream, path);
	}

	/**
	 * Sets path, name and opened only once a zipStream exists; exceptions are reported against
	 * path and give false.
	 */
	public boolean setStream(InputStream s, String path) {
		initHost();
		try {
			if (s != null) {
				wrapStream(s);
			}
			if (zipStream == null) {
				if (! openFile(path)) {
					return false;
				}
			}
			if (zipStream != null) {
				this.path = path;
				name = path;
				opened = true;
				return true;
			}
			return false;
		} catch (Exception ex) {
			reportException(path, ex);
			return false;
		}
	}

	/**
	 * Uses this.path when path is empty, and passes the password stored for that path to
	 * ZipInputStream when one exists. resetState runs first, so any previous zipStream is closed.
	 */
	protected boolean openFile(String path) {
		initHost();
		try {
			reopenIfChanged(path);
			resetState();

			if (path.isEmpty()) {
				path = this.path;
			}
			if (path.isEmpty()) {
				return false;
			}

			FileInputStream stream = FileUtils.openInputStream(ContextUtils.getCurrentAppContext(), path);
			if (stream == null) {
				return false;
			}

			BufferedInputStream buff = new BufferedInputStream(stream);

			char[] password = PasswordStore.findPasswordChars(path);
			if (password != null) {
				this.zipStream = new ZipInputStream(buff, password);
			} else {
				this.zipStream = new ZipInputStream(buff);
			}

			return true;
		} catch (Exception ex) {
			reportException(path, ex);
			return false;
		}
	}

	/**
	 * Drops the cached entries and the old zipStream, then wraps the given stream without a
	 * password and keeps it in the base stream field for later reopens.
	 */
	protected boolean wrapStream(InputStream stream) {
		initHost();
		try {
			clearEntries();
			resetState();

			if (stream == null) {
				return false;
			}
			zipStream = new ZipInputStream(stream);
			super.stream = stream;
			return true;
		} catch (Exception ex) {
			reportException(getName(), ex);
			return false;
		}
	}

	/**
	 * Rescans the archive from its start and records each kept header with its display name,
	 * handing them all to addEntries at the end. resetState and reopenStream come first because
	 * earlier reads may have moved zipStream past the first header. An error fetching the next
	 * header ends the scan and keeps what was read.
	 */
	protected boolean collectEntries(String path, int maxKeep) {
		try {
			if (hasEntries()) {
				return true;
			}
			clearEntries();

			if (! opened) {
				return false;
			}

			if (zipStream == null) {
				return false;
			}

			resetState();
			if (! reopenStream()) {
				return false;
			}

			String password = resolvePassword(path);
			TextBuffer sbuf = new TextBuffer();
			String filters = FileExtensions.getSystemFileExtensions();
			LocalFileHeader peekHeader;
			String name, lower;
			int count = 0;

			final List<EntryHeader> loaded = new ArrayList<>();
			final List<String> lowerNames = new ArrayList<>();

			while (true) {
				try {
					peekHeader = zipStream.getNextEntry();
					if (peekHeader == null) {
						break;
					}
				} catch (Exception ex) {
					break;
				}
				name = peekHeader.getFileName();

				// Names without the UTF-8 flag are turned back into CP437 bytes and decoded as
				// MS949; if that fails, the zip4j name stays.
				if (! peekHeader.isFileNameUTF8Encoded()) {
					try {
						name = new String(peekHeader.getFileName().getBytes("CP437"), Charset.forName("MS949"));
					} catch (Exception e) {
					}
				}

				// filterName may return an empty name, which drops the entry.
				name = filterName(sbuf, name, password, filters, peekHeader.getUncompressedSize());
				if (name.isEmpty()) {
					continue;
				}

				// For a strict archive that starts case-insensitive, two names equal ignoring case
				// switch lookups to case-sensitive. For example, a.xhtml followed by A.xhtml sets
				// caseInsensitive to false.
				if (! strict) {
				} else if (! caseInsensitive) {
				} else {
					lower = name.toLowerCase();
					if (lowerNames.contains(lower)) {
						caseInsensitive = false;
					}
					lowerNames.add(lower);
				}

				EntryHeader entry = new EntryHeader();
				entry.header = peekHeader;
				entry.path = name;
				loaded.add(entry);

				// A maxKeep of zero or less keeps every entry; otherwise the scan stops after
				// maxKeep kept entries.
				if (maxKeep <= 0) {
				} else if ((++count) >= maxKeep) {
					break;
				}
			}

			addEntries(loaded);
			loaded.clear();
			lowerNames.clear();
			return true;
		} catch (Exception ex) {
			resetState();
			return false;
		}
	}

	/**
	 * Pairs the cached entry path with the zip4j header used to find the entry's data again.
	 */
	static class EntryHeader extends ArchiveEntry {
		LocalFileHeader header;
	}

	/**
	 * Returns zipStream positioned at the entry's data. It tries an exact name match when
	 * case-sensitive, then a match ignoring case. After reopening, it tries a header whose name
	 * ends with a slash and the wanted name. When nothing matches or an exception is thrown, it
	 * returns the current zipStream rather than null.
	 */
	protected InputStream openEntryStream(LocalFileHeader entry) {
		try {
			resetState();
			// The entry data is read from zipStream itself, so the archive is reopened from its
			// path and scanned forward. The caller reads the entry from the returned stream.
			stream = FileUtils.openInputStream(ContextUtils.getCurrentAppContext(), path);
			if (! setStream(stream, path)) {
				return null;
			}

			// try 1 - encounter first matching entry

			if (! caseInsensitive) {
				AbstractFileHeader hd;

				while (true) {
					hd = (LocalFileHeader) zipStream.getNextEntry();
					if (hd == null) {
						break;
					} else if (hd.getFileName().equals(entry.getFileName())) {
						return zipStream;
					}
				}
			}

			while (true) {
				LocalFileHeader hdi = (LocalFileHeader) zipStream.getNextEntry();
				if (hdi == null) {
					break;
				} else if (hdi.getFileName().equalsIgnoreCase(entry.getFileName())) {
					return zipStream;
				}
			}

			resetState();
			stream = FileUtils.openInputStream(ContextUtils.getCurrentAppContext(), path);
			if (! setStream(stream, path)) {
				return null;
			}

			// try 2 - encounter full path match entry

			if (resetOnRetry) {
				try {
					zipStream.reset();
				} catch (Exception ex) {
				}
			}

			// Example: a wanted name of page1.html matches a header named text/page1.html.
			final String tail = "/" + entry.getFileName();
			AbstractFileHeader hd;

			while (true) {
				hd = (LocalFileHeader) zipStream.getNextEntry();
				if (hd == null) {
					break;
				} else if (hd.getFileName().endsWith(tail)) {
					return zipStream;
				}
			}

		} catch (Exception ex) {
			// no-op
		}

		return zipStream;
	}

	/**
	 * Allows the file-name-only fallback only when the reader reports itself seekable.
	 */
	protected LocalFileHeader findHeader(String path) {
		return findEntryHeader(path, isSeekable());
	}

	/**
	 * Looks up cached entries by path, first with the current case rule and then ignoring case.
	 * When relax is set it also matches by last file name ignoring case, recording the full
	 * matched path in hint. hint is cleared on every call, so it describes only this call's
	 * fallback match.
	 */
	protected LocalFileHeader findEntryHeader(String path, boolean relax) {
		int index;
		hint = "";

		if (entries.size() <= 0) {
			return null;
		}

		// 1. match path

		index = searchEntry(entries, path, caseInsensitive);
		if (index >= 0) {
			return ((EntryHeader) entries.get(index)).header;
		} else if (! caseInsensitive) {
			index = searchEntry(entries, path, true);
			if (index >= 0) {
				return ((EntryHeader) entries.get(index)).header;
			}
		}

		if (relax) {

			// 2. match file name only

			String tname;
			String lname = AppUtils.getFileName(path);

			for (int i = 0; i < entries.size(); i++) {
				tname = AppUtils.getFileName(((ArchiveEntry) entries.get(i)).path);
				// The first matching entry wins: with a/x.png and b/x.png listed, a lookup of
				// c/x.png returns a/x.png.
				if (lname.equalsIgnoreCase(tname)) {
					hint = ((ArchiveEntry) entries.get(i)).path;
					return ((EntryHeader) entries.get(i)).header;
				}
			}

		}

		return null;
	}

	/**
	 * Returns false at once for an indexed reader, otherwise reopens the archive without listing
	 * entries. It creates an empty file for a zero-size entry. Read errors end the copy, and fewer
	 * bytes than the header size delete the output. resetState always runs on exit.
	 */
	public boolean extractFallback(Context context, String outPath, String path) {	
		int len;
		int cpy = 0;
		InputStream is = null;
		OutputStream os = null;
		int bufferSize = 1024 * 128;
		byte[] b = new byte[bufferSize];

		if (indexed) {
			return false;
		}
		
		try {
			zipStream.close();
		} catch (Exception ex) {
			// no-op
		}
		
		try {
			opened = false;
			if (! openStream(stream, this.path, false)) {
				return false;
			}

			LocalFileHeader entry = findEntryHeader(path, true);
			if (entry == null) {
				return false;
			}

			File file = new File(outPath);
			if ((file.exists()) && ((file.length()) == (entry.getUncompressedSize()))) {
				return true;
			}

			int size = (int) entry.getUncompressedSize();
			// A negative size refuses the copy here, whereas extractEntry copies to the end of the
			// data.
			if (size < 0) {
				return false;
			}
			if (size == 0) {
				try {
					file.createNewFile();
					return true;
				} catch (Exception ex) {}
				return false;
			}

			is = openEntryStream(entry);
			if (is == null) {
				return false;
			}
			os = FileUtils.openOutputStream(context, outPath);
			if (os == null) {
				return false;
			}
			try {
				while (true) {
					len = 0;
					try {
						len = is.read(b, 0, bufferSize);
						if (len > 0) {
							os.write(b, 0, len);
						}
					} catch (Exception ex) {
					}
					if ((len > 0) && ((cpy = (cpy + len)) < size)) {
						continue;
					}
					break;
				}
				os.flush();
				if (cpy < size) {
					try {
						StorageEntry se = new StorageEntry(context, outPath);
						se.delete();
					} catch (Exception ex) {
					}
					return false;
				}
				return true;
			} finally {
				os.close();
			}
		} catch (Exception ex) {
			return false;
		} finally {
			resetState();
		}
	}


	@Override
	public void clearEntries() {
		super.clearEntries();
	}

	@Override
	public void resetState() {
		// Ignores close errors and always nulls zipStream, so later calls see no open archive.
		super.resetState();

		if (zipStream != null) {
			try {
				zipStream.close();
			} catch (Exception ex) {}
			zipStream = null;
		}
	}

	@Override
	public void reset() {
		// Clears base state, then the open stream, then the cached entries.
		super.reset();
		resetState();
		clearEntries();
	}

	/**
	 * Counts entries that are not directories and have a positive uncompressed size, scanning
	 * every local header. It opens the archive when needed, or reopens it when entries were
	 * already listed, since listing consumed the stream. Afterwards reset closes the stream and
	 * clears the cache, so the next use reopens.
	 */
	@Override
	public int getEntryCount() {
		LocalFileHeader hd;
		int count = 0;

		try {
			if (! opened) {
				if (! openPath(path, false)) {
					return 0;
				}
			} else if (hasEntries()) {
				resetState();
				stream = FileUtils.openInputStream(ContextUtils.getCurrentAppContext(), path);
				if (! setStream(stream, path)) {
					return 0;
				}
			}

			if (zipStream != null) {
				while (true) {
					try {
						hd = (LocalFileHeader) zipStream.getNextEntry();
						if (hd == null) {
							break;
						} else if (hd.isDirectory()) {
						} else if (hd.getUncompressedSize() > 0L) {
							count++;
						}
					} catch (Exception ex) {
						break;
					}
				}
				reset();
				return count;
			}
		} catch (Exception ex) {}

		return 0;
	}

	@Override
	public long getEntrySize(String path) {
		// Returns -1 when no header matches, otherwise the header's uncompressed size.
		LocalFileHeader hd = findHeader(path);
		if (hd == null) {
			return -1L;
		}
		return hd.getUncompressedSize();
	}

}
