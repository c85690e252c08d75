package app.viewer.option;

/** One of the reader's view styles, named by its place in the style list. */
public final class ViewStyle {
    private final int index;

    private ViewStyle(int index) { this.index = index; }

    public static ViewStyle fromIndex(int index) { return new ViewStyle(Math.max(0, index)); }

    public int getIndex() { return index; }
}
