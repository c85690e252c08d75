/*
 * Renders SVG files into bitmaps with the AndroidSVG library, treating each file as a single page.
 * setSource accepts only names of the SVG type and stores the path. decodeSampled parses that
 * file, picks a drawing size from the document, the sampling limit and the requested bounds,
 * renders it to a Picture and converts that to a bitmap on a fixed background color. getImageSize
 * reads only the declared document size.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.PictureDrawable;

import app.files.FileType;
import app.files.FileUtils;
import com.caverock.androidsvg.SVG;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

public class SvgThumbnailProvider extends BaseDialog {

    public SvgThumbnailProvider() {
        this.fileType = FileType.SVG;
        pageCount = 1;
    }

    /**
     * Returns null for other file types, files that fail to parse, or a document whose width or
     * height casts to zero or less.
     */
    public static Point getImageSize(Context context, String path) {
        if (FileType.fromPath(path) != FileType.SVG) {
            return null;
        }
        try (FileInputStream fis = FileUtils.openInputStream(context, path);
                BufferedInputStream bis = new BufferedInputStream(fis)) {
            SVG svg = SVG.getFromInputStream(bis);
            if (svg == null) return null;
            int w = (int) svg.getDocumentWidth(), h = (int) svg.getDocumentHeight();
            return w > 0 && h > 0 ? new Point(w, h) : null;
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean isAvailable() {
        return true;
    }

    @Override
    public boolean setSource(Context context, String path) {
        if (FileType.fromName(path) != FileType.SVG) {
            reset();
            return false;
        }
        if (path == null || path.isEmpty()) {
            reset();
            return false;
        }
        if (super.setSource(context, path)) {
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
        int backColor = Color.parseColor("#202020");
        if (FileType.fromName(path) != FileType.SVG) {
            return null;
        }

        applyMode(mode);
        Clock effectiveMode = getMode();

        try (FileInputStream fis = FileUtils.openInputStream(context, path);
                BufferedInputStream bis = new BufferedInputStream(fis)) {
            SVG svg = SVG.getFromInputStream(bis);
            if (svg == null) return null;
            // A document without a positive width or height falls back to the default size from
            // the bitmap configs for both sides.
            float targetW = svg.getDocumentWidth();
            float targetH = svg.getDocumentHeight();
            if (targetW <= 0 || targetH <= 0) {
                targetW = getBitmapConfigs().getDefaultSize();
                targetH = getBitmapConfigs().getDefaultSize();
            }
            BitmapConfigs.Size limit = getBitmapConfigs().getSampledSize((int) targetW, (int) targetH, effectiveMode);
            // The limit replaces both sides only when both exceed it; for example 2000 by 500
            // against a 1024 by 1024 limit stays 2000 by 500.
            if (limit != null && targetW > limit.width && targetH > limit.height) {
                targetW = limit.width;
                targetH = limit.height;
            }
            // The loop runs only when both bounds exceed 100, so halving always ends. ratioHeight
            // bounds the width and reqWidth the height; for example 1000 by 600 with bounds 300
            // and 400 halves to 500 by 300, then to 250 by 150, which fits.
            if (ratioHeight > 100 && reqWidth > 100) {
                // Halve until the picture fits the requested bounds.
                while (targetW > ratioHeight || targetH > reqWidth) {
                    targetW /= 2f;
                    targetH /= 2f;
                }
            }
            // The float sizes are truncated to int here, so the picture is drawn at the final
            // halved size.
            PictureDrawable picDrawable = new PictureDrawable(svg.renderToPicture((int) targetW, (int) targetH));
            return BitmapUtils.toBitmap(context, picDrawable, backColor);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void reset() {
        super.reset();
        pageCount = 1;
    }
}
