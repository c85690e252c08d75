package detect;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tells whether a folder of images is a webtoon: its images are long vertical strips. Only the
 * image sizes are read (no pixels), from the first few images in name order.
 */
public final class ToonDetector {
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"};
    private static final int SAMPLE_COUNT = 5;
    /** An image at least this many times as tall as it is wide is a strip. */
    private static final float STRIP_RATIO = 2.5f;

    private ToonDetector() {
    }

    /** The folder (or the folder of the given file) holds mostly strip-shaped images. */
    public static boolean isToonFolder(Context context, String path) {
        if (path == null || path.isEmpty()) return false;
        File dir = new File(path);
        if (!dir.isDirectory()) dir = dir.getParentFile();
        if (dir == null || !dir.isDirectory()) return false;
        File[] files = dir.listFiles();
        if (files == null) return false;
        List<File> images = new ArrayList<>();
        for (File f : files) {
            if (f.isFile() && isImageName(f.getName())) images.add(f);
        }
        if (images.isEmpty()) return false;
        File[] sorted = images.toArray(new File[0]);
        Arrays.sort(sorted, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        int checked = 0;
        int strips = 0;
        for (File f : sorted) {
            if (checked >= SAMPLE_COUNT) break;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) continue;
            checked++;
            if (options.outHeight >= options.outWidth * STRIP_RATIO) strips++;
        }
        return checked > 0 && strips * 2 > checked;
    }

    private static boolean isImageName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : IMAGE_EXTENSIONS) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }
}
