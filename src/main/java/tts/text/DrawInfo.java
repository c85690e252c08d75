package tts.text;

/** Where the next text of a page is drawn: the pen's position and the line's bounds. */
public class DrawInfo {
    public float position;
    public float x, y;
    public float left, right;
    public float width;

    public void copyFrom(DrawInfo other) {
        position = other.position;
        x = other.x;
        y = other.y;
        left = other.left;
        right = other.right;
        width = other.width;
    }
}
