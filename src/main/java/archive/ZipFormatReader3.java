/*
 * ZIP reader built on SevenZipArchive, given the 7-Zip-JBinding ZIP format and ArchiveType.ZIP
 * with the stream and path.
 */
package archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

// 7z-bindings
public class ZipFormatReader3 extends SevenZipArchive {

	public ZipFormatReader3(ArchiveExtractor host, boolean bufferEnabled, InputStream inputStream, String path, boolean openFirst) throws Exception {

		super(host, bufferEnabled, ArchiveFormat.ZIP, ArchiveType.ZIP, inputStream, path, openFirst);
	}
}
