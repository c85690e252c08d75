/*
 * Reads TIFF images through TiffBitmapFactory: opening a path runs a bounds-only decode that
 * records the path and the directory count as the page count, and later page decodes reuse that
 * path. decodeSampled first reads one directory's dimensions, then halves them in several stages
 * to choose a power-of-two sample size, then retries the pixel decode with larger samples. Every
 * read goes through decodeFile, which opens media-rw paths through a file descriptor and other
 * paths directly. The shared tiffOptions keeps bounds-only mode and the memory limit between
 * reset() and the next open.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.ParcelFileDescriptor;

import java.io.File;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.beyka.tiffbitmapfactory.exceptions.CantOpenFileException;
import org.beyka.tiffbitmapfactory.exceptions.DecodeTiffException;
import org.beyka.tiffbitmapfactory.exceptions.NotEnoughtMemoryException;

import app.cachesize.ThumbCache;
import app.config.StorageHelper;
import app.files.FileType;
import app.files.FileUtils;
import app.files.StorageEntry;

public class Picker extends BaseDialog {
    /**
     * Options used when opening a source. They stay bounds-only, so opening reads sizes and the
     * directory count but no pixels; reset() puts them back into that state.
     */
    private final TiffBitmapFactory.Options tiffOptions = new TiffBitmapFactory.Options();

    public Picker() {
        this.fileType = FileType.TIFF;
        this.tiffOptions.inJustDecodeBounds = true;
        // The memory limit is copied once, when the object is built, so later changes to
        // availableMemory do not reach these options.
        this.tiffOptions.inAvailableMemory = this.availableMemory;
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Static check of the first directory's size, independent of any opened source; a missing
     * path, a file with no directories, or any error or OutOfMemoryError gives null rather than an
     * exception.
     */
    public static Point getImageSize(Context context, String str) {
        try {
            // Media-rw paths are not tested with File.exists, because decodeFile opens them
            // through a descriptor instead.
            if (!StorageHelper.isMediaRwPath(str) && !new File(str).exists()) {
                return null;
            }
            TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inDirectoryNumber = 0;
            decodeFile(context, str, options);
            if (options.outDirectoryCount > 0) {
                return new Point(options.outWidth, options.outHeight);
            }
            return null;
        } catch (OutOfMemoryError | Exception unused) {
            return null;
        }
    }

    /**
     * path and pageCount are assigned after the decode even when no directory is found, so a
     * failed probe can leave pageCount at 0 with path set; only a count above zero returns true.
     */
    private boolean probeBounds(Context context, TiffBitmapFactory.Options options, String str, int directoryNumber) {
        try {
            if (!new StorageEntry(context, str).exists()) {
                return false;
            }
            options.inJustDecodeBounds = true;
            options.inDirectoryNumber = directoryNumber;
            options.inAvailableMemory = this.availableMemory;
            decodeFile(context, str, options);
            this.path = str;
            this.pageCount = options.outDirectoryCount;
            return this.pageCount > 0;
        } catch (OutOfMemoryError | Exception unused) {
            return false;
        }
    }

    /**
     * Any exception, including one from opening the descriptor, becomes null, so callers see no
     * difference between a missing file and a failed decode.
     */
    private static Bitmap decodeFile(Context context, String str, TiffBitmapFactory.Options options) {
        try {
            if (StorageHelper.isMediaRwPath(str)) {
                ParcelFileDescriptor openReadFileDescriptor = FileUtils.openReadFileDescriptor(context, str);
                // detachFd hands the raw descriptor to the decoder, and the ParcelFileDescriptor
                // no longer owns it.
                return TiffBitmapFactory.decodeFileDescriptor(openReadFileDescriptor.detachFd(), options);
            } else {
                return TiffBitmapFactory.decodePath(str, options);
            }
        } catch (Exception unused) {
            return null;
        }
    }

    @Override
    public boolean setSource(Context context, String str) {
        return openWithOptions(context, this.tiffOptions, str);
    }

    /**
     * Null or empty paths reset and fail at once; when super.setSource accepts the path its state
     * is kept, and otherwise the TIFF probe runs on freshly reset state.
     */
    public boolean openWithOptions(Context context, TiffBitmapFactory.Options options, String str) {
        if (str == null || str.isEmpty()) {
            reset();
            return false;
        } else if (super.setSource(context, str)) {
            return true;
        } else {
            reset();
            try {
                return probeBounds(context, options, str, -1);
            } catch (CantOpenFileException unused) {
                reset();
                return false;
            } catch (DecodeTiffException unused) {
                reset();
                return false;
            } catch (NotEnoughtMemoryException unused) {
                reset();
                return false;
            } catch (Exception unused) {
                reset();
                return false;
            }
        }
    }

    @Override
    public Bitmap decodeSampled(Context context, int page, int maxWidth, int maxHeight, Clock decodeMode) {
        // A page index must lie in [0, pageCount), so decoding before a successful open always
        // returns null.
        if (!isSupported() || getPageCount() <= 0 || page < 0 || page >= getPageCount()) {
            return null;
        }
        try {
            TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inDirectoryNumber = page;
            options.inAvailableMemory = this.tiffOptions.inAvailableMemory;
            applyMode(decodeMode);
            Clock currentDecodeMode = getMode();
            // Heap size in megabytes chooses the cap below: at 60 or less, non-thumbnail decodes
            // are halved until both sides are at most 4000.
            int sizeLevel = getBitmapConfigs().getHeapMegabytes();
            decodeFile(context, this.path, options);
            int width = options.outWidth;
            int height = options.outHeight;
            if (width <= 0 || height <= 0) {
                return null;
            }
            // Each halving doubles the sample size. For example, a 5000x3000 page in THUMB_MODE
            // becomes 2500x1500, then 1250x750, then 625x375 with sample 8; with maxWidth and
            // maxHeight of 500 it halves once more to 312x187 with sample 16.
            int sampleSize = 1;
            if (currentDecodeMode == Clock.THUMB_MODE) {
                while (width > 1024 || height > 1024) {
                    sampleSize *= 2;
                    width /= 2;
                    height /= 2;
                }
            } else if (sizeLevel <= 60) {
                while (width > 4000 || height > 4000) {
                    sampleSize *= 2;
                    width /= 2;
                    height /= 2;
                }
            }
            // Bounds of 100 or less on either side are ignored, and the earlier caps alone decide
            // the size.
            if (maxWidth > 100 && maxHeight > 100) {
                while (width > maxWidth || height > maxHeight) {
                    sampleSize *= 2;
                    width /= 2;
                    height /= 2;
                }
            }
            // The two identical checks allow at most two more halvings, so a side can still exceed
            // 8192 afterwards.
            if (width > 8192 || height > 8192) {
                sampleSize *= 2;
                width /= 2;
                height /= 2;
            }
            if (width > 8192 || height > 8192) {
                sampleSize *= 2;
                width /= 2;
                height /= 2;
            }
            // From here the options ask for pixels, and the chosen sample and target size are
            // copied into retryOptions on each attempt.
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.outWidth = width;
            options.outHeight = height;
            // The cache key joins the source path and the page index, such as "<path>_2.jpg".
            String thumbFilePath = ThumbCache.getThumbFilePath(context, this.path + "_" + page + ".jpg");
            TiffBitmapFactory.Options retryOptions = new TiffBitmapFactory.Options();
            Bitmap bitmap = null;
            boolean decoded = false;
            // Every attempt, successful or not, doubles the sample size for the next one.
            for (int attempt = 0; attempt < 4; attempt++) {
                try {
                    retryOptions.inJustDecodeBounds = false;
                    retryOptions.inDirectoryNumber = options.inDirectoryNumber;
                    retryOptions.inSampleSize = options.inSampleSize;
                    retryOptions.outWidth = options.outWidth;
                    retryOptions.outHeight = options.outHeight;
                    // Retry decodes use this fixed memory limit instead of the instance's
                    // availableMemory.
                    retryOptions.inAvailableMemory = 629145600L;
                    // The sample is capped at 16, so starting from 4 the four attempts use 4, 8,
                    // 16 and 16.
                    if (retryOptions.inSampleSize > 16) {
                        retryOptions.inSampleSize = 16;
                    }
                    if (!decoded) {
                        if (retryOptions.inSampleSize < 1) {
                            retryOptions.inSampleSize = 1;
                        }
                        bitmap = decodeFile(context, this.path, retryOptions);
                        if (bitmap == null) {
                            if (width > 2000 || height > 2000) {
                                sampleSize *= 2;
                                width /= 2;
                                height /= 2;
                            }
                            if (width > 2000 || height > 2000) {
                                sampleSize *= 2;
                                width /= 2;
                                height /= 2;
                            }
                        } else {
                            decoded = true;
                        }
                    }
                    if (!decoded) {
                        continue;
                    }
                    if (bitmap == null) {
                        BitmapFactory.Options cacheOptions = new BitmapFactory.Options();
                        cacheOptions.outWidth = width;
                        cacheOptions.outHeight = height;
                        cacheOptions.inJustDecodeBounds = false;
                        cacheOptions.inSampleSize = sampleSize;
                        if (cacheOptions.inSampleSize < 1) {
                            cacheOptions.inSampleSize = 1;
                        }
                        bitmap = BitmapDecoder.decodeFile(context, thumbFilePath, cacheOptions);
                    }
                    if (bitmap != null) {
                        break;
                    }
                } catch (NotEnoughtMemoryException | OutOfMemoryError e) {
                    bitmap = null;
                } catch (Exception e) {
                    bitmap = null;
                    break;
                } finally {
                    options.inSampleSize *= 2;
                    // Target dimensions are halved only while a side exceeds 2000, whereas the
                    // sample doubles every time.
                    if (options.outWidth > 2000 || options.outHeight > 2000) {
                        options.outWidth /= 2;
                        options.outHeight /= 2;
                    }
                }
            }
            Bitmap bitmap2 = bitmap;
            return bitmap2;
        } catch (OutOfMemoryError | Exception e) {
            return null;
        }
    }

    @Override
    public void reset() {
        super.reset();
        TiffBitmapFactory.Options options = this.tiffOptions;
        // Directory -1 and a count of 0 mark the options as having no page loaded.
        options.inDirectoryNumber = -1;
        options.outDirectoryCount = 0;
        options.inJustDecodeBounds = true;
    }
}
