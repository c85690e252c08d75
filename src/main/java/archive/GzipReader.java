/*
 * Reads a gzip file through Apache Commons Compress as an archive with at most one entry. openGzip
 * refuses to run below Android O. Otherwise it resets, wraps the file at the given path in a
 * GzipStream and, when asked, lists one entry named from the gzip header or from the archive's
 * file name. A gzip stream only reads forward, so listing, measuring, extracting and copying each
 * call reopen first to start a fresh decompressor over the same file. resetState closes and drops
 * that GzipStream, after which extractEntry and copyEntryTo reopen through openPath.
 */
package archive;

import app.text.DataBuffer;
import app.text.TextBuffer;

import app.files.FileExtensions;
import app.files.FileUtils;

import app.config.AppUtils;
import app.config.NaturalKeys;

import textutil.TextUtils2;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;

abstract public class GzipReader extends ArchiveReader {
	
	private GzipStream reader = null;

	
	
static class GzipEntry extends ArchiveReader.ArchiveEntry {

	/**
	 * Name kept beside the lowercased path; addSingleEntry stores it with its case as read.
	 */
	String originalName;
}

	public static boolean isSdkSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}
	
	
public GzipReader(ArchiveExtractor host, boolean bufferEnabled, ArchiveType type) {

	super(host, bufferEnabled);
	
	seekable = true;
	setFormat(type);
}


public GzipReader(ArchiveExtractor host, boolean bufferEnabled, ArchiveType type, InputStream inputStream, String filePath, boolean openFirst) throws Exception {

	this(host, bufferEnabled, type);
	if (!openStream(inputStream, filePath, openFirst)) {
		throw new Exception("TEzZipBase_Gz.open error");
	}
}



/**
 * Holds the file path and the live decompressor so the file can be decompressed again from the
 * start.
 */
static class GzipStream {

    private String filePath = "";
    
	private String encoding = "";
	
	private GzipCompressorInputStream gzipStream;
	
	private GzipParameters metadata = null;

	GzipStream(File file, String optName, boolean append) throws IOException {

		open(file.getAbsolutePath(), optName);
	}
	
	GzipStream(File file, String optName) throws IOException {

		open(file.getAbsolutePath(), optName);
	}
	
	public void closeStream() {
		try {
			if (gzipStream != null) {
				gzipStream.close();
			}
			gzipStream = null;
		} catch (Exception ignored) {
		}
	}
	
	public GzipCompressorInputStream getGzipStream() {
		return gzipStream;
	}
	
	
	/**
	 * With no header name, the file name loses its last extension, and ".tgz" becomes ".tar":
	 * "logs.tgz" gives "logs.tar". With a header name, its extension joins the base name: header
	 * "data.csv" in "export.gz" gives "export.csv".
	 */
	public String getEntryName() {
		
		String name = null;
		if (metadata != null) {
			name = metadata.getFileName();
		}
		if (name == null) {
			name = AppUtils.getFileName(filePath);
			
			int n = name.lastIndexOf(".");
			if (n >= 0) {
				String ext = TextUtils2.substringFrom(name,n);
				name = TextUtils2.substringSafe(name, 0, n);
				if (ext.equalsIgnoreCase(".tgz")) {
					name += ".tar";
				}
			}
		} else {
			// keep the stored extension with the archive's base name
			int n = name.lastIndexOf(".");
			String ext = "";
			if (n >= 0) {
				ext = TextUtils2.substringFrom(name,n);
			}
			name = AppUtils.getFileName(filePath);
			n = name.lastIndexOf(".");
			if (n >= 0) {
				name = TextUtils2.substringSafe(name, 0, n);
			}
			name += ext;
		}
		return name;
	}

	
	/**
	 * Skipping to the end of a fresh stream decompresses the whole file to count its bytes. It
	 * then reopens so the caller reads from the start. Returns -1 without a stream or on any
	 * error.
	 */
	public long getAvailableBytes() {
		
		if (gzipStream != null) {
			try {
				reopen();
				long size = gzipStream.skip(Long.MAX_VALUE);
				reopen();
				return size;
			} catch (Exception ignored) {
			}
		}
		return -1;
	}
	
	public boolean reopen() throws IOException {

		closeStream();
		return open(filePath, encoding);
	}

	
	/**
	 * If the gzip header cannot be read, the file stream is closed and the error rethrown.
	 * filePath and encoding change only after success, and optName is stored only so reopen can
	 * pass it back.
	 */
	public boolean open(String path, String optName) throws IOException {
		
		closeStream();
        
		FileInputStream fileStream = new FileInputStream(path);
        try {
            gzipStream = new GzipCompressorInputStream(fileStream);
        } catch (IOException | RuntimeException e) {
            fileStream.close();
            throw e;
        }
        filePath = path;
        encoding = optName;
        metadata = gzipStream.getMetaData();
		return true;
	}
}


@Override
public boolean openStream(InputStream inputStream, String name, boolean parseEntries) {

	return openGzip(inputStream, name, parseEntries, 0);
}


@Override
protected boolean openPath(String input, boolean parseEntries) {

	return openGzip(stream, input, parseEntries, 0);
}


/**
 * An empty input falls back to the current path. Exceptions and NoSuchMethodError reset and return
 * false; any other Throwable resets and is rethrown.
 */
private boolean openGzip(InputStream inputStr, String input, boolean parseEntries, int option) {

	if (!isSdkSupported()) {
		return false;
	}
	try {
		resetState();
		if (parseEntries) {
			clearEntries();
		}
		if (input.isEmpty()) {
			input = path;
		}
		if (input.isEmpty()) {
			resetState();
			return false;
		}
		File file = new File(input);
		switch (option) {
			case 0:
				reader = new GzipStream(file, "MS949");
				break;
			case 1:
				reader = new GzipStream(file, "UTF-8", false);
				break;
			case 2:
				reader = new GzipStream(file, "UTF-16", false);
				break;
			default:
				break;
		}
		path = input;
		name = input;
		opened = true;
		// Without parsing, the open succeeds at once; a refused single entry undoes the open.
		if (!parseEntries || addSingleEntry()) {
			return true;
		}
		resetState();
		return false;

	} catch (Exception | NoSuchMethodError ignored) {
		resetState();
		return false;
		
	} catch (Throwable ex) {
		resetState();
		throw ex;
	}

}


/**
 * Refuses names without a dot, with an extension in the system list, or whose lowercased name
 * contains "download" or "torrent". Any refusal leaves the entry list empty.
 */
@Override
public boolean addSingleEntry() {

	try {
		clearEntries();
		
		if (!opened) {
			return false;
		}
		if (reader == null) {
			return false;
		}
		if (!reader.reopen()) {
			return false;
		}
		
		String sysExt = FileExtensions.getSystemFileExtensions();
		String singleName = reader.getEntryName();
		if (!singleName.contains(".")) return false;
		String ext = AppUtils.getExtension(singleName).toLowerCase();
		if (ext.isEmpty()) return false;
		if (sysExt.contains(ext)) return false;
		
		GzipEntry singleEntry = new GzipEntry();
		singleEntry.path = singleName.toLowerCase();

		if (singleEntry.path.contains("download") || singleEntry.path.contains("torrent")) {
			return false;
		}
		singleEntry.sortKey = NaturalKeys.naturalKeyWithCase(singleEntry.path, true);
		singleEntry.originalName = singleName;

		entries.add(singleEntry);
		paths.add(singleEntry.path);

		return true;

	} catch (Exception ignored) {
		resetState();
	}
	return false;
}


/**
 * Opens lazily if needed. An existing target whose length equals the decompressed size counts as
 * done, though measuring it decompresses the file once more. A null output stream ends with false.
 */
@Override
public boolean extractEntry(Context context, String targetPath, String entryName) {

	if (!opened) {
		if (!openPath(path, true)) {
			return false;
		}
	}
	try {
		
		reader.reopen();
		
		File unzippedFile = new File(targetPath);
		if (unzippedFile.exists()) {
			// Already extracted this entry
			if (unzippedFile.length() == reader.getAvailableBytes()) {
				return true;
			}
		}
		InputStream gzipStream = reader.getGzipStream();
		try (OutputStream tempOut = FileUtils.openOutputStream(context, targetPath)) {
			if (gzipStream != null) {
				if (tempOut != null) {
					
					int bytesRead;
					byte[] buffer = new byte[bufferSize];
					do {
						try {
							// A read error ends the copy, removes the partial file and returns
							// false.
							bytesRead = gzipStream.read(buffer, 0, bufferSize);
							if (bytesRead > 0) {
								tempOut.write(buffer, 0, bytesRead);
							}
						} catch (Exception ignored) {
							tempOut.close();
							unzippedFile.delete();
							return false;
						}
					} while (bytesRead > 0);
					tempOut.flush();
					return true;
				}
			}
			
		} finally {
			if (gzipStream != null) {
				gzipStream.close();
			}
		}
	} catch (Exception ignored) {
		resetState();
	}
	return false;
}
	

/**
 * Opens lazily, then appends the whole decompressed content to the cleared dataBuffer. A read
 * error empties the buffer and returns false.
 */
@Override
public boolean copyEntryTo(DataBuffer dataBuffer, String entryName) {

	dataBuffer.clear();

	if (!opened) {
		if (!openPath(path, true)) {
			return false;
		}
	}
	try {
		reader.reopen();
		InputStream gzipStream = reader.getGzipStream();
		try {
			if (gzipStream != null) {
				
				int bytesRead;
				byte[] buffer = new byte[bufferSize];
				do {
					try {
						bytesRead = gzipStream.read(buffer, 0, bufferSize);
						if (bytesRead > 0) {
							dataBuffer.append(buffer, bytesRead);
						}
					} catch (Exception ignored) {
						dataBuffer.clear();
						return false;
					}
				} while (bytesRead > 0);
				gzipStream.close();
				return true;
			}
		} finally {
			if (gzipStream != null) {
				gzipStream.close();
			}
		}
	} catch (Exception ignored) {
		resetState();
	}
	return false;
}


@Override
public void clearEntries() {

	super.clearEntries();
	entries.clear();
}


/**
 * Closing and dropping the GzipStream means any later read must reopen through openPath.
 */
@Override
public void resetState() {

	super.resetState();
	if (reader != null) {
		reader.closeStream();
		reader = null;
	}
}

	
	/**
	 * Each call decompresses the whole file; returns -1 before an open.
	 */
	@Override
	public long getEntrySize(String name) {

		if (reader == null) {
			return -1;
		}
		return reader.getAvailableBytes();
	}

	
	/**
	 * The lowercased name runs through filterName, with resolvePassword(fileName) as the allow
	 * list and system extensions ignored. The size -1 skips both the empty-entry and hidden-file
	 * tests.
	 */
	@Override
	public boolean addEntryFromName(String fileName, int bufferType) {
		
		try {
			clearEntries();
			
			if (!opened) {
				return false;
			}
			if (reader == null) {
				return false;
			}
			if (!reader.reopen()) {
				return false;
			}
			String allowList = resolvePassword(fileName);

			TextBuffer nameBuffer = new TextBuffer();
			String ignoredTypes = FileExtensions.getSystemFileExtensions();

			String singleName = filterName(nameBuffer, reader.getEntryName().toLowerCase(), allowList, ignoredTypes, -1);
			if (singleName.isEmpty()) {
				return false;
			}
			GzipEntry singleEntry = new GzipEntry();
			singleEntry.path = singleName;
			singleEntry.sortKey = NaturalKeys.naturalKeyWithCase(singleEntry.path, true);
			singleEntry.originalName = singleEntry.path;

			entries.add(singleEntry);
			paths.add(singleEntry.path);

			return true;

		} catch (Exception ignored) {
			resetState();
		}
		return false;
	}
}
