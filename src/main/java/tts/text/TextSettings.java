package tts.text;

/**
 * Drawing state the text view keeps between calls: where a rotated character was moved to.
 */
public class TextSettings {
    public float rotatedX;
    public float rotatedY;

    public void copyFrom(TextSettings other) {
        if (other == null) return;
        rotatedX = other.rotatedX;
        rotatedY = other.rotatedY;
    }
}
