/*
 * Kinds a character run can be tagged with; TextRun groups characters by these.
 */
package app.viewer.option;

public enum CharType {
    CHAR,
    SPEC,

    // Numeric
    NUM,
    NUM_1,
    NUM_2,
    NUM_3,
    NUM_4,
    NUM_5,
    NUM_SPACE,  // 빈칸
    NUM_COMMA,  // ,
    NUM_DOT,    // .
    NUM_MINUS,  // -
    NUM_VS,
    NUM_SPLIT,
}
