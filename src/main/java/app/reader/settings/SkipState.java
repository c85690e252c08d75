package app.reader.settings;

/**
 * The hex comments match each constant's ordinal.
 */
public enum SkipState {
    NONE, // 0x00
    TIME_SKIP,// 0x01
    OK,  // 0x02
}
