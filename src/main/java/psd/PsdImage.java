/*
 * Reads the header when constructed to learn the size, channel count, depth and colour mode.
 * getScaledBitmap then opens the file again and reads the header again. It skips the colour,
 * resource and layer sections and samples every step-th pixel of every step-th row in each used
 * channel. color merges the sampled planes pixel by pixel into ARGB, and the result is rescaled
 * when the sampling grid misses the target size. palette is filled only inside getScaledBitmap,
 * which is where color reads it.
 */
package psd;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Photoshop document (PSD, and PSB with 64-bit lengths) read for its merged composite image:
 * the header gives the size, the image data section is raw or PackBits in planar channels.
 * Bitmap, grayscale, duotone, indexed, RGB and CMYK modes at 1, 8 or 16 bits per channel.
 */
public class PsdImage {
    private final Context context;
    private final String path;
    /**
     * 1 or 2; 2 reads the layer section length as 64 bits and the PackBits row counts as 32 bits.
     */
    private int version;
    private int channels;
    private int width;
    private int height;
    private int depth;
    private int colorMode;
    /**
     * 768 bytes, set only for colour mode 2: three runs of 256 that color takes as the red, green
     * and blue bytes of an index.
     */
    private byte[] palette;

    public PsdImage(Context context, String path) throws IOException {
        this(context, path, false);
    }

    /**
     * Reads the header only, in both forms: the pixels are read by getScaledBitmap, so headerOnly
     * (a caller that asks just the size) and a full open cost the same here.
     */
    public PsdImage(Context context, String path, boolean headerOnly) throws IOException {
        this.context = context;
        this.path = path;
        // The stream closes once the header is read; the pixels come from a second open in
        // getScaledBitmap.
        try (DataInputStream in = open()) {
            readHeader(in);
        }
    }

    public static boolean isAvailable() {
        return true;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private DataInputStream open() throws IOException {
        InputStream raw;
        // Paths in content: or file: form go to the content resolver as URIs; any other string is
        // a plain file path.
        if (path.startsWith("content:") || path.startsWith("file:")) {
            raw = context.getContentResolver().openInputStream(Uri.parse(path));
            if (raw == null) throw new IOException("Cannot open " + path);
        } else {
            raw = new FileInputStream(path);
        }
        return new DataInputStream(new BufferedInputStream(raw, 65536));
    }

    private void readHeader(DataInputStream in) throws IOException {
        // The first four bytes must match the signature word.
        if (in.readInt() != 0x38425053) throw new IOException("Not a PSD file");
        version = in.readUnsignedShort();
        if (version != 1 && version != 2) throw new IOException("Unknown PSD version " + version);
        // Six bytes lie between the version and the channel count and are not read.
        skipFully(in, 6);
        channels = in.readUnsignedShort();
        height = in.readInt();
        width = in.readInt();
        depth = in.readUnsignedShort();
        colorMode = in.readUnsignedShort();
        // The sizes are read as signed ints, so a value with its top bit set is also rejected
        // here.
        if (channels < 1 || width < 1 || height < 1) throw new IOException("Bad PSD header");
        if (depth != 1 && depth != 8 && depth != 16) throw new IOException("Unsupported PSD depth " + depth);
    }

    private static void skipFully(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            // skip may return 0 before the end; reading one byte then tells a stall from the end
            // of the stream, which throws EOFException.
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) throw new EOFException();
                s = 1;
            }
            n -= s;
        }
    }

    /**
     * The composite scaled to the given width, height in proportion; null when the image holds
     * no composite data it can read.
     */
    public Bitmap getScaledBitmap(float targetWidth) throws IOException {
        // Width 2000 with target 300 gives 2000/300 = 6, so step 6, outW 333, and later a rescale
        // down to 300.
        int step = Math.max(1, (int) (width / Math.max(1f, targetWidth)));
        int outW = Math.max(1, width / step);
        int outH = Math.max(1, height / step);
        try (DataInputStream in = open()) {
            readHeader(in);
            // Masked to unsigned, so a length above 2^31 does not turn negative.
            long colorLength = in.readInt() & 0xffffffffL;
            if (colorMode == 2 && colorLength >= 768) {
                palette = new byte[768];
                in.readFully(palette);
                skipFully(in, colorLength - 768);
            } else {
                skipFully(in, colorLength);
            }
            skipFully(in, in.readInt() & 0xffffffffL);
            long layerLength = version == 2 ? in.readLong() : (in.readInt() & 0xffffffffL);
            skipFully(in, layerLength);

            // 0 is raw and 1 is PackBits; any other method gives null.
            int compression = in.readUnsignedShort();
            if (compression != 0 && compression != 1) return null;
            // Bits are rounded up to bytes: width 10 takes 2 bytes at depth 1 and 20 at depth 16.
            int rowBytes = (width * depth + 7) / 8;
            int usedChannels = Math.min(channels, colorMode == 4 ? 5 : 4);
            int[][] rowLengths = null;
            if (compression == 1) {
                // All the row byte counts come first, every channel's rows in turn, before any
                // pixel data.
                rowLengths = new int[channels][height];
                for (int c = 0; c < channels; c++) {
                    for (int y = 0; y < height; y++) {
                        rowLengths[c][y] = version == 2 ? in.readInt() : in.readUnsignedShort();
                    }
                }
            }
            byte[][] samples = new byte[usedChannels][outW * outH];
            byte[] row = new byte[rowBytes];
            byte[] packed = new byte[0];
            for (int c = 0; c < usedChannels; c++) {
                for (int y = 0; y < height; y++) {
                    if (compression == 0) {
                        in.readFully(row);
                    } else {
                        int n = rowLengths[c][y];
                        if (packed.length < n) packed = new byte[n];
                        in.readFully(packed, 0, n);
                        unpackBits(packed, n, row);
                    }
                    // Every row is read or unpacked so the stream stays in step, but only rows at
                    // multiples of step below outH are sampled.
                    if (y % step != 0 || y / step >= outH) continue;
                    int oy = y / step;
                    for (int ox = 0; ox < outW; ox++) {
                        samples[c][oy * outW + ox] = (byte) sample(row, ox * step);
                    }
                }
            }
            int[] pixels = new int[outW * outH];
            for (int i = 0; i < pixels.length; i++) pixels[i] = color(samples, i, usedChannels);
            Bitmap bitmap = Bitmap.createBitmap(pixels, outW, outH, Bitmap.Config.ARGB_8888);
            // Height 1500, width 2000, target 300 gives 225.
            int scaledH = Math.max(1, Math.round(height * targetWidth / width));
            if (outW == (int) targetWidth && outH == scaledH) return bitmap;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) targetWidth), scaledH, true);
            // createScaledBitmap can hand back its input, so the source is recycled only when a
            // new bitmap came back.
            if (scaled != bitmap) bitmap.recycle();
            return scaled;
        }
    }

    /**
     * Gives the 8-bit value at column x; for a 16-bit sample, only its first byte is kept.
     */
    private int sample(byte[] row, int x) {
        switch (depth) {
            case 1:
                // Bitmap mode stores 1 for black.
                return ((row[x / 8] >> (7 - x % 8)) & 1) != 0 ? 0 : 255;
            case 16:
                return row[x * 2] & 0xff;
            default:
                return row[x] & 0xff;
        }
    }

    /**
     * Merges pixel i of the n sampled planes into ARGB; a mode short of its planes drops through
     * to gray from the first plane.
     */
    private int color(byte[][] s, int i, int n) {
        int a = 255;
        switch (colorMode) {
            case 3: {
                if (n < 3) break;
                if (n > 3) a = s[3][i] & 0xff;
                return (a << 24) | ((s[0][i] & 0xff) << 16) | ((s[1][i] & 0xff) << 8) | (s[2][i] & 0xff);
            }
            case 4: {
                if (n < 4) break;
                // Stored inverted: 255 is no ink.
                int k = s[3][i] & 0xff;
                // Each plane is scaled by k: plane 200 with k 128 gives 200*128/255 = 100, and k 0
                // gives black.
                int r = (s[0][i] & 0xff) * k / 255, g = (s[1][i] & 0xff) * k / 255, b = (s[2][i] & 0xff) * k / 255;
                if (n > 4) a = s[4][i] & 0xff;
                return (a << 24) | (r << 16) | (g << 8) | b;
            }
            case 2: {
                if (palette == null) break;
                int p = s[0][i] & 0xff;
                return 0xff000000 | ((palette[p] & 0xff) << 16) | ((palette[256 + p] & 0xff) << 8) | (palette[512 + p] & 0xff);
            }
            default:
                break;
        }
        int v = s[0][i] & 0xff;
        // Modes 1 and 8 take a second plane, when there is one, as alpha.
        if ((colorMode == 1 || colorMode == 8) && n > 1) a = s[1][i] & 0xff;
        return (a << 24) | (v << 16) | (v << 8) | v;
    }

    /**
     * A header n of 0..127 copies n+1 literal bytes, and -1..-127 repeats the next byte 1-n times
     * (-3 gives 4). -128 is passed over. Both loops stop at length or at dst's end.
     */
    private static void unpackBits(byte[] src, int length, byte[] dst) {
        int p = 0, o = 0;
        while (p < length && o < dst.length) {
            int n = src[p++];
            if (n >= 0) {
                for (int i = 0; i <= n && p < length && o < dst.length; i++) dst[o++] = src[p++];
            } else if (n != -128) {
                byte v = p < length ? src[p++] : 0;
                for (int i = 0; i < 1 - n && o < dst.length; i++) dst[o++] = v;
            }
        }
    }
}
