package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.InputStream;

import app.files.FileUtils;
import colorspace.ColorSpace;
import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * JPEG 2000 images (a JP2 file or a bare codestream), one page each, decoded through jj2000's
 * decoder stages (the chain its Decoder builds, without its display) into an ARGB bitmap.
 */
public class Jp2Support {

    /** The decoder options the stages read, at the values jj2000's Decoder gives them by default. */
    private static final String[][] OPTIONS = {
            {"rate", "-1"}, {"nbytes", "-1"}, {"parsing", "on"}, {"ncb_quit", "-1"}, {"l_quit", "-1"},
            {"m_quit", "-1"}, {"poc_quit", "off"}, {"one_tp", "off"}, {"comp_transf", "on"}, {"debug", "off"},
            {"nocolorspace", "off"}, {"colorspace_debug", "off"}, {"Cer", "on"}, {"Cverber", "off"}};

    private String path = "";
    private int pageCount = 0;

    public static boolean isAvailable() {
        return true;
    }

    /** The image's size from its main header, or null when it is no JPEG 2000 image (jj2000 throws Error for a malformed file). */
    public static Point getImageSize(Context context, String path) {
        try (InputStream in = FileUtils.openInputStream(context, path)) {
            HeaderDecoder header = new Stream(in).header;
            return new Point(header.getImgWidth(), header.getImgHeight());
        } catch (Exception | Error e) {
            return null;
        }
    }

    /** Opens the file (its headers read); false, with the state emptied, when it is no JPEG 2000 image. */
    public boolean load(Context context, String path) {
        this.path = "";
        this.pageCount = 0;
        if (getImageSize(context, path) == null) return false;
        this.path = path;
        this.pageCount = 1;
        return true;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** Whether path is the file loaded last. */
    public boolean matches(String path) {
        return !this.path.isEmpty() && this.path.equals(path);
    }

    /** Decodes the loaded image and writes it to filename as a JPEG, its time set to cacheTime (0: now). */
    public boolean save(Context context, String filename, long cacheTime) {
        if (path.isEmpty()) return false;
        try (InputStream in = FileUtils.openInputStream(context, path)) {
            Bitmap bitmap = new Stream(in).decode();
            boolean saved = BitmapUtils.saveBitmap(context, filename, bitmap, true);
            bitmap.recycle();
            return saved && FileUtils.touchFileAt(context, filename, cacheTime);
        } catch (Exception | Error e) {
            return false;
        }
    }

    /** A codestream with its main header read, ready for the decoding stages. */
    private static final class Stream {
        final ISRandomAccessIO in;
        final FileFormatReader format;
        final ParameterList options = new ParameterList(new ParameterList());
        final HeaderInfo info = new HeaderInfo();
        final HeaderDecoder header;

        Stream(InputStream stream) throws Exception {
            for (String[] option : OPTIONS) options.getDefaultParameterList().put(option[0], option[1]);
            in = new ISRandomAccessIO(stream);
            format = new FileFormatReader(in);
            format.readFileFormat();
            if (format.JP2FFUsed) in.seek(format.getFirstCodeStreamPos());
            header = new HeaderDecoder(in, options, info);
        }

        /** Entropy decoding, ROI de-scaling, dequantizing, the inverse wavelet and component transforms, the JP2 colour space. */
        Bitmap decode() throws Exception {
            int comps = header.getNumComps();
            DecoderSpecs specs = header.getDecoderSpecs();
            int[] depth = new int[comps];
            for (int c = 0; c < comps; c++) depth[c] = header.getOriginalBitDepth(c);
            BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, header, options, specs, false, info);
            Dequantizer dequantizer = header.createDequantizer(header.createROIDeScaler(
                    header.createEntropyDecoder(reader, options), options, specs), depth, specs);
            InverseWT wavelet = InverseWT.createInstance(dequantizer, specs);
            wavelet.setImgResLevel(reader.getImgRes());
            BlkImgDataSrc image = new InvCompTransf(new ImgDataConverter(wavelet, 0), specs, depth, options);
            if (format.JP2FFUsed) {
                ColorSpace space = new ColorSpace(in, header, options);
                image = header.createColorSpaceMapper(header.createPalettizedColorSpaceMapper(
                        header.createResampler(header.createChannelDefinitionMapper(image, space), space), space), space);
            }
            return toBitmap(image);
        }

        /** The samples, tile by tile, as ARGB pixels: grey from one component, RGB from three, alpha from a fourth. */
        private static Bitmap toBitmap(BlkImgDataSrc image) {
            int width = image.getImgWidth(), height = image.getImgHeight();
            int comps = Math.min(image.getNumComps(), 4);
            int[] pixels = new int[width * height];
            int[][] planes = new int[4][];
            Coord tiles = image.getNumTiles(null);
            for (int ty = 0; ty < tiles.y; ty++) {
                for (int tx = 0; tx < tiles.x; tx++) {
                    image.setTile(tx, ty);
                    int tile = image.getTileIdx();
                    int w = image.getTileCompWidth(tile, 0), h = image.getTileCompHeight(tile, 0);
                    int x0 = image.getCompULX(0) - (int) Math.ceil(image.getImgULX() / (double) image.getCompSubsX(0));
                    int y0 = image.getCompULY(0) - (int) Math.ceil(image.getImgULY() / (double) image.getCompSubsY(0));
                    for (int c = 0; c < comps; c++) planes[c] = samples(image, c, w, h);
                    for (int i = 0; i < w * h; i++) {
                        int r = planes[0][i], g = comps >= 3 ? planes[1][i] : r, b = comps >= 3 ? planes[2][i] : r;
                        int a = comps == 4 ? planes[3][i] : 0xFF;
                        int x = x0 + i % w, y = y0 + i / w;
                        if (x < width && y < height) pixels[y * width + x] = a << 24 | r << 16 | g << 8 | b;
                    }
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }

        /** One component of the current tile, level-shifted, clipped and brought to 8 bits. */
        private static int[] samples(BlkImgDataSrc image, int c, int w, int h) {
            DataBlkInt block = new DataBlkInt(0, 0, w, h);
            block = (DataBlkInt) image.getInternCompData(block, c);
            int bits = image.getNomRangeBits(c), fraction = image.getFixedPoint(c);
            int shift = 1 << (bits - 1), max = (1 << bits) - 1;
            int[] out = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int v = (block.data[block.offset + y * block.scanw + x] >> fraction) + shift;
                    v = v < 0 ? 0 : Math.min(v, max);
                    out[y * w + x] = bits > 8 ? v >> (bits - 8) : v * 255 / max;
                }
            }
            return out;
        }
    }
}
