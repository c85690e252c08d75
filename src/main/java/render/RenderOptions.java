package render;

/** How image pages are drawn and how many decoded pages are kept, as the viewer set them last. */
public final class RenderOptions {
    private static int qualityLevel = 1;
    private static int cacheLevel = 1;

    private RenderOptions() {
    }

    public static void setQualityLevel(int level) {
        qualityLevel = level;
    }

    public static int getQualityLevel() {
        return qualityLevel;
    }

    public static void setCacheLevel(int level) {
        cacheLevel = level;
    }

    public static int getCacheLevel() {
        return cacheLevel;
    }
}
