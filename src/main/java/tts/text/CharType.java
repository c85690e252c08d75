package tts.text;

/**
 * The class of a character (or a run of them) for word splitting and reading aloud.
 */
public enum CharType {
    NONE,
    SPLIT,
    ALPHA,
    NUMBER,
    SPEC,
    ASCII,
    DBCS,
    HANGUL,
    JAPAN,
    HANJA,
    RUSSIA,
}
