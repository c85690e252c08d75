package archive;

import java.io.InputStream;

public class ZipReader extends ZipArchive2 {

	public ZipReader(ArchiveExtractor host, boolean bufferEnabled, InputStream inputStream, String path, boolean openFirst) throws Exception {

		// Identical to ZipReaderStrict apart from passing false as the third argument.
		super(host, bufferEnabled, false, inputStream, path, openFirst);
	}
}
