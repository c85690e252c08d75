/*
 * Decodes WebP files through Glide's WebpBitmapFactory and treats each one as a single page.
 * setSource accepts only paths that FileType.detect reports as WebP, and decodeSampled checks the
 * type again before it reads anything. A decode makes two passes: a bounds pass reads the
 * dimensions, BitmapConfigs picks a sample size for the current mode, and the pixel pass then uses
 * that sample, halved further to fit the caller's bounds.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.bumptech.glide.integration.webp.WebpBitmapFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;

import app.compat.OptionsCompat;
import app.files.FileType;
import app.files.FileUtils;

/**
 * Single-image decoder; pageCount is kept at 1 by the constructor and reset().
 */
public class WebpDecoder extends BaseDialog {
    public WebpDecoder() {
        this.pageCount = 1;
    }

    public static Bitmap decodeStream(Context context, InputStream inputStream, BitmapFactory.Options options) {
        return WebpBitmapFactory.decodeStream(inputStream, null, options);
    }

    /**
     * Opens the file through FileUtils with a 163840-byte buffer; both streams close after the
     * decode, and any error gives null.
     */
    public static Bitmap decodeFile(Context context, String str, BitmapFactory.Options options) {
        try (InputStream inputStream = FileUtils.openInputStream(context, str);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 163840)) {
            return WebpDecoder.decodeStream(context, bufferedInputStream, options);
        } catch (Exception unused) {
            return null;
        }
    }

    @Override
    public boolean setSource(Context context, String str) {
        // The type check runs before the null and empty check, so the extension or content test
        // decides first.
        if (FileType.detect(str) != FileType.WEBP) {
            reset();
            return false;
        } else if (str == null || str.isEmpty()) {
            reset();
            return false;
        } else if (super.setSource(context, str)) {
            return true;
        } else {
            // When the base class rejects the path, the path is still accepted as one page without
            // any read, so a bad file is only found when decodeSampled returns null.
            reset();
            try {
                this.path = str;
                this.pageCount = 1;
                return true;
            } catch (Exception unused) {
                reset();
                return false;
            }
        }
    }

    @Override
    public Bitmap decodeSampled(Context context, int page, int maxWidth, int maxHeight, Clock decodeMode) {
        if (FileType.detect(this.path) != FileType.WEBP) {
            return null;
        }
        // The page argument is not read, because the file always has a single image.
        applyMode(decodeMode);
        Clock currentDecodeMode = getMode();
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            // The preferred bitmap config is applied only on API 26 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                OptionsCompat.apply(options, BitmapConfigs.preferred());
            }
            decodeFile(context, this.path, options);
            int width = options.outWidth;
            int height = options.outHeight;
            // Zero or negative bounds mean the header could not be read, and null is returned
            // without a pixel decode.
            if (width >= 1 && height >= 1) {
                options.inJustDecodeBounds = false;
                BitmapConfigs.Size sampledSize = getBitmapConfigs().getSampledSize(width, height, currentDecodeMode);
                if (sampledSize != null) {
                    options.inSampleSize = sampledSize.sampleSize;
                    options.outWidth = sampledSize.width;
                    options.outHeight = sampledSize.height;
                }
                // As in the TIFF path, the caller's bounds apply only when both exceed 100;
                // halving starts from the BitmapConfigs result, or from the full size with sample
                // 1 when that result is null.
                if (maxWidth > 100 && maxHeight > 100) {
                    while (options.outWidth > maxWidth || options.outHeight > maxHeight) {
                        options.inSampleSize *= 2;
                        options.outWidth /= 2;
                        options.outHeight /= 2;
                    }
                }
                if (options.inSampleSize < 1) {
                    options.inSampleSize = 1;
                }
                bitmap = decodeFile(context, this.path, options);
            }
        } catch (Exception unused) {
        }
        // Any exception during either pass is swallowed and leaves bitmap null.
        return bitmap;
    }

    @Override
    public void reset() {
        super.reset();
        this.pageCount = 1;
    }
}
