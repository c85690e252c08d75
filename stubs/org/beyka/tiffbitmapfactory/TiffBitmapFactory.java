// Stand-in for the TIFF decoder library's TiffBitmapFactory (a native library that Maven Central
// does not serve). Own code: a baseline TIFF reader in Java with the members the app calls.
// Reads strips or tiles, uncompressed, LZW (with horizontal predictor), PackBits or Deflate;
// bilevel, grey, palette, RGB(A) and CMYK at 1, 4, 8 or 16 bits per sample.
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.beyka.tiffbitmapfactory.exceptions.CantOpenFileException;
import org.beyka.tiffbitmapfactory.exceptions.DecodeTiffException;
import org.beyka.tiffbitmapfactory.exceptions.NotEnoughtMemoryException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

public class TiffBitmapFactory {

    public static class Options {
        public boolean inJustDecodeBounds;
        public int inDirectoryNumber;
        public int inSampleSize = 1;
        public long inAvailableMemory = 8000L * 8000L * 4L;
        public int outWidth;
        public int outHeight;
        public int outDirectoryCount;
    }

    public static Bitmap decodeFileDescriptor(int fd, Options options) {
        byte[] data;
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
             InputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            data = readAll(in);
        } catch (Exception e) {
            throw new CantOpenFileException("Can't open file descriptor " + fd);
        }
        return decode(data, options);
    }

    public static Bitmap decodePath(String path, Options options) {
        byte[] data;
        try (InputStream in = new FileInputStream(path)) {
            data = readAll(in);
        } catch (Exception e) {
            throw new CantOpenFileException("Can't open file " + path);
        }
        return decode(data, options);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- reading ----

    private static final class Reader {
        final byte[] d;
        final boolean le;

        Reader(byte[] d) {
            this.d = d;
            if (d.length < 8) throw new DecodeTiffException("Not a TIFF file");
            if (d[0] == 'I' && d[1] == 'I') le = true;
            else if (d[0] == 'M' && d[1] == 'M') le = false;
            else throw new DecodeTiffException("Not a TIFF file");
            if (u16(2) != 42) throw new DecodeTiffException("Not a TIFF file");
        }

        int u8(long p) {
            if (p < 0 || p >= d.length) throw new DecodeTiffException("Truncated TIFF file");
            return d[(int) p] & 0xff;
        }

        int u16(long p) {
            return le ? u8(p) | (u8(p + 1) << 8) : (u8(p) << 8) | u8(p + 1);
        }

        long u32(long p) {
            return le ? (u16(p) | ((long) u16(p + 2) << 16)) : (((long) u16(p) << 16) | u16(p + 2));
        }
    }

    private static final class Ifd {
        long[] width, height, bits, compression, photometric, stripOffsets, samples, rowsPerStrip,
                stripByteCounts, planar, predictor, colorMap, tileWidth, tileLength, tileOffsets,
                tileByteCounts, extraSamples;

        long get(long[] v, long def) {
            return v == null || v.length == 0 ? def : v[0];
        }
    }

    private static List<Long> directoryOffsets(Reader r) {
        List<Long> list = new ArrayList<>();
        long off = r.u32(4);
        while (off != 0 && off < r.d.length && list.size() < 10000 && !list.contains(off)) {
            list.add(off);
            int n = r.u16(off);
            off = r.u32(off + 2 + 12L * n);
        }
        return list;
    }

    private static long[] values(Reader r, long entry) {
        int type = r.u16(entry + 2);
        long count = r.u32(entry + 4);
        int size;
        switch (type) {
            case 1: case 2: case 6: case 7: size = 1; break;
            case 3: case 8: size = 2; break;
            case 4: case 9: size = 4; break;
            default: return null;
        }
        if (count < 0 || count > r.d.length) throw new DecodeTiffException("Bad TIFF tag");
        long pos = size * count <= 4 ? entry + 8 : r.u32(entry + 8);
        long[] v = new long[(int) count];
        for (int i = 0; i < count; i++) {
            long p = pos + (long) i * size;
            v[i] = size == 1 ? r.u8(p) : size == 2 ? r.u16(p) : r.u32(p);
        }
        return v;
    }

    private static Ifd readIfd(Reader r, long off) {
        Ifd f = new Ifd();
        int n = r.u16(off);
        for (int i = 0; i < n; i++) {
            long e = off + 2 + 12L * i;
            int tag = r.u16(e);
            switch (tag) {
                case 256: f.width = values(r, e); break;
                case 257: f.height = values(r, e); break;
                case 258: f.bits = values(r, e); break;
                case 259: f.compression = values(r, e); break;
                case 262: f.photometric = values(r, e); break;
                case 273: f.stripOffsets = values(r, e); break;
                case 277: f.samples = values(r, e); break;
                case 278: f.rowsPerStrip = values(r, e); break;
                case 279: f.stripByteCounts = values(r, e); break;
                case 284: f.planar = values(r, e); break;
                case 317: f.predictor = values(r, e); break;
                case 320: f.colorMap = values(r, e); break;
                case 322: f.tileWidth = values(r, e); break;
                case 323: f.tileLength = values(r, e); break;
                case 324: f.tileOffsets = values(r, e); break;
                case 325: f.tileByteCounts = values(r, e); break;
                case 338: f.extraSamples = values(r, e); break;
                default: break;
            }
        }
        return f;
    }

    private static Bitmap decode(byte[] data, Options options) {
        Reader r = new Reader(data);
        List<Long> dirs = directoryOffsets(r);
        options.outDirectoryCount = dirs.size();
        if (dirs.isEmpty()) throw new DecodeTiffException("TIFF file has no directory");
        int index = Math.max(options.inDirectoryNumber, 0);
        if (index >= dirs.size()) throw new DecodeTiffException("No directory " + index);
        Ifd f = readIfd(r, dirs.get(index));
        int width = (int) f.get(f.width, 0);
        int height = (int) f.get(f.height, 0);
        if (width <= 0 || height <= 0) throw new DecodeTiffException("TIFF image has no size");
        options.outWidth = width;
        options.outHeight = height;
        if (options.inJustDecodeBounds) return null;

        int sample = Math.max(1, options.inSampleSize);
        int outW = Math.max(1, width / sample);
        int outH = Math.max(1, height / sample);
        long need = (long) outW * outH * 4L + (long) width * height * 4L;
        if (options.inAvailableMemory > 0 && need > options.inAvailableMemory) {
            throw new NotEnoughtMemoryException("Not enough memory for " + width + "x" + height);
        }
        int[] full = decodePixels(r, f, width, height);
        int[] out = new int[outW * outH];
        for (int y = 0; y < outH; y++) {
            int sy = Math.min(height - 1, y * sample);
            for (int x = 0; x < outW; x++) {
                out[y * outW + x] = full[sy * width + Math.min(width - 1, x * sample)];
            }
        }
        options.outWidth = outW;
        options.outHeight = outH;
        return Bitmap.createBitmap(out, outW, outH, Bitmap.Config.ARGB_8888);
    }

    private static int[] decodePixels(Reader r, Ifd f, int width, int height) {
        int spp = (int) f.get(f.samples, 1);
        int bps = (int) f.get(f.bits, 1);
        int compression = (int) f.get(f.compression, 1);
        int photometric = (int) f.get(f.photometric, spp >= 3 ? 2 : 1);
        int predictor = (int) f.get(f.predictor, 1);
        // Images whose samples are stored in separate planes throw here, whereas the libtiff-based
        // library reads them.
        if (f.get(f.planar, 1) != 1 && spp > 1) throw new DecodeTiffException("Planar TIFF is not supported");
        if (bps != 1 && bps != 4 && bps != 8 && bps != 16) throw new DecodeTiffException("Unsupported bits per sample " + bps);

        boolean tiled = f.tileOffsets != null;
        int blockW = tiled ? (int) f.get(f.tileWidth, width) : width;
        int blockH = tiled ? (int) f.get(f.tileLength, height) : (int) Math.min(f.get(f.rowsPerStrip, height), height);
        long[] offsets = tiled ? f.tileOffsets : f.stripOffsets;
        long[] counts = tiled ? f.tileByteCounts : f.stripByteCounts;
        if (offsets == null || blockW <= 0 || blockH <= 0) throw new DecodeTiffException("TIFF image has no data");
        int across = (width + blockW - 1) / blockW;
        int rowBytes = (blockW * spp * bps + 7) / 8;
        int[] pixels = new int[width * height];
        int[] comps = new int[spp];
        for (int b = 0; b < offsets.length; b++) {
            int bx = (b % across) * blockW;
            int by = (b / across) * blockH;
            if (by >= height) break;
            int len = counts != null && b < counts.length ? (int) counts[b] : r.d.length - (int) offsets[b];
            int start = (int) offsets[b];
            if (start < 0 || start >= r.d.length) throw new DecodeTiffException("Truncated TIFF file");
            len = Math.min(len, r.d.length - start);
            byte[] raw = new byte[rowBytes * blockH];
            uncompress(compression, r.d, start, len, raw);
            if (predictor == 2 && bps == 8) {
                for (int y = 0; y < blockH; y++) {
                    for (int i = spp; i < blockW * spp; i++) {
                        int p = y * rowBytes + i;
                        raw[p] = (byte) (raw[p] + raw[p - spp]);
                    }
                }
            }
            for (int y = 0; y < blockH && by + y < height; y++) {
                for (int x = 0; x < blockW && bx + x < width; x++) {
                    for (int s = 0; s < spp; s++) {
                        comps[s] = sampleAt(raw, y * rowBytes, (x * spp + s), bps, r.le);
                    }
                    pixels[(by + y) * width + bx + x] = toColor(photometric, comps, spp, bps, f);
                }
            }
        }
        return pixels;
    }

    private static int sampleAt(byte[] raw, int rowStart, int index, int bps, boolean le) {
        switch (bps) {
            case 1: {
                int v = (raw[rowStart + index / 8] >> (7 - index % 8)) & 1;
                return v * 255;
            }
            case 4: {
                int v = (raw[rowStart + index / 2] >> (index % 2 == 0 ? 4 : 0)) & 0xf;
                return v * 17;
            }
            case 16: {
                int p = rowStart + index * 2;
                return (le ? raw[p + 1] : raw[p]) & 0xff;
            }
            default:
                return raw[rowStart + index] & 0xff;
        }
    }

    private static int toColor(int photometric, int[] c, int spp, int bps, Ifd f) {
        int a = 255;
        switch (photometric) {
            case 0:
                return argb(255, 255 - c[0], 255 - c[0], 255 - c[0]);
            case 1:
                if (spp > 1 && f.extraSamples != null) a = c[1];
                return argb(a, c[0], c[0], c[0]);
            case 3: {
                long[] map = f.colorMap;
                int index = bps == 1 ? c[0] / 255 : bps == 4 ? c[0] / 17 : c[0];
                int n = map == null ? 0 : map.length / 3;
                if (index >= n) return argb(255, c[0], c[0], c[0]);
                return argb(255, (int) (map[index] >> 8), (int) (map[n + index] >> 8), (int) (map[2 * n + index] >> 8));
            }
            case 5: {
                int k = spp > 3 ? c[3] : 0;
                return argb(255, (255 - c[0]) * (255 - k) / 255, (255 - c[1]) * (255 - k) / 255, (255 - c[2]) * (255 - k) / 255);
            }
            default:
                if (spp < 3) return argb(255, c[0], c[0], c[0]);
                if (spp > 3 && f.extraSamples != null) a = c[3];
                return argb(a, c[0], c[1], c[2]);
        }
    }

    private static int argb(int a, int r, int g, int b) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static void uncompress(int compression, byte[] d, int start, int len, byte[] out) {
        switch (compression) {
            case 1:
                System.arraycopy(d, start, out, 0, Math.min(len, out.length));
                return;
            case 32773: {
                int p = start, end = start + len, o = 0;
                while (p < end && o < out.length) {
                    int n = d[p++];
                    if (n >= 0) {
                        for (int i = 0; i <= n && p < end && o < out.length; i++) out[o++] = d[p++];
                    } else if (n != -128) {
                        byte v = p < end ? d[p++] : 0;
                        for (int i = 0; i < 1 - n && o < out.length; i++) out[o++] = v;
                    }
                }
                return;
            }
            case 5:
                lzw(d, start, len, out);
                return;
            case 8:
            case 32946: {
                Inflater inflater = new Inflater();
                try {
                    inflater.setInput(d, start, len);
                    int o = 0;
                    while (o < out.length && !inflater.finished()) {
                        int n = inflater.inflate(out, o, out.length - o);
                        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                        o += n;
                    }
                } catch (java.util.zip.DataFormatException e) {
                    throw new DecodeTiffException("Bad Deflate data");
                } finally {
                    inflater.end();
                }
                return;
            }
            default:
                // Compressions other than none, LZW, PackBits and Deflate throw here, such as
                // CCITT fax, which the libtiff-based library decodes.
                throw new DecodeTiffException("Unsupported TIFF compression " + compression);
        }
    }

    private static void lzw(byte[] d, int start, int len, byte[] out) {
        byte[][] table = new byte[4096][];
        for (int i = 0; i < 256; i++) table[i] = new byte[]{(byte) i};
        int next = 258, codeLen = 9, o = 0;
        long bitPos = (long) start * 8;
        long bitEnd = (long) (start + len) * 8;
        byte[] prev = null;
        while (bitPos + codeLen <= bitEnd && o < out.length) {
            int code = 0;
            for (int i = 0; i < codeLen; i++, bitPos++) {
                code = (code << 1) | ((d[(int) (bitPos >> 3)] >> (7 - (bitPos & 7))) & 1);
            }
            if (code == 257) break;
            if (code == 256) {
                next = 258;
                codeLen = 9;
                prev = null;
                continue;
            }
            byte[] entry;
            if (code < next && table[code] != null) {
                entry = table[code];
                if (prev != null && next < 4096) table[next++] = concat(prev, entry[0]);
            } else if (prev != null) {
                entry = concat(prev, prev[0]);
                if (next < 4096) table[next++] = entry;
            } else {
                throw new DecodeTiffException("Bad LZW data");
            }
            for (int i = 0; i < entry.length && o < out.length; i++) out[o++] = entry[i];
            prev = entry;
            if (next + 1 >= (1 << codeLen) && codeLen < 12) codeLen++;
        }
    }

    private static byte[] concat(byte[] a, byte b) {
        byte[] r = new byte[a.length + 1];
        System.arraycopy(a, 0, r, 0, a.length);
        r[a.length] = b;
        return r;
    }
}
