package tts.text;

/**
 * How one character of vertical text is turned: the angle about a pivot and where the turned
 * character is drawn.
 */
public class CharRotation {
    public float angle;
    public float pivotX, pivotY;
    public float drawX, drawY;
}
