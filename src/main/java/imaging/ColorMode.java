package imaging;

/**
 * Colour model of a decoded image.
 */
public enum ColorMode {
    RGB
}
