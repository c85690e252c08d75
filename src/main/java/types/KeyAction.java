package types;

/** The key action the image viewer has pending; a key down clears it. */
public enum KeyAction {
    NONE;
}
