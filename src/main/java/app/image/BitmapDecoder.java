package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.InputStream;

import app.cachesize.ThumbCache;
import app.compat.OptionsCompat;
import app.files.FileType;
import app.files.FileUtils;

/**
 * Decodes an image file of any kind the viewer shows into a bitmap sampled down for a quality
 * level: the platform formats (JPEG, PNG, GIF, BMP, HEIF) through BitmapFactory, WebP, TIFF, PSD
 * and SVG through their decoders, JPEG 2000 through a JPEG that Jp2Support writes. Every failure gives null.
 */
public class BitmapDecoder {

    /**
     * A thumbnail decode uses THUMB_MODE, a full one the configured quality; size, when over
     * 100, bounds both sides.
     */
    public static Bitmap decode(Context context, String path, boolean thumb, int size) {
        return decode(context, path, size, size, thumb ? Clock.THUMB_MODE : Clock.AUTO, 0);
    }

    public static Bitmap decode(Context context, String path, int maxWidth, int maxHeight, Clock quality, int page) {
        if (path == null || path.isEmpty()) return null;
        try {
            BaseDialog decoder = decoderFor(FileType.fromName(path));
            if (decoder != null) {
                if (!decoder.setSource(context, path)) return null;
                return decoder.decodeSampled(context, page, maxWidth, maxHeight, quality);
            }
            if (FileType.fromName(path) == FileType.JP2) {
                // a JPEG 2000 image is decoded into a JPEG in the file cache (as Jp2ImageLoader names its page) and that
                // is read; one at a time, so that a list cell and a page never write and read the same file at once
                synchronized (Jp2Support.class) {
                    String jpeg = ThumbCache.getThumbFilePath(context, path + ".jpg");
                    Jp2Support jp2 = new Jp2Support();
                    if (!jp2.load(context, path) || !jp2.save(context, jpeg, 0)) return null;
                    return decode(context, jpeg, maxWidth, maxHeight, quality, page);
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeFile(context, path, options);
            if (options.outWidth < 1 || options.outHeight < 1) return null;
            BitmapConfigs.Size size = new BitmapConfigs().getSampledSize(options.outWidth, options.outHeight, quality);
            // Bounds of 100 or less leave the size to the quality level alone.
            if (maxWidth > 100 && maxHeight > 100) {
                while (size.width > maxWidth || size.height > maxHeight) {
                    size.sampleSize *= 2;
                    size.width /= 2;
                    size.height /= 2;
                }
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = size.sampleSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                OptionsCompat.apply(options, BitmapConfigs.preferred());
            }
            return decodeFile(context, path, options);
        } catch (OutOfMemoryError | Exception e) {
            return null;
        }
    }

    /**
     * Whether the platform decoder (and so Glide) reads this file; TIFF, PSD, SVG, JPEG 2000 and
     * PDF pages need the app's own decoders.
     */
    public static boolean canDecode(Context context, String path, Clock quality, int page) {
        FileType type = FileType.fromName(path);
        return type == FileType.IMAGE || type == FileType.WEBP;
    }

    public static Bitmap decodeFile(Context context, String path, BitmapFactory.Options options) {
        try (InputStream in = FileUtils.openInputStream(context, path);
             BufferedInputStream buffered = new BufferedInputStream(in, 65536)) {
            return BitmapFactory.decodeStream(buffered, null, options);
        } catch (OutOfMemoryError | Exception e) {
            return null;
        }
    }

    private static BaseDialog decoderFor(FileType type) {
        switch (type) {
            case TIFF:
                return new Picker();
            case PSD:
                return new PsdThumbnailProvider();
            case SVG:
                return new SvgThumbnailProvider();
            case WEBP:
                return new WebpDecoder();
            default:
                return null;
        }
    }

    /** The file to decode; false when it cannot be decoded. */
    public boolean open(Context context, String path) {
        setSource(context, path);
        if (sourcePath.isEmpty()) return false;
        FileType type = FileType.fromName(sourcePath);
        return canDecode(context, sourcePath, Clock.AUTO, 0) || decoderFor(type) != null || type == FileType.JP2;
    }

    /** Page of the file open (at thumbnail quality with thumb). */
    public Bitmap decode(Context context, int page, boolean thumb) {
        return decode(context, sourcePath, 0, 0, thumb ? Clock.THUMB_MODE : Clock.AUTO, page);
    }

    /** A book's table image: size bounds both sides, thumb picks the thumbnail quality. */
    public static Bitmap decodeFile(Context context, String path, int size, boolean thumb, int page) {
        return decode(context, path, size, size, thumb ? Clock.THUMB_MODE : Clock.AUTO, page);
    }

    // ---- one file decoded into an image file (the viewer's page cache) ----

    private String sourcePath = "";

    public void setSource(Context context, String path) {
        sourcePath = path == null ? "" : path;
    }

    /** Decodes page of the source at the quality and writes it to outPath; false when either step fails. */
    public boolean decodeTo(Context context, String outPath, int page, Clock quality) {
        Bitmap bitmap = decode(context, sourcePath, 0, 0, quality, page);
        return bitmap != null && BitmapUtils.saveBitmap(context, outPath, bitmap, true);
    }

    /** A file's picture for a list cell (a thumbnail decode when thumb is set). */
    public static Bitmap loadCachedBitmap(Context context, String path, boolean thumb, int size) {
        return decode(context, path, thumb, size);
    }
}
