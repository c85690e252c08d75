package app.pageflip;

/** A point or direction on the page, in view pixels. */
public class Vector2 {
    public float x;
    public float y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float distanceTo(Vector2 other) {
        float dx = x - other.x, dy = y - other.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public Vector2 plus(Vector2 other) {
        return new Vector2(x + other.x, y + other.y);
    }

    public Vector2 minus(Vector2 other) {
        return new Vector2(x - other.x, y - other.y);
    }

    public Vector2 times(float factor) {
        return new Vector2(x * factor, y * factor);
    }

    /** The same direction with length 1; a zero vector stays zero. */
    public Vector2 normalized() {
        float len = (float) Math.sqrt(x * x + y * y);
        return len == 0 ? new Vector2(0, 0) : new Vector2(x / len, y / len);
    }
}
