package tts.text;

/**
 * Drawing state the text view keeps between calls: where a rotated character was moved to.
 */
public class TextSettings {
    public float rotatedX;
    public float rotatedY;
}
