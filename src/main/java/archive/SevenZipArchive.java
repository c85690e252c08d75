/*
 * Reads archives through the 7-Zip-JBinding native library. Opening tries the given InputStream,
 * then the file through a buffered stream, then a RandomAccessFile, and keeps the resulting
 * IInArchive handle in a field until resetState closes it. Listing reads each item's path, size,
 * folder flag and time into FileItem records, filters the names and inserts them into a sorted
 * entry list with a parallel path list, and every lookup by path goes through that list. Entries
 * can be extracted into an OutputStream, a byte array or a temp file, reusing same-size files in
 * the per-archive cache folder. In buffered mode all entries are unpacked into that cache right
 * after a successful open.
 */
package archive;

import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.sevenzipjbinding.ArchiveFormat;
import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.IInStream;
import net.sf.sevenzipjbinding.IOutCreateArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

import app.files.FileExtensions;
import app.files.FileUtils;
import app.text.DataBuffer;
import app.text.DataReader;
import app.text.TextBuffer;
import app.config.AppUtils;
import app.config.ContextUtils;
import app.config.NaturalKeys;
import io.NamedStream;

/**
 * Subclasses choose the 7-Zip ArchiveFormat and the reader's ArchiveType through a constructor.
 * The archive handle, the sorted entries and the flags inherited from ArchiveReader all belong to
 * one open archive.
 */
public abstract class SevenZipArchive extends ArchiveReader
{
	/**
	 * Element of the sorted entries list; the extra FileItem ties a filtered, lowercased display
	 * path back to the item's index inside the native archive.
	 */
	static class CacheEntry extends ArchiveEntry
	{
		FileItem item;
	}

	/**
	 * Snapshot of one archive item taken by listItems; index is the native item number used by
	 * extractSlow and by the bulk extraction callback.
	 */
	static class FileItem
	{
		int index = 0;
		/**
		 * Holds the lowercased path after filterName, not the raw path stored in the archive.
		 */
		String path = "";
		long size = 0;
		/**
		 * Milliseconds since the epoch, or 0 when the archive gives no modification time.
		 */
		long modified = 0;
		boolean folder = false;

		String getPath()
		{
			return this.path;
		}

		long getSize()
		{
			return this.size;
		}

		boolean isFolder()
		{
			return this.folder;
		}
	}

	/**
	 * Static bridge used by the anonymous extraction callback in extractToCache; it does a linear
	 * scan, so it returns null for items that never made it into the entry list.
	 */
	static FileItem itemAt(SevenZipArchive archive, int index)
	{
		return archive.findItemByIndex(index);
	}

	/**
	 * RandomAccessFile mode strings; openStream uses READ for its last-resort open.
	 */
	public enum AccessMode {
		READ("r"),
		READ_WRITE("rw"),
		READ_WRITE_SYNCHRONISE("rws");

		private final String mode;

		AccessMode(String mode)
		{
			this.mode = mode;
		}

		public String getMode()
		{
			return this.mode;
		}
	}

    /**
     * Overwritten by every constructor, so the ZIP default only matters before construction
     * finishes.
     */
    protected ArchiveFormat sevenZipFormat = ArchiveFormat.ZIP;
    /**
     * Non-null only while an archive is open; resetState closes it and sets it back to null.
     */
    private IInArchive archive = null;
	private IOutCreateArchive outArchive = null;

	@Override
    protected boolean openPath(String path, boolean buffered)
    {
        // Reuses the stream field inherited from ArchiveReader; openStream falls back to opening
        // the file at path when that stream cannot be used.
        return openStream(stream, path, buffered);
    }

    @Override
    public boolean addSingleEntry()
    {
        // An empty error string and a limit of -1 mean every acceptable entry is listed, with no
        // cap.
        return addEntryFromName("", -1);
    }

    @Override
    public boolean addEntryFromName(String error, int maxEntries)
    {
        try {
            // Entries are built only once per open; openStream clears them first when asked to
            // rebuild, otherwise this early return would keep the old list.
            if (hasEntries()) {
                return true;
            }

            clearEntries();

            if (!opened) {
                return false;
            }

            if (archive == null) {
                return false;
            }

            String password = resolvePassword(error);
            List<FileItem> items = listItems(password, maxEntries);
            // A null list, which listItems returns when it is not open or fails, still counts as
            // success here and leaves the entry list empty.
            if (items == null) return true;

            TextBuffer buffer = new TextBuffer();
            String extlist = FileExtensions.getSystemFileExtensions();
            int count = 0;
            for (FileItem item: items) {
                if (item.isFolder()) continue;
                // Zero-size items are dropped, so empty files never appear as entries.
                if (item.getSize() <= 0) continue;

                String path = item.getPath().toLowerCase();
                // The path has already been lowercased and filtered in listItems; an empty result
                // from filterName means the entry is rejected.
                path = filterName(buffer, path, password, extlist, item.getSize());
                if (path.isEmpty()) continue;

                CacheEntry entry = new CacheEntry();
                entry.path = path;
                // The sort key is a natural-order key, so for example "page2" sorts before
                // "page10".
                entry.sortKey = NaturalKeys.naturalKeyWithCase(entry.path, true);
                entry.item = item;

                // entries and paths are kept in the same order: each insert goes to the same index
                // in both lists, or at the end of both when findInsertIndex returns a negative
                // value.
                int index = findInsertIndex(entries, entry);
                if (index < 0) {
                    entries.add(entry);
                    paths.add(entry.path);
                } else {
                    entries.add(index, entry);
                    paths.add(index, entry.path);
                }

                // The cap counts accepted entries only; skipped folders and filtered names do not
                // use it up.
                if (maxEntries > 0) {
                    count++;
                    if (count >= maxEntries) break;
                }
            }
            return true;
        } catch (OutOfMemoryError e) {
            resetState();
        } catch (Exception e) {
            reportException(path, e);
            resetState();
        }
        return false;
	}

    @Override
    public boolean extractEntry(Context context, String cachePath, String path)
    {
        // Ensure the archive is open
        if (!opened && !openPath(this.path, true)) {
            return false;
        }

        try {
            // Lookup is relaxed, so a path that matches nothing exactly can still resolve by file
            // name alone.
            FileItem item = lookupItem(path, true);
            if (item == null) {
                return false;
            }

            return materialize(context, item, cachePath);
        } catch (Exception e) {
            resetState();
        }
        return false;
    }

    @Override
    public boolean copyEntryTo(DataBuffer buffer, String path)
    {
        // Clearing first means the buffer is left empty rather than holding stale data when
        // extraction fails.
        buffer.clear();
        try {
            // Read file content
            byte[] data = readBytes(path);
            if (data == null) {
                return false;
            }

            // The buffer takes the extracted array itself, and capacity is only raised, never
            // lowered, to stay at least the data length.
            buffer.data = data;
            buffer.length = data.length;
            if (buffer.capacity < buffer.length) {
                buffer.capacity = buffer.length;
            }

            return true;
        } catch (Exception e) {
            reportException(this.path, e);
        }
        return false;
    }

    /**
     * Streams one item into output, preferring an up-to-date copy in the extraction cache and
     * falling back to native extraction. Returns false for folders, empty items, items over the
     * size cap, a wrong password or any exception.
     */
    public boolean extractItem(FileItem item, OutputStream output)
	{
        if (item == null) {
            return false;
        }

        if (output == null) {
            return false;
        }

        // Ensure the archive is open
        if (!opened && !openPath(path, true)) {
            return false;
        }

		try {
            if (item.isFolder()) return false;

            // Set up the entry size
            int size = (int) item.getSize();
            if (size <= 0) return false;

			// 209715200 bytes is 200 MiB (200 × 1024 × 1024); larger items are not extracted
			// through this method.
			if (size > 209715200) return false;

            // Check for extracted temp file in cache
			String tmpPath = ArchiveExtractor.resolveEntryPath(
                ContextUtils.getCurrentAppContext(), path, item.path
            );
			File tmpFile = new File(tmpPath);
			// A cached file counts only when its length equals the item size, so a partly written
			// cache file is never served.
			if (tmpFile.exists() && tmpFile.length() == item.getSize()) {
                try (
                    FileInputStream input = FileUtils.openInputStream(ContextUtils.getCurrentAppContext(), tmpPath)) {
                    if (input == null) {
                        return false;
                    }

                    byte[] buffer = new byte[131072];
                    // Copying stops once copied reaches size; for example a 300000-byte item is
                    // read as 131072, 131072 and 37856 bytes, and the third read is capped by
                    // remaining.
                    int remaining = size;
                    int copied = 0;
                    while (true) {
                        int chunk = 0;
                        try {
                            chunk = input.read(buffer, 0, Math.min(buffer.length, remaining));
                        } catch (Exception e) {
                            break;
                        }

                        if (chunk <= 0) break;

                        output.write(buffer, 0, chunk);
                        copied += chunk;
                        remaining -= chunk;
                        if (copied < size) continue;

                        // Only a full copy returns here; a short or failed read drops out of the
                        // loop and continues with native extraction below.
                        return true;
                    }
                } catch (Exception e) {
                    // Failed to read from cache
                }
			}

            // The stored password for this archive path wins; the fallback lookup runs only when
            // none is stored.
            String pathSuffix = PasswordStore.findPassword(path);
            if (pathSuffix == null) {
                pathSuffix = PasswordStore.findFallbackPassword(path);
            }

            // Each decompressed chunk goes straight to output through writeChunk, so nothing is
            // buffered here.
            ISequentialOutStream outStream = (byte[] chunk) -> writeChunk(output, chunk);

            ExtractOperationResult result = archive.extractSlow(item.index, outStream, pathSuffix);
			// A wrong password is reported as a message for this archive path and the archive is
			// closed, so the next call reopens it.
			if (result == ExtractOperationResult.WRONG_PASSWORD) {
				reportMessage(path);
				resetState();
				return false;
			}

			return result == ExtractOperationResult.OK;
		} catch (Exception e) {
			reportException(path, e);
            resetState();
		}
		return false;
	}

	/**
	 * Always reports the whole chunk as written, even after a write error, so the library keeps
	 * going; the error is reported and the archive state is reset instead.
	 */
	private int writeChunk(OutputStream output, byte[] chunk) {
        try {
            output.write(chunk);
        } catch (Exception e) {
            reportException(path, e);
            resetState();
        }
		return chunk.length;
	}

	/**
	 * Resolves a path with relaxed matching and streams that item; nothing is written when the
	 * path matches no entry.
	 */
	public boolean extractByPath(String path, OutputStream output)
	{
		// Ensure the archive is open
		if (!opened && !openPath(this.path, true)) {
			return false;
		}

		if (output == null) {
			return false;
		}

		try {
			FileItem item = lookupItem(path, true);
			if (item == null) {
				return false;
			}

			return extractItem(item, output);
		} catch (Exception e) {
			reportException(this.path, e);
            resetState();
		}
		return false;
	}

	/**
	 * Holds the whole entry in memory, bounded by the 200 MiB cap in extractItem; returns null on
	 * any failure.
	 */
	public byte[] readBytes(String path)
	{
        // Ensure the archive is open
        if (!opened && !openPath(this.path, true)) {
            return null;
        }

        try (
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            boolean extracted = extractByPath(path, output);
            if (extracted) {
                return output.toByteArray();
            }
        } catch (Exception e) {
            reportException(this.path, e);
            resetState();
        }
		return null;
	}

    /**
     * Writes one item to tmpPath, reusing an existing file or cache copy when its length matches
     * the item size, and otherwise extracting directly. A failed direct extraction deletes the
     * partly written file.
     */
    public boolean materialize(Context context, FileItem item, String tmpPath) {
		if (item == null) {
			return false;
		}

		if (tmpPath == null || tmpPath.isEmpty()) {
			return false;
		}

        // Ensure the archive is open
        if (!opened && !openPath(this.path, true)) {
            return false;
        }

        try {
			// Reuse an existing file of the same size
			File tmpFile = new File(tmpPath);
			// A size match is the only freshness test; a file of the right length but different
			// content would still be reused.
			if (tmpFile.exists()) {
				if (tmpFile.length() == item.getSize()) {
                    // Refresh timestamp
                    tmpFile.setLastModified(System.currentTimeMillis());
                    return true;
				} else {
					tmpFile.delete();
				}
			}

			// Check for a matching entry in the extraction cache
            if (buffered) {
				String cachePath = ArchiveExtractor.resolveEntryPath(
					context, path, item.path
				);
				if (!cachePath.isEmpty()) {
					File cacheFile = new File(cachePath);
					if (cacheFile.exists()) {
						if (cacheFile.length() == item.getSize()) {
							// Copies the cache file onto tmpPath; if the copy fails, the code
							// falls through to direct extraction.
							if (FileUtils.copyFileContent(context, tmpPath, cachePath, true)) {
								return true;
							}
						} else {
							tmpFile.delete();
						}
					}
				}
            }

			// Extract to the given temp file directly
			boolean success = false;
			// remove is cleared together with success, so the finally block deletes tmpPath on
			// every early return and every exception after the stream is opened.
			boolean remove = true;
			OutputStream output = null;
			try {
				output = FileUtils.openOutputStream(context, tmpPath);
				if (output == null) {
					return false;
				}

				if (extractItem(item, output)) {
					try {
						output.flush();
					} catch (Exception e) {
					}
				} else {
					return false;
				}

				// A negative size means the written file could not be read back, and that counts
				// as failure.
				long size = FileUtils.getFileSize(context, tmpPath);
				if (size < 0) {
					return false;
				}

				success = true;
				remove = false;
				return true;
			} finally {
                // The nested finally makes sure the delete is attempted even when closing the
                // stream throws.
                try {
                    if (output != null) {
                        output.close();
                    }
                } finally {
                    if (!success && remove) {
                        try {
                            new File(tmpPath).delete();
                        } catch (Exception e) {
                        }
                    }
                }
			}
        } catch (Exception e) {
            reportException(path, e);
            resetState();
        }
		return false;
	}

	/**
	 * Reads item metadata straight from the native archive. The max limit counts archive indexes,
	 * not accepted items, so with max 10 only items 0 to 9 are examined even if some are skipped.
	 * Returns null when nothing is open or on failure, and an empty list for an archive with no
	 * items.
	 */
	public List<FileItem> listItems(String password, int max)
	{
        try {
            if (!opened) return null;

            if (archive == null) return null;

            List<FileItem> items = new ArrayList<>();
            int total = archive.getNumberOfItems();
            if (total <= 0) return items;

            // Zero, negative or oversized limits all mean every item; for example max 0 with 50
            // items reads all 50.
            if (max <= 0 || max >= total) {
                max = total;
            }

            TextBuffer buffer = new TextBuffer();
            String extlist = FileExtensions.getSystemFileExtensions();
            for (int i = 0; i < max; i++) {
                String path = (String) archive.getStringProperty(i, PropID.PATH);
                long size = -1;
                try {
                    // A failed or missing size property leaves size at -1, and the item is skipped
                    // on the next line.
                    size = (long) archive.getProperty(i, PropID.SIZE);
                } catch (Exception e) {
                }
                if (size <= 0) continue;

                path = path.toLowerCase();
                path = filterName(buffer, path, password, extlist, size);
                if (path.isEmpty()) continue;

                FileItem item = new FileItem();
                item.index = i;
                item.path = path;
                try {
                    item.folder = (boolean) archive.getProperty(i, PropID.IS_FOLDER);
                    // A folder flag that cannot be read also drops the item, through the catch
                    // below.
                    if (item.folder) continue;

					// CHM format: skip entries starting with '#' or '$'.
					if (getFormat() == ArchiveType.CHM) {
						if (item.path.startsWith("#") || item.path.startsWith("$")) {
							continue;
						}
					}
                } catch (Exception e) {
                    continue;
                }

                try {
                    item.size = size;
                } catch (Exception e) {
                }
                try {
                    // A missing time property makes the cast or getTime throw, which is ignored
                    // and leaves modified at 0.
                    item.modified = ((Date) archive.getProperty(i, PropID.LAST_MODIFICATION_TIME)).getTime();
                } catch (Exception e) {
                }

                items.add(item);
            }
            return items;
        } catch (Exception e) {
            reportException(path, e);
        }
		return null;
	}

	public SevenZipArchive(ArchiveExtractor extractor, boolean direct, ArchiveFormat format, ArchiveType type)
	{
		super(extractor, direct);
        this.sevenZipFormat = format;
        // Only the ZIP format turns on the inherited strict flag.
        this.strict = (format == ArchiveFormat.ZIP);
        setFormat(type);

        // Initialise Sevenzip
        initSevenZip();
	}

    public SevenZipArchive(ArchiveExtractor extractor, boolean direct, ArchiveFormat format,
                              ArchiveType type, InputStream stream, String name, boolean enrich)
        throws Exception
    {
        this(extractor, direct, format, type);

        // The third argument becomes openStream's enrich flag, so a successful open also builds
        // the entry list.
        boolean ready = openStream(stream, name, enrich);
        if (!ready) {
            // The exception message depends on whether the extractor flagged a failure, so callers
            // can tell the two cases apart by message.
            if (extractor != null && extractor.failed) {
                throw new Exception("zip.open.password error");
            }
            throw new Exception("zip.open error");
        }
    }

    /**
     * Wraps the InputStream as an IInStream. Seeking resets the stream and skips to the position
     * counted from the start, the current position or the end, and returns that position, so the
     * stream must support reset to its start. Read errors come back as 0 bytes read.
     */
    private IInArchive openFromStream(InputStream stream) {
        IInArchive result = null;

        // Runs before the null check so the host is set up even when no stream is given.
        initHost();

        if (stream == null) return null;
        try {
            String suffix = PasswordStore.findPassword(this.path);
            // Assigns this.archive and this.stream only when openInArchive returns, so a thrown
            // error leaves both untouched.
            result = this.archive = SevenZip.openInArchive(this.sevenZipFormat, new IInStream() {
                @Override public void close() {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }

                // Tracks the offset that the library sees, since InputStream has no position of
                // its own.
                private long position = 0;

                @Override public int read(byte[] data) {
                    try {
                        // The stream's end (-1) is the library's 0.
                        int count = Math.max(stream.read(data), 0);
                        position += count;
                        return count;
                    } catch (Exception e) {
                    }
                    return 0;
                }

                @Override public long seek(long offset, int seekOrigin) {
                    try {
                        // SEEK_END needs the total length, which length() finds by skipping to the
                        // end after a reset; the seek then resets again and skips forward to the
                        // target.
                        long target = offset + (seekOrigin == SEEK_CUR ? position : seekOrigin == SEEK_END ? length() : 0);
                        stream.reset();
                        position = 0;
                        // skip may move fewer bytes than asked, so it repeats until the target is
                        // reached or skip returns 0, and the position actually reached is
                        // returned.
                        for (long n; position < target && (n = stream.skip(target - position)) > 0; ) position += n;
                        return position;
					} catch (Exception e) {
					}
                        return 0;
					}

                private long length() throws java.io.IOException {
                    stream.reset();
                    long length = 0;
                    // The length is the sum of all skipped bytes; this leaves the stream at its
                    // end, so callers must reset before reading again.
                    for (long n; (n = stream.skip(Long.MAX_VALUE)) > 0; ) length += n;
                    return length;
                }
            }, suffix);
            this.stream = stream;
        } catch (SevenZipException e1) {
            reportException(getName(), e1);
        } catch (Exception e2) {
            reportException(getName(), e2);
        }
        return result;
    }
    /**
     * Opens the archive file through a buffered, named stream and passes the password only when
     * one is stored.
     */
    private IInArchive openFromFile(String path) {
        IInArchive result = null;

        initHost();

        FileInputStream fis = null;
        try {
			fis = FileUtils.openInputStream(ContextUtils.getCurrentAppContext(), path);
            if (fis == null) return null;

			BufferedInputStream bis = DataReader.toBuffered(fis);
            NamedStream stream = new NamedStream(path, bis);
            String suffix = PasswordStore.findPassword(path);
            if (suffix == null || suffix.isEmpty()) {
                result = this.archive = SevenZip.openInArchive(this.sevenZipFormat, new RandomAccessFileInStream(stream));
            } else {
                result = this.archive = SevenZip.openInArchive(this.sevenZipFormat, new RandomAccessFileInStream(stream), suffix);
            }
        } catch (SevenZipException e1) {
            reportException(path, e1);
        } catch (Exception e2) {
            reportException(path, e2);
        } finally {
            // The input stream is closed only when no archive was opened; on success it stays open
            // for the archive handle to read.
            if (result == null && fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    public static boolean isSdkSupported()
    {
        // Requires Android 7.0 (API 24, Build.VERSION_CODES.N) or later; below that openStream
        // refuses to open anything.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

	/**
	 * Opens the archive, optionally rebuilds the entry list and fills the cache, with a fixed
	 * order of steps. The failed flag stays true on every early return or exception, so the
	 * finally block resets state for all failure paths.
	 */
	@Override
    public boolean openStream(InputStream stream, String path, boolean enrich)
    {
        initHost();

        if (!isSdkSupported()) return false;

        // Initialise Sevenzip
        initSevenZip();

        boolean failed = true;
        try {
            reopenIfChanged(path);

            // Clear cached data
            resetState();
            if (enrich) clearEntries();

            // The path parameter shadows the field; an empty argument falls back to the path
            // already stored on this reader.
            if (path.isEmpty()) {
                path = this.path;
            }

            if (path.isEmpty()) {
                return false;
            }

            String suffix = PasswordStore.findPassword(path);
            if (this.archive == null) {
                this.archive = openFromStream(stream);
            }
            if (this.archive == null) {
                this.archive = openFromFile(path);
            }
            // Last resort: the file is opened read-only through RandomAccessFile, which is closed
            // here only when opening fails and otherwise stays with the archive handle.
            if (this.archive == null) {
				File inFile = new File(path);
				RandomAccessFile raf = new RandomAccessFile(inFile, AccessMode.READ.getMode());
                try {
                    this.archive = SevenZip.openInArchive(this.sevenZipFormat, new RandomAccessFileInStream(raf), suffix);
                } catch (Exception e) {
                    raf.close();
                    throw e;
                }
            }
            if (this.archive == null) {
                return false;
            }

            // path and name are set and opened becomes true before addSingleEntry runs, because
            // addEntryFromName refuses to list anything while opened is false.
            this.path = path;
            this.name = path;
            opened = true;

            if (enrich && !addSingleEntry()) {
                return false;
            }

            failed = false;
            // Cache filling runs after failed is cleared, so an error during it cannot undo a
            // successful open.
            if (buffered) extractToCache(ContextUtils.getCurrentAppContext());
            return true;
        } catch (SevenZipException e1) {
            reportException(path, e1);
        } catch (Exception e2) {
            reportException(path, e2);
        } finally {
            if (failed) {
                resetState();
            }
        }
        return false;
    }

    public void initSevenZip()
	{
        try {
            initHost();
            // The native library is unpacked into the app's own cache: in the shared temp folder
            // another process unpacking it again overwrites the copy this one has loaded.
            if (SevenZip.isAutoInitializationWillOccur()) SevenZip.initSevenZipFromPlatformJAR(ContextUtils.getCurrentAppContext().getCacheDir());
            SevenZip.getSevenZipVersion();
            SevenZip.initLoadedLibraries();
            SevenZip.initSevenZipFromPlatformJAR();
        } catch (Exception e) {
        }
    }

    /**
     * Clears the inherited lists and then this reader's entries list.
     */
    @Override
    public void clearEntries()
    {
        super.clearEntries();

        entries.clear();
    }

    @Override
    public void resetState()
    {
        super.resetState();

        // Close errors are ignored; the handle is nulled either way so the next open starts from
        // scratch.
        if (this.archive != null) {
            try {
                this.archive.close();
            } catch (Exception e) {
            }
            this.archive = null;
        }
    }

    /**
     * Counts non-empty, non-folder items straight from the archive without filterName or the CHM
     * rule. The result can therefore be larger than the number of entries in the list, and it is 0
     * on any failure.
     */
    @Override
	public int getEntryCount()
	{
        try {
            // Opens without buffering, so counting never fills the extraction cache.
            if (!opened && !openPath(this.path, false)) {
                return 0;
            }

            if (this.archive == null) {
                return 0;
            }

            int total = this.archive.getNumberOfItems();
            if (total <= 0) {
                return 0;
            }

            long size;
            int count = 0;
            for (int i = 0; i < total; i++) {
                size = -1;
                try {
                    size = (long) this.archive.getProperty(i, PropID.SIZE);
                } catch (Exception e) {
                }
                if (size <= 0) continue;
                try {
                    if ((boolean) this.archive.getProperty(i, PropID.IS_FOLDER)) {
                        continue;
                    }
                } catch (Exception e) {
                    continue;
                }

                count++;
            }
            return count;
        } catch (Exception e) {
            // ignore
        }
		return 0;
	}

    @Override
	public long getEntrySize(String path)
	{
		// Returns -1 when no entry matches; an empty entry list also gives -1.
		FileItem item = findItemByPath(path);
		if (item == null) {
			return -1;
		}
		return item.getSize();
	}

	private FileItem findItemByPath(String path)
	{
        // File-name fallback matching is allowed only when the reader reports itself seekable.
        boolean relaxed = isSeekable();
		return lookupItem(path, relaxed);
	}

    /**
     * Looks up a path with a binary-style search over the sorted entries, then, if relaxed, by
     * bare file name ignoring case. The fallback returns the first entry in sort order whose name
     * matches, so "a/x.jpg" and "b/x.jpg" both resolve to the one that sorts first.
     */
    private FileItem lookupItem(String path, boolean relaxed)
    {
        if (entries.size() <= 0) return null;

        int index = searchEntry(entries, path, true);
        if (index >= 0) {
            return ((CacheEntry) entries.get(index)).item;
        }
        if (!caseInsensitive) {
            index = searchEntry(entries, path, true);
            if (index >= 0) {
                return ((CacheEntry) entries.get(index)).item;
            }
        }

        if (relaxed) {
            // Fallback: match by file name, ignoring case.
            String targetName = AppUtils.getFileName(path);
            for (int i = 0; i < entries.size(); i++) {
                String entryName = AppUtils.getFileName(((ArchiveEntry) entries.get(i)).path);
                if (targetName.equalsIgnoreCase(entryName)) {
                    return ((CacheEntry) entries.get(i)).item;
                }
            }
        }
        return null;
    }

	/**
	 * Linear scan matching the native archive index; only items in the entry list are found, so
	 * filtered-out items return null.
	 */
	private FileItem findItemByIndex(int index)
	{
		if (entries.isEmpty()) {
			return null;
		}
		for (int i = 0; i < entries.size(); i++) {
			FileItem item = ((CacheEntry) entries.get(i)).item;
			if (item.index == index) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Unpacks every listed entry into the per-archive cache folder in one native extract call.
	 * Entries whose resolved path falls outside that folder are skipped, and files already there
	 * with the right length are only touched. Errors are ignored, so a partly filled cache is
	 * possible.
	 */
	public void extractToCache(Context context)
	{
        try {
            if (entries.isEmpty()) return;

            String basePath = ArchiveExtractor.getCachePath(context, this.path);

            // Build list of indexes that need extraction (skip existing cache entries)
            List<Integer> pending = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                CacheEntry entry = (CacheEntry) entries.get(i);
                FileItem item = entry.item;

                // A stored path such as "../x" could resolve outside basePath, so such entries are
                // left out rather than written elsewhere.
                String tmpPath = ArchiveExtractor.resolvePath(context, basePath, item.path);
                if (!isInsideFolder(basePath, tmpPath)) {
                    continue;
                }
                File tmpFile = new File(tmpPath);
                if (tmpFile.exists() && tmpFile.length() == item.getSize()) {
                    tmpFile.setLastModified(System.currentTimeMillis());
                    continue;
                }
                pending.add(Integer.valueOf(item.index));
            }
            if (pending.isEmpty()) {
                return;
            }

            int[] indexes = new int[pending.size()];
            for (int i = 0; i < pending.size(); i++) {
                indexes[i] = pending.get(i).intValue();
            }

            // The false argument selects real extraction rather than test mode; the callback gets
            // one getStream call per requested index.
            archive.extract(indexes, false, new IArchiveExtractCallback() {
                // Only one output file is open at a time; it is closed before the next one opens
                // and after each item's result.
                private OutputStream current = null;

                private void closeCurrent() {
                    if (current != null) {
                        try {
                            current.close();
                        } catch (Exception e) {
                        }
                        current = null;
                    }
                }

                @Override
                public void setTotal(long total) {
                }

                @Override
                public void setCompleted(long complete) {
                }

                @Override
                public ISequentialOutStream getStream(int index, ExtractAskMode mode) {
                    try {
                        // The library passes native archive indexes, which are mapped back to
                        // items through the entry list.
                        FileItem item = itemAt(SevenZipArchive.this, index);
                        if (item == null) return null;
                        if (item.getSize() < 0) return null;
                        if (item.isFolder()) return null;

                        String tmpPath = ArchiveExtractor.resolvePath(context, basePath, item.path);
                        // The folder check is repeated here because the callback opens the file
                        // itself.
                        if (!isInsideFolder(basePath, tmpPath)) return null;
                        closeCurrent();
                        OutputStream output = FileUtils.openOutputStream(context, tmpPath);
                        if (output == null) {
                            return null;
                        }
                        current = output;

                        ISequentialOutStream stream = (byte[] bytes) -> SevenZipArchive.this.writeBytes(output, bytes);
                        return stream;
					} catch (Exception e) {
					}
                        return null;
					}

                @Override
                public void prepareOperation(ExtractAskMode mode) {
				}

                @Override
                public void setOperationResult(ExtractOperationResult result) {
                    closeCurrent();
                }
            });
        } catch (Exception e) {
		}
	}

	/**
	 * Compares canonical paths so that "..", "." and symbolic links are resolved first. The
	 * separator is appended so that base "/c/ab" does not accept "/c/abc/f"; a path equal to the
	 * base itself is rejected, and any error returns false.
	 */
	private static boolean isInsideFolder(String basePath, String path) {
		try {
			String base = new File(basePath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Write errors are ignored, and the full length is reported so the library moves on to the
	 * next item.
	 */
	private static int writeBytes(OutputStream output, byte[] data) {
        try {
            output.write(data);
        } catch (Exception e) {
        }
		return data.length;
	}
}
