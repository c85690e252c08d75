package util;

import android.content.res.Resources;

/** Facts about the device the app runs on. */
public final class Device {
    private Device() {
    }

    /** A phone-sized screen: its smallest width is under 600 dp. */
    public static boolean isCompact() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp < 600;
    }
}
