package archive;

import android.content.Context;

import java.io.InputStream;

public class ZipReader extends ZipArchive2 {

	public ZipReader(ArchiveExtractor host, boolean bufferEnabled, InputStream inputStream, String path, boolean openFirst) throws Exception {

		// Identical to ZipReaderStrict apart from passing false as the third argument.
		super(host, bufferEnabled, false, inputStream, path, openFirst);
	}

	/** A reader with no host and nothing open, for a list row to open a ZIP with open(). */
	public ZipReader() {
		super(null, false, false);
	}

	/**
	 * Opens the ZIP file at path for its entry list, after waiting openDelay milliseconds (0 opens
	 * at once); false when it cannot be read.
	 */
	public boolean open(Context context, String path, long openDelay) {
		try {
			if (openDelay > 0) Thread.sleep(openDelay);
			reset();
			return openFile(path);
		} catch (Exception e) {
			return false;
		}
	}
}
