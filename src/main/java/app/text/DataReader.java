/*
 * Static helpers that pull bytes or chars from an InputStream in 8192-element chunks. They stop at
 * end of stream or once limit units are gathered. Each read asks only for what is still missing,
 * so the limit is never overshot. The class holds no state and cannot be instantiated.
 */
package app.text;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/** Stream reading helpers. A limit below 0 reads to the end of the stream. */
public final class DataReader {
    private DataReader() {
    }

    /**
     * An already buffered stream is returned as it is, so it is not wrapped twice; any other
     * stream gets a 64 KiB buffer.
     */
    public static BufferedInputStream toBuffered(InputStream in) {
        if (in instanceof BufferedInputStream) {
            return (BufferedInputStream) in;
        }
        return new BufferedInputStream(in, 65536);
    }

    /** Reads a little-endian 16-bit value. */
    public static short readShort(InputStream in) throws IOException {
        int low = in.read();
        int high = in.read();
        if (low < 0 || high < 0) {
            throw new IOException("end of stream");
        }
        // The first byte is the low half: bytes 0x34 then 0x12 give 0x1234. Results above 0x7FFF
        // turn negative after the cast.
        return (short) ((high << 8) | low);
    }

    public static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int total = 0;
        while (limit < 0 || total < limit) {
            // With limit 10000, the first read asks for 8192 and the second for min(8192, 1808) =
            // 1808, so total stops at exactly 10000.
            int want = limit < 0 ? chunk.length : Math.min(chunk.length, limit - total);
            int count = in.read(chunk, 0, want);
            if (count < 0) {
                break;
            }
            out.write(chunk, 0, count);
            total += count;
        }
        return out.toByteArray();
    }

    public static byte[] readBytes(InputStream in, int limit) throws IOException {
        return read(in, limit);
    }

    /** Decodes the stream in the named charset, up to limit chars. */
    public static char[] readChars(InputStream in, String charset, int limit) throws IOException {
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        Reader reader = new InputStreamReader(in, charset);
        StringBuilder builder = new StringBuilder();
        char[] chunk = new char[8192];
        while (limit < 0 || builder.length() < limit) {
            // Here limit counts decoded chars, not bytes.
            int want = limit < 0 ? chunk.length : Math.min(chunk.length, limit - builder.length());
            int count = reader.read(chunk, 0, want);
            if (count < 0) {
                break;
            }
            builder.append(chunk, 0, count);
        }
        char[] chars = new char[builder.length()];
        builder.getChars(0, chars.length, chars, 0);
        return chars;
    }
}
