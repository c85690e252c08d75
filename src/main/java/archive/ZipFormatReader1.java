/*
 * ZIP reader handing the stream and path to SevenZipArchive, with net.sf.sevenzipjbinding's ZIP
 * format and ArchiveType.ZIP.
 */
package archive;

import java.io.InputStream;

import net.sf.sevenzipjbinding.ArchiveFormat;

// 7z-bindings
public class ZipFormatReader1 extends SevenZipArchive {

	public ZipFormatReader1(ArchiveExtractor host, boolean bufferEnabled, InputStream inputStream, String path, boolean openFirst) throws Exception {

		super(host, bufferEnabled, ArchiveFormat.ZIP, ArchiveType.ZIP, inputStream, path, openFirst);
	}
}
