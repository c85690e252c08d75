package tts.text;

/**
 * How a run of text is highlighted when drawn: a selection (kept or temporary), a search match,
 * a link, or the sentence being read aloud.
 */
public enum HighlightType {
    NONE,
    SELECT,
    TEMP_SELECT,
    COLOR,
    LINK,
    TTS,
}
