/*
 * Five reading states held as plain constants without conversion helpers.
 */
package app.reader.settings;

public enum ReadState {
    NONE,
    READ_LAST,
    READ,
    READ_OLD,
    READ_DONE,

    ;
}
