package setting;

/** When the image viewer shows its header or footer info bar: never, on a file's first open, or always. */
public enum ShowMode {
    NONE,
    FIRST_OPEN,
    ALWAYS;
}
