/*
 * Three sort choices held as plain constants without index or name lookups.
 */
package app.reader.settings;

public enum SortMode {
    NONE,
    SORT,
    SORT_NAME,
    ;
}
