package helper;

/** The viewer's screen layout: size and orientation. */
public class LayoutHelper {
    public static class Config {
        public final int width;
        public final int height;

        public Config(int width, int height) {
            this.width = width;
            this.height = height;
        }

}
}
