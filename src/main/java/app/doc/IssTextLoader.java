package app.doc;

import app.cachesize.ThumbCache;
import app.files.FileType;
import app.files.FileUtils;
import app.text.DataBuffer;
import app.text.DataReader;
import app.text.TextBuffer;
import app.text2.TextDecoder;
import layout.LayoutMode;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 ISS text loader.
 */
public abstract class IssTextLoader extends BaseEpubLoader {

	/**
	 Extracts ISS text blocks into a normalized buffer and stores cached text.
	 */
	public static boolean loadIssText(Context context, Book book) {
		if (book == null)
			return false;
		// The layout is set on the book passed in, before it may be swapped for its archive.
		book.setLayout(LayoutMode.HORZ);
		try {
			if (FileType.detect(book.getPath()) != FileType.ISS) {
				book = book.getParentBook();
			}
			if (book == null)
				return false;

			final String cacheSource = book.getPath();

			String baseName = cacheSource;
			// The book path is the base name unless the parent is an ISS path.
			if (book.getParent() != null && FileType.isIssPath(book.getParent().getPath())) {
				baseName = Book.resolveBaseName(context, book);
			}
			String filename = baseName + ".txt";
			String cachePath = ThumbCache.buildCachePath(context, ThumbCache.getThumbFilePath(context, filename), true);

			// The cache path is the output and the base name is the file read.
			return readTextFile(context, book, cachePath, baseName);

		} catch (Exception ignored) {
			return false;
		}
	}


	// INTERNAL

	// reads the ISS text lines and saves them as a text file
	public static boolean readTextFile(Context context, Book book, String filename, String cacheSource) {
		if (book == null)
			return false;

		try (FileInputStream indata = FileUtils.openInputStream(context, cacheSource)) { // reads ISS stream
			if (indata == null)
				return false;
			try (BufferedInputStream inputStream = new BufferedInputStream(indata)) { // wraps stream

				TextBuffer buffer = new TextBuffer(); // holds decoded text
				TextBuffer block = new TextBuffer(); // holds current block
				byte[] data = new byte[64];
				int len;

				// The return value of skip is not checked.
				inputStream.skip(150); // skip header
				short indexCount = DataReader.readShort(inputStream);
				short bookCount = DataReader.readShort(inputStream); // bookCount

				// Each index entry takes 5 bytes: 10 entries skip 50.
				inputStream.skip(indexCount*5);

				int remaining = inputStream.available(); // avail bytes
				// The buffer starts at 16 KiB or at the available byte count, whichever is larger.
				int start = 16 * 1024; // minimum buffer size
				if (remaining > start) {
					start = remaining;
				}
				DataBuffer data1 = new DataBuffer(start); // holds bytes

				for (int j=0; j<bookCount; j++) {

					Arrays.fill(data, (byte)0);
					// Each record is one read of up to 64 bytes.
					len = inputStream.read(data);
					if (len <= 0) {
						break;
					}
					// Cuts the record at the first zero byte or at an unpaired last byte of 0x80
					// or above.
					int decoded = decodedLength(data, len); // decoded length
					if (decoded <= len)
						len = decoded;
					if (len > 0)
						data1.append(data, len);
					// A newline follows every record, even an empty one.
					data1.appendByte((byte)'\n');
				}

				block.clear();
				// The whole buffer is decoded in one call, so two-byte pairs are decoded together.
				TextDecoder.decodeBytesToBuffer(context, block, data1.data, data1.getLength());
				block.trimTrailing();
				if (block.size() > 0) {
					buffer.appendChars(block.chars, block.size());
				}
				buffer.append('\n');

				// saves text data
				return FileUtils.writeTextFileOverwrite(context, filename, buffer.asString());
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	private static int decodedLength(byte[] data, int len) {
		// counts bytes up to the first zero byte, taking bytes >= 0x80 as two-byte pairs
		int p = 0;
		int n = 0;

		// A negative length means the whole array.
		if (len < 0)
			len = data.length;

		while (p < len) {
			char bt = (char) data[p];

			// cut if we reached zero byte, this is end of data
			if (bt == 0)
				break;

			if (bt < 128) {
				p++;
				n++;
				continue;
			}

			// incomplete pair at the end
			if (p + 1 >= len)
				break;

			// skip a pair of bytes
			p += 2;
			n += 2;
		}

		// n always equals p, so the result never exceeds len.
		return n;
	}

}
