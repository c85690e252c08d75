/*
 * Produces bitmap thumbnails of PSD images through PsdImage, treating each image as a single page
 * on top of the shared BaseDialog state. setSource accepts only names of the PSD type and
 * otherwise records the path with pageCount fixed at 1. decodeSampled then decodes the stored path
 * into a bitmap 256 pixels wide and hands it to the base class to prepare and finish.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import app.files.FileType;
import psd.PsdImage;

public class PsdThumbnailProvider extends BaseDialog {

    public PsdThumbnailProvider() {

        // PSD images count as one page, and reset restores this value after the base reset.
        pageCount = 1;
    }


    /**
     * Returns null for paths not of the PSD type or when PsdImage throws.
     */
    public static Point getImageSize(Context context, String path) {
        if (FileType.fromPath(path) != FileType.PSD) {
            return null;
        }
        try {
            PsdImage psd = new PsdImage(context, path, true);
            return new Point(psd.getWidth(), psd.getHeight());
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean isAvailable() {
        return PsdImage.isAvailable();
    }

    @Override
    public boolean setSource(Context context, String path) {
        if (FileType.fromName(path) != FileType.PSD) {
            reset();
            return false;
        }
        if (path == null || path.isEmpty()) {
            reset();
            return false;
        }
        // The base class is consulted only when a path was already set; otherwise the new path is
        // stored directly below.
        if (!(this.path.isEmpty()) && super.setSource(context, path)) {
            return true;
        }

        reset();
        try {
            this.path = path;
            pageCount = 1;
            return true;
        } catch (Exception e) {
        }
        this.reset();
        return false;
    }

    @Override
    public Bitmap decodeSampled(Context context, int ratioWidth, int ratioHeight, int reqWidth, Clock mode) {
        if (FileType.fromName(path) != FileType.PSD) {
            return null;
        }

        applyMode(mode);
        Clock effectiveMode = getMode();
        // Thumb mode is replaced by VERY_LOW for the preparation and finishing steps below.
        if (effectiveMode == Clock.THUMB_MODE) effectiveMode = Clock.VERY_LOW;

        try {
            PsdImage psd = new PsdImage(context, path);
            // The scaled width is fixed at 256 whatever sizes the caller requests.
            float targetW = 256f;
            Bitmap thumb = psd.getScaledBitmap(targetW);
            if (thumb == null) return null;
            thumb = BaseDialog.prepareBitmap(thumb, effectiveMode);
            return finishThumbnail(context, thumb, ratioHeight, reqWidth, effectiveMode);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void reset() {
        super.reset();
        pageCount = 1;
    }
}
