package app.image;

import com.alvario.easyview.MyApp;

/**
 * Options a thumbnail is made with: the image decode quality the user set, which also tells
 * thumbnail cache files of different qualities apart.
 */
public class ThumbOptions {
    private final Clock mode;

    public ThumbOptions() {
        Clock quality = Clock.AUTO;
        try {
            quality = MyApp.controller.getImageQuality();
        } catch (Exception ignored) {
        }
        mode = quality == null ? Clock.AUTO : quality;
    }

    public Clock getMode() {
        return mode;
    }
}
