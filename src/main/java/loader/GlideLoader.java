package loader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import app.image.Clock;

/**
 * The app's Glide requests: options by decode quality, cache use and size, and requests for a
 * path as a bitmap (or, for animated images, as a drawable) with a placeholder.
 */
public class GlideLoader {
    private GlideLoader() {
    }

    /** Plain options; with skipCache nothing is read from or kept in Glide's caches. */
    public static RequestOptions createOptions(boolean skipCache) {
        RequestOptions options = new RequestOptions();
        if (skipCache) {
            options = options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        return options;
    }

    public static RequestOptions getOptions(boolean skipCache) {
        return createOptions(skipCache);
    }

    public static RequestOptions defaultOptions(boolean skipCache) {
        return createOptions(skipCache);
    }

    public static RequestOptions createBuilder(boolean skipCache) {
        return createOptions(skipCache);
    }

    public static RequestOptions defaultCache(boolean skipCache) {
        return createOptions(skipCache);
    }

    /** The image viewer's page options, in full colour; a rotated or cropped page skips the caches. */
    public static RequestOptions defaultThumb(boolean skipCache) {
        return createOptions(skipCache);
    }

    /**
     * Options for a decode quality: the low qualities decode 16-bit, the others 32-bit. Without
     * animated, a GIF or WebP shows its first frame only.
     */
    public static RequestOptions buildOptions(Clock quality, boolean animated) {
        RequestOptions options = createOptions(false).format(quality == Clock.THUMB_MODE || quality == Clock.VERY_LOW
                ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888);
        return animated ? options : options.dontAnimate();
    }

    /** The options, decoding no larger than maxSize pixels on either side. */
    public static RequestOptions buildOptions(RequestOptions options, int maxSize) {
        return withMaxSize(options, maxSize);
    }

    public static RequestOptions withMaxSize(RequestOptions options, int maxSize) {
        return maxSize > 0 ? options.override(maxSize) : options;
    }

    public static RequestOptions limitSize(RequestOptions options, int maxSize) {
        return withMaxSize(options, maxSize);
    }

    /** A path, File, Uri or other model as a bitmap. */
    public static RequestBuilder<Bitmap> load(Context context, Object model) {
        return Glide.with(context).asBitmap().load(model);
    }

    /** A path as a bitmap; the icon stands in while it loads and when it fails. */
    public static RequestBuilder<Bitmap> load(Context context, String path, int iconRes) {
        RequestBuilder<Bitmap> request = Glide.with(context).asBitmap().load(path);
        return iconRes != 0 ? request.placeholder(iconRes).error(iconRes) : request;
    }

    /** A path as a bitmap; the bitmap already at hand (else the icon) stands in while it loads. */
    public static RequestBuilder<Bitmap> load(Context context, String path, Bitmap current, int iconRes) {
        RequestBuilder<Bitmap> request = Glide.with(context).asBitmap().load(path);
        if (current != null) return request.placeholder(new BitmapDrawable(context.getResources(), current));
        return iconRes != 0 ? request.placeholder(iconRes) : request;
    }

    /**
     * The page at path; its callers hand the bitmap the app's own decoders made of it (SVG, PSD,
     * TIFF, ...: formats Glide cannot read), which is then the one loaded, so the page's transforms
     * apply to it; such a file handed without one is decoded here. Else the path is loaded.
     */
    public static RequestBuilder<Bitmap> loadPlaceholder(Context context, String path, Bitmap decoded, int iconRes) {
        if (decoded == null && app.files.FileType.needsDecoder(path, true)) decoded = app.image.BitmapDecoder.decode(context, path, false, 0);
        if (decoded == null) return load(context, path, null, iconRes);
        RequestBuilder<Bitmap> request = Glide.with(context).asBitmap().load(decoded);
        return iconRes != 0 ? request.error(iconRes) : request;
    }

    public static RequestBuilder<Bitmap> loadFile(Context context, String path) {
        return Glide.with(context).asBitmap().load(new File(path));
    }

    /**
     * For an image view: a path as a bitmap; a bitmap the app's own decoders made of the file (a list
     * cell's picture of an SVG, PSD, JP2 ...: formats Glide cannot read) is the one loaded.
     */
    public static RequestBuilder<Bitmap> load(Activity activity, ImageView view, String path, Bitmap cachedThumb) {
        return Glide.with(view).asBitmap().load(cachedThumb != null ? cachedThumb : path);
    }

    public static RequestBuilder<Bitmap> load(Activity activity, ImageView view, String path, int placeholderRes) {
        return Glide.with(view).asBitmap().load(path).placeholder(placeholderRes);
    }

    /** For an image view: a path as a drawable, so an animated image plays. */
    public static RequestBuilder<Drawable> loadAnimated(Activity activity, ImageView view, String path, int placeholderRes) {
        return Glide.with(view).asDrawable().load(path).placeholder(placeholderRes);
    }
}
