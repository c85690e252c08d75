/*
 * ZIP reader that builds ZipArchive2 with its boolean flag true; ZipReader passes false.
 */
package archive;

import java.io.InputStream;

public class ZipReaderStrict extends ZipArchive2 {

	public ZipReaderStrict(ArchiveExtractor host, boolean bufferEnabled, InputStream inputStream, String path, boolean openFirst) throws Exception {

		super(host, bufferEnabled, true, inputStream, path, openFirst);
	}
}
