package layout;

/** Where the last run of a line was laid: its text span and its box on the page. */
public class LayoutTrace {
    public int start, end;
    public float x, y, width, height;

    public void copyFrom(LayoutTrace other) {
        if (other == null) {
            return;
        }
        start = other.start;
        end = other.end;
        x = other.x;
        y = other.y;
        width = other.width;
        height = other.height;
    }
}
