package tts.text;

/** Where the next text of a page is drawn: the pen's position and the line's bounds. */
public class DrawInfo {
    public float x, y;
    public float right;
    public float width;

    public void copyFrom(DrawInfo other) {
        x = other.x;
        y = other.y;
        right = other.right;
        width = other.width;
    }
}
